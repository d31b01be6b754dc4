// Stand-in for the platform SDK's extensions (ContextExts.kt): starting an activity without a crash when none answers, and a header that is skipped when invalid.
package com.ixtefen.sdk.android.exts

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import okhttp3.Request

/** False when no activity answers the intent. */
fun Context.startActivitySafely(intent: Intent): Boolean {
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (intent.resolveActivity(packageManager) == null) return false
    return try {
        startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}

/** Leaves the request as it was when the name or value is not a valid header. */
fun Request.Builder.safeHeader(name: String, value: String): Request.Builder =
    try {
        header(name, value)
    } catch (e: IllegalArgumentException) {
        this
    }
