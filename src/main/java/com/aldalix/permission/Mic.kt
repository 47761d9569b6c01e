/*
 * Asks through PermissionsComponent for audio recording and audio settings permissions, with the
 * given activity and request code.
 */
package com.aldalix.permission

import android.Manifest
import android.app.Activity
import com.aldalix.component.PermissionsComponent

class Mic(activity: Activity, requestCode: Int): PermissionsComponent<Mic> (
    activity,
    requestCode,
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.MODIFY_AUDIO_SETTINGS
)
