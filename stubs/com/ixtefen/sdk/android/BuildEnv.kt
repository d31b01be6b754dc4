// Stand-in for the platform SDK's BuildEnv: the Android version checks that exts/WindowExts.kt uses.
package com.ixtefen.sdk.android

import android.os.Build

object BuildEnv {
    object Version {
        @JvmStatic
        fun isAndroid11orAbove() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }
}
