/*
 * Sizes a SurfaceView to a set width-to-height ratio when the parent gives AT_MOST bounds on both
 * axes, and passes touch and generic motion events to a UnityPlayer. Events count as handled only
 * while a ratio is set.
 */
package com.unity3d.player.a;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.unity3d.player.UnityPlayer;

// Surface view that keeps a fixed aspect ratio and forwards input to the player.
public final class a extends SurfaceView {
    // Aspect ratio (width / height); 0 or less disables it.
    public float a;
    /**
     * Player that receives every injected motion event.
     */
    public final UnityPlayer b;

    public a(Context context, UnityPlayer unityPlayer) {
        super(context);
        b = unityPlayer;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (a <= 0.0f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Example: ratio 1.5 in a 1000x1000 AT_MOST box gives 1000/1000 = 1.0 < 1.5, so height =
        // (int)(1000 / 1.5) = 666 and the view is 1000x666; EXACTLY or UNSPECIFIED modes, or a
        // zero size, use the default measure.
        if (width > 0
                && height > 0
                && View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.AT_MOST
                && View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.AT_MOST) {
            if ((float) width / height < a) {
                height = (int) (width / a);
            } else {
                width = (int) (height * a);
            }
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public final boolean onGenericMotionEvent(MotionEvent event) {
        // With no ratio set the call short-circuits, so the event is neither injected nor
        // consumed.
        return a > 0.0f && b.injectEvent(event);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        return a > 0.0f && b.injectEvent(event);
    }
}
