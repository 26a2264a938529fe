/*
 * Compares server version info with the installed app version and either forces an update download
 * or offers an optional one. If minVersion compares above the app version, startDownload runs at
 * once with datasource. Otherwise, if newVersion compares above it, the view gets onUpdateApp with
 * the same URL. startDownload needs mounted external storage, queues a DownloadManager request,
 * and saves the returned id in SPUtils.
 */
package com.valnorel.mobile.presenters

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.text.TextUtils

import com.valnorel.mobile.HookedApplication
import com.valnorel.mobile.beans.VersionInfo
import com.valnorel.mobile.model.IUpdateModel
import com.valnorel.mobile.model.IUpdateModelImpl
import com.valnorel.mobile.mvpview.IHomepageView
import com.valnorel.mobile.util.PhoneUtil
import com.valnorel.mobile.util.SPUtils
import com.valnorel.mobile.util.StringUtil
import com.valnorel.mobile.util.ToastUtil

class UpdatePresenter:BasePresenter<IHomepageView>() {
    val model: IUpdateModel=IUpdateModelImpl()

    fun checkUpdate(){
        if (view==null) return
        model.checkUpdate(object : IUpdateModel.OnLoaddataListener {
            override fun onSuccess(config: VersionInfo) {
                val appVersion=PhoneUtil.getAppVersion()
                val minver=config.minVersion
                val newver=config.newVersion

                // The soft branch is tried only when minVersion is null or does not compare above
                // appVersion. So a forced update with an empty datasource does nothing at all and
                // never falls back to the soft prompt.
                if (minver!=null&& StringUtil.compare(minver,appVersion)>0){//必须更新
                    if (!TextUtils.isEmpty(config.datasource)){
                        startDownload(config.datasource)
                    }
                }else if (newver!=null&& StringUtil.compare(newver,appVersion)>0){//软更新
                    if (!TextUtils.isEmpty(config.datasource)){
                        view?.onUpdateApp(config.datasource)
                    }
                }
            }

            // A failed check is ignored, so the user sees no update prompt or error.
            override fun onFailed() {

            }
        })
    }

    fun startDownload(path: String) {
        // 确定SD卡已挂载,才能下载
        val state = Environment.getExternalStorageState()
        if (state != Environment.MEDIA_MOUNTED) {
            ToastUtil.toast("抱歉,您没有安装SD卡,不能下载...")
            return
        }

        // 开始下载
        val context=HookedApplication.instance
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = Uri.parse(path)
        val request = DownloadManager.Request(uri)
        request.setTitle("短说app")
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "duanshuo.apk")
        // The request is Wi-Fi only, so DownloadManager holds it until Wi-Fi is available.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
        request.setShowRunningNotification(true)
        request.setVisibleInDownloadsUi(true)
        val downloadId = downloadManager.enqueue(request)
        // The id goes under SPUtils.DOWNLOAD_ID so the queued download can be identified later by
        // that key.
        SPUtils.put(SPUtils.DOWNLOAD_ID,downloadId)
        ToastUtil.toast("软件更新中...")
    }
}
