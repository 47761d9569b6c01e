/*
 * Shows a web view held by the App object, keeps the window awake and fullscreen, and on first
 * launch shows an agreement dialog before checking for updates. The wv property asks the
 * application for the web view on every access: onCreate moves it into this activity's root and
 * onDestroy detaches it again, but only if it still sits in this root. Fullscreen is set again
 * when the system bars come back and when the soft keyboard hides. Agreement is stored as "init"
 * under "hasInit" in the "info" preferences, so later launches go straight to the update check.
 */
package com.aldalix.xnzx

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.aldalix.activity.BaseActivity
import com.aldalix.classextend.removeSelf
import com.aldalix.classextend.showToast
import com.aldalix.component.SoftInputWatcher
import com.aldalix.xnzx.databinding.ActivityMainBinding
import com.xuexiang.xupdate.XUpdate
import kotlin.system.exitProcess

class MainActivity : BaseActivity() {
    companion object {
        const val Tag = "MainActivity"
    }

    private val ui by lazy { ActivityMainBinding.inflate(layoutInflater) }

    /**
     * The keyboard showing needs no handling, but hiding it brings the bars back, so fullscreen is
     * set again.
     */
    private val softInputListener = object : SoftInputWatcher.Listener {
        override fun onHide() {
            toFullscreen()
        }
        override fun onShow(height: Int) {

        }
    }

    private val softInputWatcher by lazy { SoftInputWatcher(ui.root) }

    private val wv: MainWebView?
        get() {
            // Null when the application is not an App, and every caller then skips the web view.
            return (application as? App)?.mainWebView(this@MainActivity)
        }

    /**
     * Back first moves through the web view's history. Once that is used up, doubleBack.check()
     * decides between sending the task to the background and showing a toast asking for another
     * press.
     */
    override fun onBackPressed() {
        val wv = wv
        if (wv != null && wv.canGoBack()) {
            wv.goBack()
        } else {
            if (doubleBack.check()) {
                moveTaskToBack(true)
            } else {
                showToast("再次返回即可退出小牛智学")
            }
        }
    }

    fun toFullscreen() {
        // Sticky immersive mode lets a swipe show the bars for a while without clearing these
        // flags.
        var uiOptions = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        window.decorView.systemUiVisibility = uiOptions
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Whenever the fullscreen flag is cleared, for example after a dialog or a swipe, it is
        // set again here.
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                toFullscreen()
            }
        }

        toFullscreen()
        setContentView(ui.root)
        softInputWatcher.addListener(softInputListener)

        wv?.let { wv ->
            if (wv.parent != ui.root) {
                // A view can have only one parent, so it must leave its old container before
                // addView, or addView throws.
                wv.removeSelf()
            }
            // Fills the root in both width and height.
            ui.root.addView(wv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        //有关用户协议第一次启动程序
        val pref = applicationContext.getSharedPreferences("info", MODE_PRIVATE)
        // Any value other than "init", including a missing key, counts as a first launch.
        if (pref.getString("hasInit", "") == "init") {    //	有初始化过的值
            checkAndUpdate()
        } else {
            val context = this
            val dialogView = LayoutInflater.from(context).inflate(R.layout.privacy_dialog, null)
            val dialog: AlertDialog =
                AlertDialog.Builder(context).setView(dialogView).setCancelable(false).show()
            val notAgreeBtn: Button = dialogView.findViewById(R.id.notAgreeBtn)
            val agreeBtn: Button = dialogView.findViewById(R.id.agreeBtn)
            val userArgTv: TextView = dialogView.findViewById(R.id.userArgTv)

            val spannable =
                SpannableString("请你务必审慎阅读、充分理解“服务协议”和“隐私政策”条款，包括但不限于：为了向你提供语音录入、内容分享等服务，我们需要收集你的设备信息、操作日志等个人信息。你可以在“设置”中查看、变更、删除个人信息并管理你的授权。你可阅读《服务协议》,《隐私条例》了解详细信息。如你同意，请点击“同意”开始接受我们的服务。")
            val span1 = object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = Color.BLUE
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) {
                    Intent(this@MainActivity, SubWebViewActivity::class.java).apply {
                        putExtra("url", getString(R.string.user_agreement_url))
                        putExtra("title", resources.getString(R.string.user_agreement_name))
                        startActivity(this)
                    }
                }
            }
            // Both spans use fixed character offsets into the text above, so any edit to that text
            // must move these offsets with it.
            spannable.setSpan(span1, 111, 117, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            val span2 = object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = Color.BLUE
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) {
                    Intent(this@MainActivity, SubWebViewActivity::class.java).apply {
                        putExtra("url", getString(R.string.privacy_policy_url))
                        putExtra("title", resources.getString(R.string.privacy_policy_name))
                        startActivity(this)
                    }
                }
            }
            spannable.setSpan(span2, 118, 124, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            userArgTv.text = spannable
            userArgTv.movementMethod = LinkMovementMethod.getInstance() //不写不能点击

            agreeBtn.setOnClickListener {
                dialog.dismiss()
                val edit = pref.edit() //获取编辑器
                edit.putString("hasInit", "init")
                // Saves the value right away, so the next launch skips the dialog even if the
                // process ends soon after.
                edit.commit() //提交信息
                checkAndUpdate()
            }
            // Refusing closes the activity and then ends the whole process.
            notAgreeBtn.setOnClickListener {
                dialog.dismiss()
                finish()
                moveTaskToBack(true)
                exitProcess(0)
            }
        }

    }

    fun checkAndUpdate() {
        XUpdate.newBuild(applicationContext).updateUrl(resources.getString(R.string.mUpdateUrl))
            .update()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching lets the shared web view outlive this activity, so a later instance can attach
        // it again.
        wv?.let { wv ->
            if (wv.parent == ui.root) {
                wv.removeSelf()
            }
        }
    }
}
