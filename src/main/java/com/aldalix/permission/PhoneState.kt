/*
 * Asks through PermissionsComponent for the permission to read phone state, with the given
 * activity and request code.
 */
package com.aldalix.permission

import android.Manifest
import android.app.Activity
import com.aldalix.component.PermissionsComponent

class PhoneState(activity: Activity, requestCode: Int): PermissionsComponent<PhoneState> (
    activity,
    requestCode,
    Manifest.permission.READ_PHONE_STATE
)
