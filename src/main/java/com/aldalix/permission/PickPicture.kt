/*
 * Lets the user pick an image once storage read access is granted, then reports the chosen URI or
 * a rejection through callbacks. A granted permission launches the picker after onBefore runs,
 * while a refusal or a launch failure goes straight to onActivityResult as a cancellation. The
 * activity is expected to hand the picker's result to onActivityResult.
 */
package com.aldalix.permission

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.aldalix.component.PermissionsComponent

class PickPicture(activity_: Activity, requestCode_: Int): PermissionsComponent<PickPicture>(
    Manifest.permission.READ_EXTERNAL_STORAGE
) {
    /**
     * Each setter below replaces its callback and returns this for chaining; any callback left
     * unset does nothing.
     */
    private var cbOnBefore: (PickPicture.() -> Unit) = {}
    private var cbOnResolved: (PickPicture.(uri: Uri) -> Unit) = {_ -> }
    private var cbOnRejected: (PickPicture.(resultCode: Int) -> Unit) = {_ -> }
    private var cbOnFinish: (PickPicture.() -> Unit) = {}

    init {
        activity = activity_
        requestCode = requestCode_
        addOnOk { onPermissionsOk() }
        // A refused permission ends the pick as a rejection, so the caller is always answered.
        addOnDenied { _, _ -> onActivityResult(Activity.RESULT_CANCELED, null) }
    }

    fun onBefore(callback: (PickPicture.() -> Unit)): PickPicture {
        cbOnBefore = callback
        return this
    }

    fun onResolved(callback: (PickPicture.(uri: Uri) -> Unit)): PickPicture {
        cbOnResolved = callback
        return this
    }

    fun onRejected(callback: (PickPicture.(resultCode: Int) -> Unit)): PickPicture {
        cbOnRejected = callback
        return this
    }

    fun onFinish(callback: (PickPicture.() -> Unit)): PickPicture {
        cbOnFinish = callback
        return this
    }

    private fun onPermissionsOk() {
        // Without an activity, nothing is launched and no callback runs.
        val activity = activity ?: return
        val intent = Intent(Intent.ACTION_PICK, null)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png;image/jpeg;image/jpg")
        // An exception from cbOnBefore or the launch is printed and ends the pick as a rejection.
        try {
            cbOnBefore(this)
            activity.startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            e.printStackTrace()
            onActivityResult(Activity.RESULT_CANCELED, null)
        }
    }

    /**
     * cbOnFinish runs after every outcome; a RESULT_OK without a URI is rejected with RESULT_OK as
     * its code, while a cancelled pick passes RESULT_CANCELED.
     */
    fun onActivityResult(resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val uri = intent?.data
            if (uri == null) {
                cbOnRejected(this, resultCode)
                cbOnFinish(this)
            } else {
                cbOnResolved(this, uri)
                cbOnFinish(this)
            }
        } else {
            cbOnRejected(this, resultCode)
            cbOnFinish(this)
        }
    }
}
