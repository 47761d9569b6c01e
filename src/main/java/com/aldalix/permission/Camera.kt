/*
 * Asks through PermissionsComponent for the camera permission, using the given activity and
 * request code.
 */
package com.aldalix.permission

import android.Manifest
import android.app.Activity
import com.aldalix.component.PermissionsComponent

class Camera(activity_: Activity, requestCode_: Int): PermissionsComponent<Camera> (
    activity_,
    requestCode_,
    Manifest.permission.CAMERA
)
