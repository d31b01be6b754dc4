/*
 * Forwards push-notification controls to a manager class that is found by name once, at class
 * load, and then called only through ReflectUtil, so there is no compile-time reference to it. The
 * two permission requests need the current game activity from SdkUnity; when it is null they log
 * and return without calling through. The other calls take no arguments. Results come back as
 * Object and are narrowed here: anything that is not a Boolean reads as not stopped, and anything
 * that is not a String reads as no registration id.
 */
package com.ixtefen.gmsdkunity.features;

import android.app.Activity;

import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.gmsdkunity.utils.ReflectUtil;

public class JPushFeature {
    private static final String CLASS_JPUSH_MANAGER = "com.ixtefen.sdk.android.jpush.JPushManager";

    /**
     * Resolved once when the class initialises and shared by every method, each of which hands it
     * to ReflectUtil as is.
     */
    private static final Class<?> sJPushManagerClass =
            ReflectUtil.findClass(CLASS_JPUSH_MANAGER);

    public static void requestRequiredPermission() {
        Activity activity = SdkUnity.getGameActivity();
        if (activity == null) {
            SdkUnity.log("JPushFeature requestRequiredPermission activity null");
            return;
        }
        ReflectUtil.invokeStatic(
                sJPushManagerClass,
                "requestRequiredPermission",
                new Class[]{Activity.class},
                new Object[]{activity});
        SdkUnity.log("JPushFeature requestRequiredPermission called");
    }

    public static void requestOptionalPermission() {
        Activity activity = SdkUnity.getGameActivity();
        if (activity == null) {
            SdkUnity.log("JPushFeature requestOptionalPermission activity null");
            return;
        }
        ReflectUtil.invokeStatic(
                sJPushManagerClass,
                "requestOptionalPermission",
                new Class[]{Activity.class},
                new Object[]{activity});
    }

    public static void stopPush() {
        ReflectUtil.invokeStatic(sJPushManagerClass, "stopPush", new Class[0], new Object[0]);
    }

    public static void resumePush() {
        ReflectUtil.invokeStatic(sJPushManagerClass, "resumePush", new Class[0], new Object[0]);
    }

    public static boolean isPushStopped() {
        Object result = ReflectUtil.invokeStatic(
                sJPushManagerClass,
                "isPushStopped",
                new Class[0],
                new Object[0]);
        return result instanceof Boolean && (Boolean) result;
    }

    public static String getRegistrationId() {
        Object result = ReflectUtil.invokeStatic(
                sJPushManagerClass,
                "getRegistrationId",
                new Class[0],
                new Object[0]);
        return result instanceof String ? (String) result : null;
    }
}
