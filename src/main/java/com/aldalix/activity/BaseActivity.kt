/*
 * Base activity for getting a picture and for handling permissions. A bottom popup offers the
 * gallery or the camera, and each path goes through a lazily built permission helper. The request
 * codes for those helpers are fixed, and onRequestPermissionsResult and onActivityResult use them
 * to route results back to the matching helper. The startingOtherActivity flag is set by
 * onStartOtherActivity and by the picture helpers, and onResume clears it. onPause and onResume
 * read it to decide when to call onSwitchToBackground and onSwitchToForeground. A fullscreen view
 * can also be laid over the content while the screen is held in landscape.
 */
package com.aldalix.activity

import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.pm.ActivityInfo
import android.media.AudioAttributes
import android.media.SoundPool
import android.net.Uri
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.aldalix.base.NsbLiveData
import com.aldalix.classextend.onClicked
import com.aldalix.classextend.showToast
import com.aldalix.component.DoubleTap
import com.aldalix.component.HideInputActivityComponent
import com.aldalix.permission.Camera
import com.aldalix.permission.Location
import com.aldalix.permission.Mic
import com.aldalix.permission.PhoneState
import com.aldalix.permission.PickPicture
import com.aldalix.permission.Rtc
import com.aldalix.utils.ActionCloseSystemDialogsListener
import com.aldalix.utils.LogWrapper
import com.aldalix.utils.TakePhoto
import com.aldalix.utils.dp2px
import com.aldalix.xnzx.R
import com.aldalix.xnzx.databinding.PopupPictureFromBinding

abstract class BaseActivity : AppCompatActivity(), HideInputActivityComponent.Interface {

    /**
     * True while a launch flagged by onStartOtherActivity or the picture flows is pending, so
     * onPause skips onSwitchToBackground for that pause.
     */
    private var startingOtherActivity = false
    val isTakingPicture by lazy { NsbLiveData(false) }
    /**
     * A lambda, so each call reads the current value; a null value counts as false.
     */
    val takingPicture = { isTakingPicture.value == true }

    override val hideInputActivityComponent by lazy { HideInputActivityComponent() }

    companion object {
        /**
         * Shared by every BaseActivity in the process, starting at 1001, which is above every
         * fixed RC_ code.
         */
        private var requestCode = RC_BASE + 1

        /**
         * Increments before returning, so the first call returns 1002, the next 1003, and so on.
         */
        fun getNewRequestCode(): Int {
            requestCode++
            return requestCode
        }

        const val TAG = "BaseActivity"
        internal val Log = LogWrapper()

        private const val RC_BASE = 1000
        /**
         * The fixed codes run from 999 down to 993, below RC_BASE, so they can never equal a code
         * from getNewRequestCode.
         */
        private const val RC_CAMERA = RC_BASE - 1
        private const val RC_LOCATION = RC_BASE - 2
        private const val RC_RTC = RC_BASE - 3
        private const val RC_TAKE_PHOTO = RC_BASE - 4
        private const val RC_PICK_PICTURE = RC_BASE - 5
        private const val RC_MIC = RC_BASE - 6
        private const val RC_READ_PHONE_STATE = RC_BASE - 7
    }

    /**
     * Shows a 400 by 155 dp popup and dims the window behind it. On dismiss, the window is
     * restored and onRejected is called, unless the gallery or camera button replaced that
     * listener first.
     */
    fun getPicture(onResolved: (Uri) -> Unit, onRejected : (() -> Unit)? = null) {
        val binding = PopupPictureFromBinding.inflate(LayoutInflater.from(this), null, false)
        val popupWindow = PopupWindow(binding.root, dp2px(400), dp2px(155))
        popupWindow.animationStyle = R.style.PopupAnimation;  //设置加载动画
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        val resetAlpha: ()->Unit = {
            val lp = window?.attributes
            lp?.alpha = 1.0f
            window?.attributes = lp
        }
        // The default dismiss action, used for Cancel, an outside touch or back, since the popup
        // is focusable and outside-touchable.
        val resetAlphaRejected: ()->Unit = {
            resetAlpha()
            onRejected?.invoke()
        }
        binding.btnGallery.onClicked {
            pickPhoto(onResolved, onRejected)
            // Swapping the listener before dismiss() keeps resetAlphaRejected from firing, so
            // onRejected here is left to the pick flow itself.
            popupWindow.setOnDismissListener { resetAlpha() }
            popupWindow.dismiss()
        }
        binding.btnCamera.onClicked {
            takePhoto(onResolved, onRejected)
            popupWindow.setOnDismissListener { resetAlpha() }
            popupWindow.dismiss()
        }
        binding.btnCancel.onClicked { popupWindow.dismiss() }
        popupWindow.setOnDismissListener(resetAlphaRejected)
        // Half alpha dims the activity while the popup is shown; resetAlpha restores it to 1.0.
        val lp = window?.attributes
        lp?.alpha = 0.5f
        window?.attributes = lp
        // Anchored to the bottom of the window and raised 50 px.
        popupWindow.showAtLocation(binding.root, Gravity.BOTTOM, 0, 50)
    }

    /**
     * The onBefore step sets the flag and isTakingPicture. The rejection path clears
     * startingOtherActivity, while onFinish only clears isTakingPicture.
     */
    fun pickPhoto(onResolved: (Uri) -> Unit, onRejected : (() -> Unit)? = null) {
        Log.d(TAG, "pickPhoto")
        permissions.pickPicture
                .onBefore {
                    startingOtherActivity = true
                    isTakingPicture.set(true)
                }
                .onResolved { uri ->
                    Log.d(TAG, "pickPhoto done, uri: $uri")
                    onResolved(uri)
                }
                .onRejected { reason ->
                    startingOtherActivity = false
                    Log.d(TAG, "pickPhoto failed or cancel")
                    onRejected?.invoke()
                }
                .onFinish {
                    isTakingPicture.post(false)
                }.start()
    }

    /**
     * Same flow as pickPhoto, except that startingOtherActivity is cleared in onFinish, on both
     * the resolved and the rejected path.
     */
    fun takePhoto(onResolved: (Uri) -> Unit, onRejected : (() -> Unit)? = null) {
        Log.d(TAG, "takePhoto")
        permissions.takePhoto
                .onBefore {
                    startingOtherActivity = true
                    isTakingPicture.set(true)
                }
                .onResolved { uri ->
                    Log.d(TAG, "takePhoto done, uri: $uri")
                    onResolved(uri)
                }
                .onRejected { reason ->
                    Log.d(TAG, "takePhoto failed or cancel")
                    onRejected?.invoke()
                }
                .onFinish {
                    isTakingPicture.post(false)
                    startingOtherActivity = false
                }.start()
    }

    /**
     * Holds one helper per permission, each built on first use with its fixed request code.
     * Location, camera, mic, takePhoto and pickPicture add a denial callback that opens the
     * settings dialog only when strongDenied is true. phoneState and rtc add none.
     */
    class Permissions(self: BaseActivity) {

        val phoneState by lazy { PhoneState(self, RC_READ_PHONE_STATE) }
        val rtc by lazy { Rtc(self, RC_RTC) }
        val location by lazy { Location(self, RC_LOCATION).apply { addOnDenied { _, strongDenied -> if (strongDenied) self.startAppSettingsActivity(R.string.fail_to_get_location, R.string.pls_access_location_permission_strong_denied) } } }
        val camera by lazy { Camera(self, RC_CAMERA).apply { addOnDenied { _, strongDenied -> if (strongDenied) self.startAppSettingsActivity(R.string.fail_to_open_camera, R.string.pls_access_camera_permission_strong_denied_student) } } }
        val mic by lazy { Mic(self, RC_MIC).apply { addOnDenied { _, strongDenied -> if (strongDenied) self.startAppSettingsActivity(R.string.fail_to_open_mic, R.string.pls_access_mic_permission_strong_denied_student) } } }
        val takePhoto by lazy {
            // The helper has already answered the denial, so the return from settings comes back
            // under a fresh code rather than answering a second time.
            TakePhoto(self, RC_TAKE_PHOTO).onBefore { self.onStartOtherActivity() }.apply { addOnDenied { _, strongDenied -> if (strongDenied) self.startAppSettingsActivity(R.string.fail_to_take_photo, R.string.pls_access_take_photo_permission_strong_denied_student) } }
        }
        val pickPicture by lazy {
            // onBefore marks the launch as internal so leaving for the picker is not reported as
            // going to the background.
            PickPicture(self, RC_PICK_PICTURE).onBefore { self.onStartOtherActivity() }.apply { addOnDenied { _, strongDenied -> if (strongDenied) self.startAppSettingsActivity(R.string.fail_to_pick_photo, R.string.pls_access_pick_photo_permission_strong_denied_student) } }
        }

    }

    val permissions by lazy { Permissions(this) }

    val doubleBack by lazy { DoubleTap() }

    /**
     * While started, a close-system-dialogs action calls onSwitchToBackground. It is started by
     * onStartOtherActivity and stopped in onResume.
     */
    private val homeListener by lazy { ActionCloseSystemDialogsListener(this).onAction { onSwitchToBackground() } }

    /**
     * Returns the first fragment of type Cls already in supportFragmentManager. Otherwise it
     * returns func()'s result without adding it to the manager.
     */
    protected inline fun <reified Cls: Fragment> getFragment(func: ()->Cls) =
            supportFragmentManager.fragments.firstOrNull { it is Cls } as? Cls ?: func()

    open fun onSwitchToForeground() { }
    open fun onSwitchToBackground() { }

    /**
     * Uses a new request code each time, so the return from settings is not routed to any
     * fixed-code helper.
     */
    protected fun startAppSettingsActivity(title: Any, content: Any) {
        startAppSettingsActivity(getNewRequestCode(), title, content)
    }

    protected fun startAppSettingsActivity(requestCode: Int, title: Any, content: Any) {
        // A dialog cannot be shown on a finishing or destroyed activity, so nothing happens then.
        if (isFinishing || isDestroyed) {
            return
        }
        onStartOtherActivity()
        // A String is used as is, an Int is read as a string resource, and any other type gives an
        // empty title or message.
        val titleText = when (title) { is String -> title; is Int -> getString(title); else -> "" }
        val contentText = when (content) { is String -> content; is Int -> getString(content); else -> "" }
        AlertDialog.Builder(this)
                .setTitle(titleText)
                .setMessage(contentText)
                .setPositiveButton(getString(R.string.goto_settings)) { dialog, which ->
                    val intent = Intent()
                    intent.action = ACTION_APPLICATION_DETAILS_SETTINGS
                    // The "package" scheme with this app's package name points the settings screen
                    // at this app's details.
                    val uri = Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    intent.flags = FLAG_ACTIVITY_NEW_TASK
                    // If no activity can handle the intent, the exception is caught and the user
                    // is asked to open settings by hand.
                    try {
                        onStartOtherActivity()
                        startActivityForResult(intent, requestCode)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        showToast(R.string.pls_goto_settings_manually)
                    }
                }
                .setNegativeButton(getString(R.string.cancel)) { dialog, which ->
                }
                .show()
    }

    /**
     * Returning from a flagged launch reports foreground. The flag is then cleared and the home
     * listener stopped, whatever way the activity was left.
     */
    override fun onResume() {
        super.onResume()
        if (startingOtherActivity) onSwitchToForeground()
        startingOtherActivity = false
        homeListener.stop()
    }

    /**
     * Call this before starting another activity of this app's own flow, so that pause is not
     * treated as going to the background.
     */
    internal fun onStartOtherActivity() {
        startingOtherActivity = true
        homeListener.start()
    }

    /**
     * Only a pause with no flagged launch pending reports background.
     */
    override fun onPause() {
        super.onPause()
        if (!startingOtherActivity) onSwitchToBackground()
    }

    protected val soundPool by lazy {
        val attributes = AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
        // Allows up to 100 streams at once, tagged as music content.
        SoundPool.Builder().setMaxStreams(100).setAudioAttributes(attributes).build()
    }

    private var preRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    private var fullscreenView: View? = null
    private var hasFullscreen = false
    private var preWindowFlags = 0

    private fun setFullscreen(on: Boolean) {
        // Repeating the same state returns early, so the saved orientation and flags are not
        // overwritten with the fullscreen ones.
        if (hasFullscreen == on) return
        hasFullscreen = on
        val attrs = window.attributes
        if (on) {
            // The orientation and flags are saved only on entering, and restored exactly on
            // leaving.
            preRequestedOrientation = requestedOrientation
            preWindowFlags = attrs.flags
            attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
        } else {
            attrs.flags = preWindowFlags
        }
        window.attributes = attrs
        requestedOrientation = if (on) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            preRequestedOrientation
        }
    }

    /**
     * A non-null view enters fullscreen landscape and replaces any earlier overlay. Null removes
     * the overlay and restores the saved window flags and orientation.
     */
    fun setFullscreenView(view: View?) {
        setFullscreen(view != null)
        // The old overlay is removed from whatever parent holds it before the new one is added, so
        // only one overlay is ever attached.
        fullscreenView?.parent?.let { (it as? ViewGroup)?.removeView(fullscreenView) }
        fullscreenView = null
        if (view != null) {
            window.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            fullscreenView = view
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Every touch is shown to the component first; the event is then dispatched normally and
        // its result returned.
        hideInputActivityComponent.hideInputWhenTouchOtherView(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The parameter is named permissions_ so it does not hide the permissions property used below.
     * Codes not listed here go only to super.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions_: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            RC_MIC -> permissions.mic.start(grantResults)
            RC_PICK_PICTURE -> permissions.pickPicture.start(grantResults)
            RC_TAKE_PHOTO -> permissions.takePhoto.start(grantResults)
            RC_RTC -> permissions.rtc.start(grantResults)
            RC_LOCATION -> permissions.location.start(grantResults)
            RC_CAMERA -> permissions.camera.start(grantResults)
            RC_READ_PHONE_STATE -> permissions.phoneState.start(grantResults)
        }
        super.onRequestPermissionsResult(requestCode, permissions_, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The picker and camera results return under their fixed codes.
        when (requestCode) {
            RC_PICK_PICTURE -> {
                permissions.pickPicture.onActivityResult(resultCode, data)
            }
            RC_TAKE_PHOTO -> {
                // The camera helper gets only the result code, while the picker also gets the
                // returned Intent.
                permissions.takePhoto.onActivityResult(resultCode)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
