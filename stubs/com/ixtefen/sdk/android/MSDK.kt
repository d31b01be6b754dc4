// Stand-in for the platform SDK's entry (MSDK): the SDK is outside code that is not rebuilt here; this keeps its configs, a device id and the installed-app check so the game SDK bridge runs.
package com.ixtefen.sdk.android

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import java.util.UUID

object MSDK {

    enum class Environment { PRODUCTION, TEST, DEV }

    interface OnExitAppCallback {
        fun showExitDialog()
    }

    /** Never null: the defaults hold until the game sets its own. */
    @JvmStatic
    var configs: MSDKConfigs = MSDKConfigs()

    /** The app's own packages of the platforms whose app can be checked for. */
    private val PLATFORM_PACKAGES = mapOf(3 to "com.facebook.katana", 5 to "com.vkontakte.android", 31 to "com.taptap")

    /** The running application, found without an init call. */
    internal val application: Application
        get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application

    internal fun prefs(name: String): SharedPreferences =
        application.getSharedPreferences(configs.storageNamePrefix + name, Context.MODE_PRIVATE)

    /** Callbacks reach the caller later on the main thread, as the SDK's network answers do. */
    internal fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /** One id per installation, made on first use and kept. */
    @JvmStatic
    fun getDeviceID(): String {
        val prefs = prefs("device")
        return prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }

    /** The channel the game was distributed through; this stand-in knows only the default one. */
    @JvmStatic
    fun getChannelSource(): Int = 0

    @JvmStatic
    fun isPlatformAppInstalled(platform: Int): Boolean {
        val pkg = PLATFORM_PACKAGES[platform] ?: return false
        return try {
            application.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** The game shows its own exit dialog. */
    fun exitApp(callback: OnExitAppCallback) {
        post { callback.showExitDialog() }
    }
}
