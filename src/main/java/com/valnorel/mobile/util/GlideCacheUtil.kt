/*
 * Clears Glide's image caches and reports the size of the disk cache as readable text. One shared
 * instance is created on first use. clearImageAllCache runs the disk clear, which moves to a
 * worker thread when called on the main thread, then the memory clear, which acts only on the main
 * thread, and then recursively deletes the image_manager_disk_cache folder under the external
 * cache directory. getCacheSize adds up file lengths recursively under the internal cache
 * directory and passes the total to getFormatSize.
 */
package com.valnorel.mobile.util

import android.content.Context
import android.os.Looper
import android.text.TextUtils
import com.bumptech.glide.Glide
import java.io.File
import java.math.BigDecimal

class GlideCacheUtil {

    /**
     * 清除图片磁盘缓存
     */
    fun clearImageDiskCache(context: Context) {
        try {
            // clearDiskCache must not run on the main thread, so here it moves to a new thread and
            // this method returns before the clearing finishes.
            if (Looper.myLooper() === Looper.getMainLooper()) { //磁盘缓存需在子线程清除
                Thread(Runnable {
                    Glide.get(context).clearDiskCache()
                }).start()

            } else {
                Glide.get(context).clearDiskCache()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * 清除图片内存缓存
     */
    fun clearImageMemoryCache(context: Context) {
        try {
            // Called off the main thread, this does nothing and raises no error.
            if (Looper.myLooper() === Looper.getMainLooper()) { //只能在主线程执行
                Glide.get(context).clearMemory()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 清除图片所有缓存
     */
    fun clearImageAllCache(context: Context) {
        clearImageDiskCache(context)
        clearImageMemoryCache(context)
        val ImageExternalCatchDir = context.externalCacheDir.path + File.separator + "image_manager_disk_cache"
        // Passing true removes the folder itself once its contents are gone.
        deleteFolderFile(ImageExternalCatchDir, true)
    }

    /**
     * 获取Glide造成的缓存大小
     *
     * @return CacheSize
     */
    fun getCacheSize(context: Context): String {
        try {
            // Any exception while measuring or formatting yields an empty string.
            return getFormatSize(getFolderSize(File(context.cacheDir.path + File.separator + "image_manager_disk_cache")).toDouble())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ""
    }


    /**
     * 获取指定文件夹内所有文件大小的和
     *
     * @param file file
     * @return size
     */
    @Throws(Exception::class)
    private  fun getFolderSize(file: File): Long {
        var size: Long = 0
        try {
            // When listFiles gives null, for a file that is not a directory or on an I/O error,
            // the exception is caught and the size counted so far is returned.
            val fileList = file.listFiles()
            for (i in fileList.indices) {
                // 如果下面还有文件
                if (fileList[i].isDirectory) {
                    // Subdirectories are added through recursion, so the total covers the whole
                    // tree.
                    size = size + getFolderSize(fileList[i])
                } else {
                    size = size + fileList[i].length()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return size
    }

    /**
     * 删除指定目录下文件及目录
     *
     * @param deleteThisPath deleteThisPath
     * @param filePath       filePath
     */
    private fun deleteFolderFile(filePath: String, deleteThisPath: Boolean) {
        if (!TextUtils.isEmpty(filePath)) {
            try {
                val file = File(filePath)
                // Children are deleted depth first before their parent, so each directory is
                // already empty when its own turn comes.
                if (file.isDirectory) {// 如果下面还有文件
                    val files = file.listFiles()
                    for (i in files.indices) {
                        val fileDelete = files[i]
                        deleteFolderFile(fileDelete.absolutePath, true)
                    }
                }
                if (deleteThisPath) {
                    if (!file.isDirectory) {// 如果是文件，删除
                        file.delete()
                    } else {// 目录
                        // A directory is removed only once empty; if any child could not be
                        // deleted, the directory stays.
                        if (file.listFiles().size == 0) {// 目录下没有文件或者目录，删除
                            file.delete()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    companion object {

        private var inst: GlideCacheUtil? = null

        /**
         * Created on the first read and returned on every later read.
         */
        val instance: GlideCacheUtil
            get() {
                if (inst == null) {
                    inst = GlideCacheUtil()
                }
                return inst!!
            }

        /**
         * 格式化单位
         *
         * @param size size
         * @return size
         */
         private fun getFormatSize(size: Double): String {
            // Each step divides by 1024 until the value drops below 1 unit; 500 bytes gives
            // "500.0Byte", and 1536 bytes gives kiloByte 1.5 and "1.50KB".
            val kiloByte = size / 1024
            if (kiloByte < 1) {
                return size.toString() + "Byte"
            }

            val megaByte = kiloByte / 1024
            if (megaByte < 1) {
                // The double's decimal text is rounded half up to two places, so 1.005 becomes
                // 1.01.
                val result1 = BigDecimal(kiloByte.toString())
                return result1.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "KB"
            }

            val gigaByte = megaByte / 1024
            if (gigaByte < 1) {
                val result2 = BigDecimal(megaByte.toString())
                return result2.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "MB"
            }

            val teraBytes = gigaByte / 1024
            if (teraBytes < 1) {
                val result3 = BigDecimal(gigaByte.toString())
                return result3.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "GB"
            }
            val result4 = BigDecimal(teraBytes)
            return result4.setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "TB"
        }
    }
}
