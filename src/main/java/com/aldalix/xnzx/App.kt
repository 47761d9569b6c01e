/*
 * Application class that, on process start, sets up crash reporting, starts a local HTTP server
 * over bundled assets, and configures the OkHttp client and the update checker. The server port is
 * read from the "app" preferences and written back whenever the bound port differs, so later
 * launches try it again; randomUA is handed to the server as the required user-agent token. One
 * MainWebView is kept here and moved between Activities by mainWebView; onTerminate stops the
 * server and drops the view.
 */
package com.aldalix.xnzx

import android.app.Activity
import android.content.Context
import android.content.MutableContextWrapper
import android.content.SharedPreferences
import android.os.Build
import com.aldalix.base.AppUUID
import com.aldalix.base.BaseApp
import com.aldalix.xnzx.OkHttpUtil.OKHttpUpdateHttpService
import com.tencent.bugly.Bugly
import com.xuexiang.xupdate.XUpdate
import com.zhy.http.okhttp.OkHttpUtils
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class App : BaseApp() {
    /**
     * Saved port, 0 when none was saved, in which case the system picks one.
     */
    private var _tryLocalWebPort = 0
    val tryLocalWebPort: Int
        get() = _tryLocalWebPort

    private var _realLocalWebPort = 0
    val realLocalWebPort: Int
        get() = _realLocalWebPort

    /**
     * Saved 8080 but bound 41234 gives true; a first launch (saved 0) gives false.
     */
    val hasLocalWebPortChanged: Boolean
        get() = this.tryLocalWebPort != this.realLocalWebPort && this.tryLocalWebPort != 0

    // 唯一WebView
    private var _mainWebView: MainWebView? = null
    private var _mainWebViewContext: MutableContextWrapper? = null

    // WebView中添加了这个UA字段，本地WebServer按此过滤，
    // 防止局域网内的其它用户尝试访问“http://ip:port/index.html”时也得到本机的WebView资源。
    // 其实不同App之间原本WebView内容是相互隔离的
    val randomUA: String by lazy {
        // Seven characters, each picked by SecureRandom from the 62 letters and digits below;
        // being lazy, the server filter and every later reader share one value per process.
        var buffer = StringBuffer()
        val random = SecureRandom()
        var i = 0
        while (i < 7) {
            i += 1

            var str: String = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
            var number: Int = random.nextInt(str.length)

            buffer.append(str.get(number))
        }
        buffer.toString()
    }

    // 配置级存储
    val sharedPreferences: SharedPreferences by lazy { getSharedPreferences("app", Context.MODE_PRIVATE) }
    val editor: SharedPreferences.Editor by lazy { sharedPreferences.edit() }

    // 本地web服务
    val server: LocalWebServer by lazy {
        LocalWebServer(this).setPath(getString(R.string.CONFIG_LOCAL_WEB_PATH))
    }

    override fun onCreate() {
        val resources = this.resources
        val channelID = resources.getString(R.string.CONFIG_CHANNEL_ID)
        val appID = resources.getString(R.string.CONFIG_BUGLY_APPID)

        // Bugly
        Bugly.init(applicationContext, appID, false)
        Bugly.setAppChannel(applicationContext, channelID);
        // The user id is set only when an AppUUID is already stored, and joins it with brand and
        // model.
        if (AppUUID.exists(applicationContext)) {
            Bugly.setUserId(applicationContext, "${AppUUID.get(this)} ${Build.BRAND} ${Build.MODEL}")
        }

        // 启动本地web服务
        _tryLocalWebPort = sharedPreferences.getInt("local_web_port", 0)

        // If even a system-chosen port fails, start throws and onCreate stops before the HTTP
        // client, updater and super.onCreate run.
        _realLocalWebPort = server
            .setPort(_tryLocalWebPort)
            .setRequireUserAgent(randomUA)
            .start()

        if (_tryLocalWebPort != _realLocalWebPort) {
            editor.putInt("local_web_port", _realLocalWebPort)
            editor.commit()
        }

        initOKHttpUtils()

        // 初始化更新模块
        initUpdate()

        super.onCreate()
    }

    /**
     * Returns null until some call passes an Activity. The wrapper starts on the Application; an
     * Activity argument swaps its base, the view is built once the base is an Activity, and later
     * calls only retarget its context.
     */
    fun mainWebView(context: Context?): MainWebView? {
        if (_mainWebViewContext == null) {
            _mainWebViewContext  = MutableContextWrapper(this)
        }
        if(_mainWebViewContext == null)  return null

        // 传入Activity时切换WebView所依附的上下文
        if (context is Activity) {
            _mainWebViewContext!!.setBaseContext(context)
        }

        if(_mainWebViewContext!!.baseContext is Activity) {
            if (_mainWebView == null) {
                _mainWebView = MainWebView(_mainWebViewContext!!)
            }
        }

        return  _mainWebView
    }


    /**
     * 初始化更新模块
     */
    fun initUpdate() {
        XUpdate.get()
            .debug(true)
            .isWifiOnly(false)               // 默认设置只在wifi下检查版本更新
            .isGet(true)                     // 默认设置使用get请求检查版本
            .isAutoMode(false)               // 默认设置非自动模式，可根据具体使用配置
            .param("versionCode", findLocalVersionCode())      // 设置默认公共请求参数
            .param("appKey", packageName)
            .setIUpdateHttpService(OKHttpUpdateHttpService())           // 这个必须设置！实现网络请求功能。
            .supportSilentInstall(false)     // 设置是否支持静默安装，默认是true
            .init(this)
    }

    /**
     * 本地版本号
     */
    private fun findLocalVersionCode(): Int {
        return BuildConfig.VERSION_CODE
    }


    /**
     * 初始化OkHttpUtils网络请求框架
     */
    private fun initOKHttpUtils() {
        val builder: OkHttpClient.Builder = OkHttpClient.Builder()
            .connectTimeout(20000, TimeUnit.MILLISECONDS)
            .readTimeout(20000, TimeUnit.MILLISECONDS)
        OkHttpUtils.initClient(builder.build())
    }

    override fun onTerminate() {
        server.stop()
        _mainWebView = null
        _mainWebViewContext?.setBaseContext(null)
        _mainWebViewContext = null

        super.onTerminate()
    }
}
