/*
 * Asks through PermissionsComponent for camera, audio recording and audio settings permissions
 * together, using the given activity and code.
 */
package com.aldalix.permission

import android.Manifest
import android.app.Activity
import com.aldalix.component.PermissionsComponent

class Rtc(activity: Activity, code: Int): PermissionsComponent<Rtc>(
    activity,
    code,
    Manifest.permission.CAMERA,
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.MODIFY_AUDIO_SETTINGS
)
