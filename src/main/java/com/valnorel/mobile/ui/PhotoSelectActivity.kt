/*
 * Lets the user take a photo with the camera or pick one from the gallery, then sends it through
 * the system crop action for a square of the requested size, and returns the resulting file path
 * to the caller. A tap on a button leads to pickPicture, or to takePhoto after the camera
 * permission is checked. onActivityResult then routes by request code: a camera or gallery result
 * goes to cropImageUri, and a crop result finishes with the path. Every step writes to the file
 * held in imageFile and imageUri, so both must be set in onCreate before any request starts.
 */
package com.valnorel.mobile.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.R
import com.valnorel.mobile.util.DateUtil
import com.valnorel.mobile.util.FileUtil
import com.valnorel.mobile.util.ToastUtil
import java.io.File
import java.io.IOException

class PhotoSelectActivity:Activity(), View.OnClickListener {
    private var imageFile: File? = null
    private var imageUri: Uri? = null
    /**
     * Requested crop size, defaulting to 500. init replaces both with intent extras. Width also
     * serves as the minimum width accepted for gallery images.
     */
    private var width :Int = 500
    private var height :Int = 500
    /**
     * Request codes, all distinct, that onActivityResult and onRequestPermissionsResult use to
     * tell which step has returned.
     */
    private val PICK_IMAGE_CAMERA = 1
    private val PICK_IMAGE_LOCAL = 2
    private val CROP_IMAGE = 3
    private val REQUEST_CODE_ASK_CAMERA = 4//动态权限加这个
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.photoview)
        init()
        // The name has one-second resolution. The file is fixed in onCreate, and kept across a
        // recreation, so that the camera and the crop step both write to this one path, and it is
        // the path returned at the end.
        imageFile = File(savedInstanceState?.getString("imageFile") ?: (FileUtil.imgcacheDir.absolutePath
                + File.separator + DateUtil.setFormat("yyyyMMddHHmmss") + ".jpg"))
        imageUri = Uri.fromFile(imageFile)
    }

    /**
     * Keeping the path means a result that arrives after the activity is recreated still finds the
     * file the camera or crop step wrote.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("imageFile", imageFile?.absolutePath)
    }

    fun init(){
        width = intent.getIntExtra("width",500)
        height = intent.getIntExtra("height",500)
        // Tapping outside the buttons closes without calling setResult, so the caller sees
        // RESULT_CANCELED.
        this.findViewById<RelativeLayout>(R.id.container).setOnClickListener(this)
        this.findViewById<TextView>(R.id.camerabtn).setOnClickListener(this)
        this.findViewById<TextView>(R.id.picturebtn).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.picturebtn -> pickPicture()
            R.id.camerabtn -> {
                // Runtime permission requests only exist from API 23 on. Below that, CAMERA is
                // granted at install time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val isPermissionOK = ContextCompat.checkSelfPermission(HookedApplication.getInstance(), Manifest.permission.CAMERA)
                    if (isPermissionOK != PackageManager.PERMISSION_GRANTED) {
                        //权限还没有授予，需要在这里写申请权限的代码
                        ActivityCompat.requestPermissions(this@PhotoSelectActivity, arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_ASK_CAMERA)
                    } else {
                        //权限已经被授予，在这里直接写要执行的相应方法即可
                        takePhoto()
                    }
                } else {
                    //不需要进行动态权限申请，在这里直接写要执行的相应方法即可
                    takePhoto()
                }
            }
            R.id.container -> finish()
        }
    }

    /**
     * Description: 获取本地图片
     */
    private fun pickPicture() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, PICK_IMAGE_LOCAL)
    }

    /**
     * Description: 开启拍照的activity
     */
    private fun takePhoto() {
        // With EXTRA_OUTPUT set, the camera writes the full image to imageUri rather than
        // returning a thumbnail, so the camera result ignores the returned intent.
        val intent = Intent()
        intent.action = MediaStore.ACTION_IMAGE_CAPTURE
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(intent, PICK_IMAGE_CAMERA)
    }

    /**
     * A grant starts the camera at once. A denial only shows a toast and leaves the screen open.
     */
    override fun onRequestPermissionsResult(requestCode:Int ,permissions:Array<out String>,grantResults:IntArray) {
        if (requestCode==REQUEST_CODE_ASK_CAMERA) {
            // an interrupted request delivers empty results
            if (grantResults.isNotEmpty() && grantResults[0]==PackageManager.PERMISSION_GRANTED) {//权限被授予
                takePhoto()
            } else {
                Toast.makeText(this, "没有拍照权限,请前往手机设置中心打开", Toast.LENGTH_SHORT).show()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any cancelled step leaves this screen open with no result set.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_IMAGE_CAMERA) {// 拍照
                // The null output URI makes the crop overwrite the captured file in place.
                cropImageUri(imageUri as Uri, width, height, CROP_IMAGE, null)
            } else if (requestCode == PICK_IMAGE_LOCAL) {// 本地相册
                // If no intent came back, nothing happens.
                data?.apply {
                    try {
                        // 得到图片的uri
                        val uri: Uri = getData()
                        // The whole bitmap is decoded only to read its width. A decode failure is
                        // caught below as IOException.
                        val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                        val img_width = bitmap.width
                        // Example: with the default width 500, an image 400 px wide is rejected,
                        // and one 800 px wide goes to the crop. Height is not checked.
                        if (img_width<width){
                            ToastUtil.toast("图片尺寸不符合要求,请更换图片")
                        }else{
                            // The gallery image is the crop source and imageUri the target, so the
                            // chosen picture itself is left unchanged.
                            cropImageUri(uri, width, height, CROP_IMAGE, imageUri)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        ToastUtil.toast("图片读取失败,请更换图片")
                    }
                }

            } else if (requestCode == CROP_IMAGE) {// 大部分手机已经执行了裁剪
                // The path is always imageFile, whatever the source, and the caller reads it from
                // the "imgurl" extra.
                val intent = Intent()
                intent.putExtra("imgurl", imageFile?.absolutePath)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * Description: 裁剪
     */
    private fun cropImageUri(uri: Uri, outputX: Int, outputY: Int, requestCode: Int, outputuri: Uri?) {
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", "true")
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)
        intent.putExtra("outputX", outputX)
        intent.putExtra("outputY", outputY)
        intent.putExtra("scale", true)
        // With no separate target, the crop is written back over its source.
        if (outputuri == null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputuri)
        }
        intent.putExtra("return-data", false)
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        intent.putExtra("noFaceDetection", true) // no face detection
        startActivityForResult(intent, requestCode)
    }

    /**
     * Removes the exit animation for every way this screen closes.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }
}
