/*
 * Finds a named entry in a list of SDK name/value pairs and parses its text as an Integer,
 * returning the caller's default when the name is absent or the text is unparsable.
 */
package com.ixtefen.android.vodka.utils;

import java.util.List;

import protocommon.Common;

import timber.log.Timber;

public class AdminParseUtils {

    private static final String TAG = AdminParseUtils.class.getName();

    public static Integer parseInteger(List<Common.SDK.Value> list, String key, Integer defaultValue) {
        for (Common.SDK.Value value : list) {
            // The first case-insensitive name match decides the result, even when its text fails
            // to parse.
            if (key.equalsIgnoreCase(value.getName())) {
                try {
                    return Integer.parseInt(value.getValue());
                } catch (Exception e) {
                    Timber.tag(TAG).w(e, "parse %s %s err", key, value.getValue());
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }
}
