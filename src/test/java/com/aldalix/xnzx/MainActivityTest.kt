/*
 * Checks MainActivity as reached from SplashActivity: it adopts the main view made there, keeps
 * the screen on in full screen, and handles back by going back in the page, then by a toast, then
 * by moving the task to back. On a first launch it shows a non-cancelable agreement dialog whose
 * two links open SubWebViewActivity with asset pages shipped in the app. Agreeing stores "init"
 * under hasInit in the "info" preferences, and a later launch shows no new dialog.
 */
package com.aldalix.xnzx

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val info = app.getSharedPreferences("info", Context.MODE_PRIVATE)

    // As SplashActivity starts it once the page has finished.
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun mainScreenHoldsWebViewAndBackRule() {
        info.edit().putString("hasInit", "init").commit()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val wv = app.mainWebView(splash)!!
        // With a parent already set, MainActivity must detach the view before adding it, since a
        // view can have only one parent.
        FrameLayout(splash).addView(wv) // an earlier parent
        val controller = launch()
        val act = controller.get()
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(act.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(act.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        // The main view sits inside the first child of the content frame, not directly in it.
        assertSame(act.findViewById<ViewGroup>(android.R.id.content).getChildAt(0), wv.parent)

        shadowOf(wv).setCanGoBack(true)
        act.onBackPressed()
        assertEquals(1, shadowOf(wv).goBackInvocations)
        shadowOf(wv).setCanGoBack(false)
        // With no page history the first press only warns by toast; the next press moves the task
        // back.
        act.onBackPressed()
        assertEquals("再次返回即可退出小牛智学", ShadowToast.getTextOfLatestToast())
        assertFalse(shadowOf(act).isTaskMovedToBack)
        act.onBackPressed()
        assertTrue(shadowOf(act).isTaskMovedToBack)

        controller.pause().stop().destroy()
        assertNull(wv.parent)
    }

    @Test
    fun agreementDialogOnFirstLaunchOnly() {
        val act = launch().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        val text = dialog.findViewById<TextView>(R.id.userArgTv).text as Spanned
        // Sorted by start so the spans line up with expected in the order the links appear in the
        // text.
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        val expected = listOf(
            Triple("《服务协议》", R.string.user_agreement_url, R.string.user_agreement_name),
            Triple("《隐私条例》", R.string.privacy_policy_url, R.string.privacy_policy_name))
        assertEquals(2, spans.size)
        spans.zip(expected).forEach { (span, e) ->
            assertEquals(e.first, text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())
            span.onClick(dialog.findViewById(R.id.userArgTv))
            val intent = shadowOf(act).nextStartedActivity
            assertEquals(SubWebViewActivity::class.java.name, intent.component!!.className)
            val url = app.getString(e.second)
            assertEquals(url, intent.getStringExtra("url"))
            assertEquals(app.getString(e.third), intent.getStringExtra("title"))
            // Opening the asset throws, failing the test, if the page named by the URL is not in
            // the app's assets.
            app.assets.open(url.removePrefix("file:///android_asset/")).close() // the page is shipped
        }

        dialog.findViewById<Button>(R.id.agreeBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertEquals("init", info.getString("hasInit", null))

        launch() // a later launch: no new dialog
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }
}
