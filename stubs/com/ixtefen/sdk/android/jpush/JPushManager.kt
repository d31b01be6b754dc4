// Stand-in for the platform SDK's JPushManager: the push service is not rebuilt here. This one asks for the notification permissions, keeps the stopped/resumed state and a registration id on the device.
package com.ixtefen.sdk.android.jpush

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import com.ixtefen.sdk.android.MSDK
import java.security.SecureRandom

object JPushManager {
    private const val REQUEST_CODE = 0x4a50

    @JvmStatic
    fun requestRequiredPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) request(activity, Manifest.permission.POST_NOTIFICATIONS)
    }

    @JvmStatic
    fun requestOptionalPermission(activity: Activity) {
        request(activity, Manifest.permission.READ_PHONE_STATE)
    }

    @JvmStatic
    fun stopPush() = setStopped(true)

    @JvmStatic
    fun resumePush() = setStopped(false)

    @JvmStatic
    fun isPushStopped(): Boolean = MSDK.prefs("jpush").getBoolean("stopped", false)

    /** Made on first use and kept, as the push service's registration would be. */
    @JvmStatic
    fun getRegistrationId(): String {
        val prefs = MSDK.prefs("jpush")
        return prefs.getString("registration_id", null) ?: run {
            val b = ByteArray(8).also { SecureRandom().nextBytes(it) }
            b.joinToString("") { "%02x".format(it) }.also { prefs.edit().putString("registration_id", it).apply() }
        }
    }

    private fun setStopped(stopped: Boolean) {
        MSDK.prefs("jpush").edit().putBoolean("stopped", stopped).apply()
    }

    private fun request(activity: Activity, permission: String) {
        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(arrayOf(permission), REQUEST_CODE)
        }
    }
}
