// Stand-in for the XUpdate library (com.github.xuexiangjys:XUpdate, not served by the registry
// here), written from the app's calls: init() keeps the settings, update() asks the update URL
// through the IUpdateHttpService, reads the JSON answer
// {"versionCode": 1825, "versionName": "...", "updateContent": "...", "downloadUrl": "..."}
// and, for a version newer than the installed one, offers it in a dialog on the activity in
// front; its confirm button opens downloadUrl. Failures are logged, never thrown.
package com.xuexiang.xupdate

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.JsonParser

class XUpdate private constructor() {
    companion object {
        private const val TAG = "XUpdate"
        private val instance = XUpdate()

        @JvmStatic
        fun get(): XUpdate = instance

        @JvmStatic
        fun newBuild(context: Context): Builder = Builder(context)
    }

    private var debug = false
    private var isGet = true
    private val params = LinkedHashMap<String, Any>()
    private var httpService: IUpdateHttpService? = null
    private var frontActivity: Activity? = null

    fun debug(value: Boolean) = apply { debug = value }
    // Wi-Fi only, auto mode and silent install are offered by the library; this stand-in
    // always checks, always asks the user and never installs by itself.
    fun isWifiOnly(value: Boolean) = this
    fun isAutoMode(value: Boolean) = this
    fun supportSilentInstall(value: Boolean) = this
    fun isGet(value: Boolean) = apply { isGet = value }
    fun param(key: String, value: Any) = apply { params[key] = value }
    fun setIUpdateHttpService(service: IUpdateHttpService) = apply { httpService = service }

    fun init(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { frontActivity = activity }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) { frontActivity = activity }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) { if (frontActivity === activity) frontActivity = null }
        })
    }

    class Builder internal constructor(private val context: Context) {
        private var url = ""

        fun updateUrl(url: String) = apply { this.url = url }

        fun update() = get().check(context, url)
    }

    private fun check(context: Context, url: String) {
        val service = httpService ?: run { Log.e(TAG, "no IUpdateHttpService set"); return }
        val main = Handler(Looper.getMainLooper())
        val callback = object : IUpdateHttpService.Callback {
            override fun onSuccess(result: String) { main.post { onAnswer(context, result) } }
            override fun onError(error: Throwable) { Log.e(TAG, "update check failed: $url", error) }
        }
        if (isGet) service.asyncGet(url, params, callback) else service.asyncPost(url, params, callback)
    }

    private fun onAnswer(context: Context, result: String) {
        try {
            val json = JsonParser.parseString(result).asJsonObject
            val versionCode = json.get("versionCode").asInt
            @Suppress("DEPRECATION")
            val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            if (debug) Log.d(TAG, "newest $versionCode, installed $installed")
            if (versionCode <= installed) return
            val activity = frontActivity ?: run { Log.e(TAG, "no activity to offer the update on"); return }
            val downloadUrl = json.get("downloadUrl").asString
            AlertDialog.Builder(activity)
                .setTitle("发现新版本：${json.get("versionName").asString}")
                .setMessage(json.get("updateContent")?.asString ?: "")
                .setPositiveButton("立即更新") { _, _ ->
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
                }
                .setNegativeButton("取消", null)
                .show()
        } catch (e: Exception) {
            Log.e(TAG, "update answer is not the expected JSON: $result", e)
        }
    }
}
