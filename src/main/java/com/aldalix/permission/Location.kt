/*
 * Asks through PermissionsComponent for both fine and coarse location permissions, with the given
 * activity and request code.
 */
package com.aldalix.permission

import android.Manifest
import android.app.Activity
import com.aldalix.component.PermissionsComponent

class Location(activity: Activity, requestCode: Int): PermissionsComponent<Location> (
    activity,
    requestCode,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
)
