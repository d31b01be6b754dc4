/*
 * Adapts the window layout to the soft keyboard and measures the usable window area. On Android 11
 * and above, as the version check decides, adjustInputResize pads the root view by the IME height
 * itself, and getSize subtracts navigation bar and display cutout insets from the window bounds.
 * Older versions fall back to the platform resize mode and the display size. screenWidth and
 * screenHeight rerun getSize on each read.
 */
package com.ixtefen.sdk.android.exts

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.ixtefen.sdk.android.BuildEnv

fun Window.adjustInputResize(rootView: View) {
    if (BuildEnv.Version.isAndroid11orAbove()) {
        WindowCompat.setDecorFitsSystemWindows(this, false)
        // Captured once, so each inset pass adds the IME height to the original padding instead of
        // stacking: a 16px base with a 300px keyboard gives 316, and the padding returns to 16
        // when the keyboard hides.
        val paddingBottom = rootView.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
            var imeHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            rootView.setPaddingRelative(
                rootView.paddingStart,
                rootView.paddingTop,
                rootView.paddingEnd,
                paddingBottom + imeHeight
            )
            // The IME inset is zeroed in the returned insets so child views do not apply it again.
            WindowInsetsCompat.Builder(insets)
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE).build()
        }
    } else {
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
}

fun Context.getWindowManager(): WindowManager? {
    // A null result here makes getSize return (0, 0).
    return if (this is Activity) windowManager
    else getSystemService(Context.WINDOW_SERVICE) as? WindowManager
}

fun WindowManager?.getSize(): Point {
    if (this == null) {
        return Point()
    } else if (BuildEnv.Version.isAndroid11orAbove()) {
        var windowMetrics = this.currentWindowMetrics
        var insets = Insets.toCompatInsets(
            windowMetrics.windowInsets.getInsets(
                WindowInsets.Type.navigationBars()
            )
        )

        val displayCutout = windowMetrics.windowInsets.displayCutout

        displayCutout?.let {
            // Insets.max keeps the larger value per side: a 48px bottom navigation bar and an 80px
            // top cutout give (0, 80, 0, 48), so 1080x2400 bounds yield 1080x2272.
            insets = Insets.max(
                insets, Insets.of(
                    it.safeInsetLeft,
                    it.safeInsetTop,
                    it.safeInsetRight,
                    it.safeInsetBottom
                )
            )
        }

        val insetsWidth = insets.right + insets.left
        val insetsHeight = insets.top + insets.bottom

        return Point(
            this.currentWindowMetrics.bounds.width() - insetsWidth,
            this.currentWindowMetrics.bounds.height() - insetsHeight
        )
    } else {
        val size = Point()
        @Suppress("DEPRECATION")
        this.defaultDisplay.getSize(size)

        return size
    }
}

val WindowManager.screenWidth get() = this.getSize().x

val WindowManager.screenHeight get() = this.getSize().y
