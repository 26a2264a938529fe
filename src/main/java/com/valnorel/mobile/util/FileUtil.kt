/*
 * Builds the app's folder layout under Android/data/<package name> on external storage and creates
 * it on demand. All paths are fixed once, when the object is first used, from
 * PhoneUtil.packageName. createAppCache makes the root with mkdirs, which also creates missing
 * parents, before the three subfolders, which use mkdir and so need the root to exist.
 */
package com.valnorel.mobile.util

import android.os.Environment
import java.io.File

object FileUtil {

    private val data: String = Environment.getExternalStorageDirectory().absolutePath + File.separator + "Android" + File.separator + "data"
    private val packagename: String = PhoneUtil.packageName
    /**
     * Ends with a separator, so subfolder names are appended directly.
     */
    val path: String = data + File.separator + packagename + File.separator
    val rootDir: File = File(path)

    val crashfDir: File = File(path + "crash")
    val imgcacheDir: File = File(path + "img")
    val videocacheDir: File = File(path + "video")


    fun createAppCache(){
        if (!rootDir.exists()) {
            rootDir.mkdirs()
        }
        if (!crashfDir.exists()) {
            crashfDir.mkdir()
        }
        if (!imgcacheDir.exists()) {
            imgcacheDir.mkdir()
        }
        if (!videocacheDir.exists()) {
            videocacheDir.mkdir()
        }
    }

    fun delete(file: File){
        file.delete()
    }
}
