/*
 * Asks for storage and camera permissions through the base component, then opens the system camera
 * with an output Uri that points at a new file in the pictures directory, and reports the result
 * through chained callbacks. Once the permissions are granted, onPermissionsOk creates the file,
 * runs the before callback, stores the FileProvider Uri in photoUri and starts the capture
 * activity. The host must pass its result code to onActivityResult, which resolves with photoUri
 * on RESULT_OK and rejects otherwise. A denial, a missing file or a failed launch also arrive
 * there as RESULT_CANCELED.
 */
package com.aldalix.utils

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.aldalix.classextend.showToast
import com.aldalix.classextend.toFormat
import com.aldalix.component.PermissionsComponent
import java.io.File
import java.util.Calendar

@Suppress("unused", "MemberVisibilityCanPrivate")
class TakePhoto : PermissionsComponent<TakePhoto> {

    /**
     * Set just before the camera is launched and read when the result comes back, so it must live
     * across that round trip.
     */
    private var photoUri: Uri? = null

    /**
     * Each callback defaults to an empty lambda, so an unregistered event is simply skipped;
     * registering again replaces the earlier callback rather than adding one.
     */
    private var cbOnBefore: (TakePhoto.() -> Unit) = { }
    private var cbOnResolved: (TakePhoto.(photoUri: Uri) -> Unit) = {}
    private var cbOnRejected: (TakePhoto.(resultCode: Int) -> Unit) = {}
    private var cbOnFinish: (TakePhoto.() -> Unit) = { }

    constructor(activity_: Activity, requestCode_: Int) : super(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA
    ) {
        this.activity = activity_
        this.requestCode = requestCode_

        addOnOk {
            onPermissionsOk()
        }
        // A refused permission ends the shot as a rejection, so the caller is always answered.
        addOnDenied { _, _ -> onActivityResult(Activity.RESULT_CANCELED) }

    }

    //region events

    fun onBefore(callback: TakePhoto.() -> Unit): TakePhoto {
        cbOnBefore = callback
        return this
    }

    fun onResolved(callback: TakePhoto.(photoUri: Uri) -> Unit): TakePhoto {
        cbOnResolved = callback
        return this
    }

    fun onRejected(callback: TakePhoto.(resultCode: Int) -> Unit): TakePhoto {
        cbOnRejected = callback
        return this
    }

    fun onFinish(callback: TakePhoto.() -> Unit): TakePhoto {
        cbOnFinish = callback
        return this
    }

    private fun onPermissionsOk() {
        // Without an activity nothing is launched and no callback fires at all.
        val activity = this.activity ?: return
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val file = createTempImageFile()
        // Clearing photoUri makes a later RESULT_OK go to cbOnRejected instead of resolving a Uri
        // left from an earlier shot. No file ends the shot as a rejection.
        if (file == null) {
            photoUri = null
            onActivityResult(Activity.RESULT_CANCELED)
            return
        }

        // Runs only once a file exists, so a shot that fails at file creation is rejected and
        // finished without cbOnBefore.
        cbOnBefore()

        // getUriForFile throws if no FileProvider with the authority package name plus ".provider"
        // covers this directory.
        photoUri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.provider",
            file
        )

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)

        // If no app can take the picture, the user gets a toast on the UI thread and the shot ends
        // as a rejection.
        try {
            activity.startActivityForResult(takePictureIntent, requestCode)
        } catch (e: Exception) {
            e.printStackTrace()
            this.activity?.runOnUiThread {
                showToast(this.activity, "无法打开拍照程序！")
            }
            onActivityResult(Activity.RESULT_CANCELED)
        }
    }
    //endregion

    //region temp image file

    private fun createTempImageFile(): File? {
        val activity = this.activity ?: return null

        val c = Calendar.getInstance()
        // The name has one-second resolution, so two shots within the same second use the same
        // path.
        val fileName = "img_" + c.toFormat("yyyyMMdd_HHmmss") + ".jpg"
        val file = File(getPicturesSaveDir(activity), fileName)
        // Removing the old file lets createNewFile start an empty one, because createNewFile does
        // nothing when the file already exists.
        if (file.exists()) file.delete()

        try {
            file.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        return file
    }

    //endregion

    fun onActivityResult(resultCode: Int) {
        // For example, RESULT_OK with a stored Uri resolves with it, and RESULT_CANCELED goes to
        // cbOnRejected(RESULT_CANCELED).
        if (resultCode == Activity.RESULT_OK) {
            if (photoUri == null) {
                cbOnRejected(resultCode)
            } else {
                cbOnResolved(photoUri ?: return)
            }
        } else {
            cbOnRejected(resultCode)
        }
        // Called after either branch, so cleanup placed here runs once per answered shot.
        cbOnFinish()
    }
}
