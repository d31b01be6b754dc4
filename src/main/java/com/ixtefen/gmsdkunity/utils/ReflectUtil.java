/*
 * Every helper catches both Exception and LinkageError, logs through SdkUnity.log and returns
 * null. A missing class, a missing member and a class that fails to load therefore all look the
 * same to the caller.
 */
package com.ixtefen.gmsdkunity.utils;

import com.ixtefen.gmsdkunity.SdkUnity;

/**
 * Reflection helpers for the optional feature classes. Each one returns null instead of throwing,
 * and accepts a null class, because callers run them in static initialisers where a throw would
 * become ExceptionInInitializerError.
 */
public class ReflectUtil {

    public static Class<?> findClass(String className) {
        try {
            // Class.forName initialises the class, so its static initialiser runs here; a failure
            // there is an ExceptionInInitializerError, which is a LinkageError and is caught.
            return Class.forName(className);
        } catch (Exception | LinkageError e) {
            SdkUnity.log("ReflectUtil.findClass: " + className + " not found");
            return null;
        }
    }

    public static Object newInstance(String className, Class<?>[] types, Object[] args) {
        Class<?> cls = findClass(className);
        if (cls == null) {
            return null;
        }
        try {
            // getConstructor finds only a public constructor whose parameter types match types
            // exactly, and args must line up with them.
            return cls.getConstructor(types).newInstance(args);
        } catch (Exception | LinkageError e) {
            SdkUnity.log("ReflectUtil.newInstance: " + className + " failed: " + e);
            return null;
        }
    }

    public static Object getStaticField(Class<?> cls, String name) {
        if (cls == null) {
            return null;
        }
        try {
            // getField finds public fields, including inherited ones; get(null) works only for a
            // static field, and on an instance field the exception is caught and null is returned.
            return cls.getField(name).get(null);
        } catch (Exception | LinkageError e) {
            SdkUnity.log("ReflectUtil.getStaticField: " + cls.getName() + "." + name + " failed: " + e);
            return null;
        }
    }

    public static Object invokeStatic(Class<?> cls, String name, Class<?>[] types, Object[] args) {
        if (cls == null) {
            return null;
        }
        try {
            // Null is also returned for a void method or a method that returns null, so null alone
            // does not mean failure; an exception thrown by the method itself arrives wrapped and
            // is caught.
            return cls.getMethod(name, types).invoke(null, args);
        } catch (Exception | LinkageError e) {
            SdkUnity.log("ReflectUtil.invokeStatic: " + cls.getName() + "." + name + " failed: " + e);
            return null;
        }
    }
}
