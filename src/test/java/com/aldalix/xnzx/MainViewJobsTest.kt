/*
 * Drives the main view's native bridge and chrome client end to end under Robolectric. host
 * follows the app's start: SplashActivity builds and inits the main view, its page-finished
 * callback starts MainActivity, and the test builds that started intent. callNative calls the
 * "Android" JavaScript interface by reflection, answer and dispatchPermissionsResult feed
 * permission results back through the activity's own private entry, and choose opens the page's
 * image file chooser and taps a button in its popup. The tests cover the microphone flow, page
 * preferences, picking a picture by gallery or camera, and the settings dialog after a permanent
 * denial.
 */
package com.aldalix.xnzx

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.TextView
import com.aldalix.utils.getPicturesSaveDir
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import androidx.appcompat.app.AlertDialog as CompatDialog
import androidx.core.content.FileProvider

private class Host(val app: App, val act: MainActivity, val wv: MainWebView)

/**
 * Runs all work posted to the main looper, so dialogs, toasts and started activities exist before
 * they are checked.
 */
private fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** As the app joins them: SplashActivity makes and inits the main view, its page end starts MainActivity. */
private fun host(beforeMain: (MainWebView) -> Unit = {}): Host {
    val app = RuntimeEnvironment.getApplication() as App
    // Mode 0 is Context.MODE_PRIVATE; hasInit set to init marks the agreement as given, so no
    // first-launch dialog appears.
    app.getSharedPreferences("info", 0).edit().putString("hasInit", "init").commit()
    // A normal permission: Android grants it at install, Robolectric only when told.
    shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS)
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    val wv = app.mainWebView(splash)!!
    // beforeMain runs while no MainActivity exists yet, so a test can act on the view before it is
    // hosted.
    beforeMain(wv)
    // Reporting the page as finished makes SplashActivity start MainActivity, whose intent is used
    // next.
    shadowOf(wv).webViewClient.onPageFinished(wv, "http://localhost/")
    // Uses the intent SplashActivity actually started, so MainActivity gets the same extras.
    val act = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    return Host(app, act, wv)
}

private fun callNative(wv: MainWebView, what: String, data: String) {
    val js = shadowOf(wv).getJavascriptInterface("Android")
    js.javaClass.getMethod("callNative", String::class.java, String::class.java)
        .apply { isAccessible = true }.invoke(js, what, data)
    idle()
}

/** Answers the last request as Android would; a denial with no rationale left is a permanent one. */
private fun answer(h: Host, grant: Boolean, rationale: Boolean = false) {
    val req = shadowOf(h.act).lastRequestedPermission
    val perms = req.requestedPermissions
    // Rationale is set before the result is dispatched: true makes the denial a plain one, false a
    // permanent one.
    perms.forEach { shadowOf(h.app.packageManager).setShouldShowRequestPermissionRationale(it, rationale) }
    if (grant) shadowOf(h.app).grantPermissions(*perms)
    // These are the extra keys Android puts in a permission result; results come from
    // checkSelfPermission, so they reflect the grant made just above.
    dispatchPermissionsResult(h, req.requestCode, Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", perms.map { h.act.checkSelfPermission(it) }.toIntArray()))
}

/**
 * The activity's own entry for the results, as Android calls it: it ends the pending request, so the
 * next one is asked and not refused as overlapping. No results are an interrupted request.
 */
private fun dispatchPermissionsResult(h: Host, requestCode: Int, results: Intent?) {
    // The method is private in Activity, so it is looked up on Activity's class and made
    // accessible; invoking it on h.act still reaches the activity's own result handling.
    Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.javaPrimitiveType, Intent::class.java)
        .apply { isAccessible = true }.invoke(h.act, requestCode, results)
    idle()
}

/** The page's file input (accepting images) on the main view, then a tap in the picture popup. */
private fun choose(h: Host, button: Int): MutableList<Array<Uri>?> {
    // Collects each value the page's callback receives; tests expect exactly one entry, and a null
    // entry means no file was chosen.
    val results = mutableListOf<Array<Uri>?>()
    val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }
    // True means the client took the callback and will answer it; the popup it opens is then
    // Robolectric's latest.
    assertTrue(shadowOf(h.wv).webChromeClient.onShowFileChooser(h.wv, ValueCallback { results += it }, params))
    val popup = shadowOf(h.app).latestPopupWindow
    assertTrue(popup.isShowing)
    popup.contentView.findViewById<View>(button).performClick()
    idle()
    return results
}

/**
 * Taps a dialog button and drains the looper so whatever the tap posts has run.
 */
private fun AlertDialog.click(which: Int) { getButton(which).performClick(); idle() }

@RunWith(RobolectricTestRunner::class)
class MicRequestTest {
    /**
     * need_audio_record is the bridge command that asks for the microphone; the title check makes
     * sure the latest dialog is that ask dialog.
     */
    private fun ask(h: Host): AlertDialog {
        callNative(h.wv, "need_audio_record", "")
        return ShadowAlertDialog.getLatestAlertDialog().also { assertEquals("录音授权", shadowOf(it).title) }
    }

    @Test
    fun grantedAfterAskingToastsSuccess() {
        val h = host()
        ask(h).click(BUTTON_POSITIVE)
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(h.act).lastRequestedPermission.requestedPermissions)
        answer(h, grant = true)
        assertEquals("授权成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deniedShowsRejectDialogOnceEachTimeUntilStillReject() {
        val h = host()
        ask(h).click(BUTTON_POSITIVE)
        // Rationale true makes this a plain denial, which shows the reject dialog, not the
        // settings one.
        answer(h, grant = false, rationale = true)
        val reject = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("您已拒绝我们的录音权限，录音作答功能将无法使用。", shadowOf(reject).message)
        // Counting shown dialogs proves each denial adds exactly one reject dialog, with no
        // duplicate.
        val shown = ShadowDialog.getShownDialogs().size
        // Positive on the reject dialog asks Android again, so a new result is dispatched next.
        reject.click(BUTTON_POSITIVE)
        answer(h, grant = false, rationale = true)
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
        ShadowAlertDialog.getLatestAlertDialog().click(BUTTON_NEGATIVE)
        ask(h) // the flow has ended, so the page can ask again
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun permanentlyDeniedToastsAndShowsSettingsDialog() {
        val h = host()
        ask(h).click(BUTTON_POSITIVE)
        // No rationale left makes this denial permanent, so a toast and an androidx settings
        // dialog follow.
        answer(h, grant = false)
        assertEquals("您已拒绝我们的录音权限，录音作答功能将无法使用。", ShadowToast.getTextOfLatestToast())
        // The settings dialog is an androidx AlertDialog, so its title is found under the
        // appcompat id.
        val d = ShadowDialog.getLatestDialog() as CompatDialog
        assertEquals(h.act.getString(R.string.fail_to_open_mic), d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
    }

    @Test
    fun interruptedRequestIsNotTakenAsGranted() {
        val h = host()
        ask(h).click(BUTTON_POSITIVE)
        // A null results intent is how an interrupted request arrives; it must not count as
        // granted.
        dispatchPermissionsResult(h, shadowOf(h.act).lastRequestedPermission.requestCode, null)
        assertNotEquals("授权成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun alreadyGrantedShowsNothing() {
        val h = host()
        shadowOf(h.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        callNative(h.wv, "need_audio_record", "")
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun onlyLocalPagesGetTheMicFromTheWebView() {
        val h = host()
        fun ask(origin: String) = mutableListOf<String>().also { said ->
            shadowOf(h.wv).webChromeClient.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
                override fun grant(resources: Array<String>) { said += "grant" }
                override fun deny() { said += "deny" }
            })
        }
        // Only the local server's own origin gets the microphone; any other origin is denied.
        assertEquals(listOf("grant"), ask("http://localhost:${h.app.realLocalWebPort}/"))
        assertEquals(listOf("deny"), ask("https://example.com/"))
    }

    @Test
    fun phoneStateResultReachesItsHelper() {
        val h = host()
        var ok = false
        // phoneState is a separate helper on the same activity; the dispatched result must reach
        // its onOk callback too.
        h.act.permissions.phoneState.addOnOk { ok = true }.start()
        answer(h, grant = true)
        assertTrue(ok)
    }

    @Test
    fun requestBeforeMainActivityIsReplayedOnAttach() {
        // Asking before MainActivity exists shows nothing at once; the ask dialog appears once
        // MainActivity hosts the view.
        val h = host { callNative(it, "need_audio_record", ""); assertNull(ShadowDialog.getLatestDialog()) }
        assertEquals("录音授权", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }
}

@RunWith(RobolectricTestRunner::class)
class PagePreferencesTest {
    @Test
    fun preferencesAreParsedAndLogged() {
        val h = host()
        callNative(h.wv, "setPreferences", """{"volume":3}""")
        callNative(h.wv, "removePreferences", """["volume"]""")
        callNative(h.wv, "requestPreferences", "")
        // Each command is logged under MainWebView.Tag as its name and raw payload, so the test
        // reads them back from ShadowLog.
        val logs = ShadowLog.getLogsForTag(MainWebView.Tag).map { it.msg }
        assertTrue(logs.containsAll(listOf("""setPreferences {"volume":3}""", """removePreferences ["volume"]""", "requestPreferences")))
    }

    @Test
    fun badJsonIsCaught() {
        val h = host()
        // Malformed JSON must be caught inside the bridge; any exception escaping invoke would
        // fail the test.
        callNative(h.wv, "setPreferences", "{bad")
        callNative(h.wv, "removePreferences", "[1,")
    }
}

@RunWith(RobolectricTestRunner::class)
class PagePictureTest {
    @Test
    fun galleryHandsChosenUri() {
        val h = host()
        val results = choose(h, R.id.btn_gallery)
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), shadowOf(h.act).lastRequestedPermission.requestedPermissions.toList())
        answer(h, grant = true)
        val pick = shadowOf(h.act).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        val uri = Uri.parse("content://media/external/images/media/7")
        // Returning the URI as the pick result's data hands exactly that URI to the page.
        shadowOf(h.act).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(listOf(uri), results.single()!!.toList())
    }

    @Test
    fun cameraHandsFileProviderUri() {
        // FileProvider caches its roots statically; Robolectric gives every test new folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val h = host()
        val results = choose(h, R.id.btn_camera)
        answer(h, grant = true)
        val shot = shadowOf(h.act).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        // The camera is told where to write through EXTRA_OUTPUT, a FileProvider URI under the
        // app's provider authority.
        val out = shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.aldalix.xnzx.provider", out.authority)
        assertTrue(File(getPicturesSaveDir(h.act), out.lastPathSegment!!).exists())
        // The capture result carries no data, yet the page gets the URI that was handed to the
        // camera.
        shadowOf(h.act).receiveResult(shot, Activity.RESULT_OK, null)
        assertEquals(listOf(out), results.single()!!.toList())
    }

    @Test
    fun cancelHandsNull() {
        // Cancel answers the page once with null, so the file input is released with no file.
        assertNull(choose(host(), R.id.btn_cancel).single())
    }

    @Test
    fun refusedPermissionHandsNull() {
        val h = host()
        val results = choose(h, R.id.btn_gallery)
        answer(h, grant = false, rationale = true)
        assertNull(results.single())
    }
}

@RunWith(RobolectricTestRunner::class)
class SettingsDialogTest {
    @Test
    fun strongDenialOpensAppDetailsSettings() {
        val h = host()
        val results = choose(h, R.id.btn_camera)
        // With no rationale left, denying the camera leads to the settings dialog for taking
        // photos.
        answer(h, grant = false)
        val d = ShadowDialog.getLatestDialog() as CompatDialog
        assertEquals(h.act.getString(R.string.fail_to_take_photo), d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(h.act.getString(R.string.pls_access_take_photo_permission_strong_denied_student), d.findViewById<TextView>(android.R.id.message)!!.text)
        d.getButton(BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(h.act).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:com.aldalix.xnzx"), settings.data)
        // Coming back from settings, even cancelled, ends the chooser with a single null.
        shadowOf(h.act).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertNull(results.single()) // the page hears once that no picture came
    }

    @Test
    fun unreachableSettingsToastsToGoByHand() {
        val h = host()
        choose(h, R.id.btn_gallery)
        answer(h, grant = false)
        // Makes Robolectric refuse to start an activity that nothing resolves, so opening the
        // settings screen fails.
        shadowOf(h.app).checkActivities(true)
        (ShadowDialog.getLatestDialog() as CompatDialog).getButton(BUTTON_POSITIVE).performClick()
        idle()
        // The failed start is caught and turned into a toast telling the user to open settings by
        // hand.
        assertEquals(h.act.getString(R.string.pls_goto_settings_manually), ShadowToast.getTextOfLatestToast())
    }
}
