// Stand-in for the platform SDK's LocaleUtils: the locale the app runs in.
package com.ixtefen.sdk.android.utils

import com.ixtefen.sdk.android.MSDK
import java.util.Locale

object LocaleUtils {
    fun getLocale(): Locale {
        val locales = MSDK.application.resources.configuration.locales
        return if (locales.isEmpty) Locale.getDefault() else locales[0]
    }
}
