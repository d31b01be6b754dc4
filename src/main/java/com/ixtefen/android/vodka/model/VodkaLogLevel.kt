/*
 * Maps the integer log levels 0 to 5 to named levels and to Android log priorities, and treats any
 * unknown integer as Warning.
 */
package com.ixtefen.android.vodka.model

enum class VodkaLogLevel(val value: Int) {
    Verbose(0),
    Debug(1),
    Info(2),
    Warning(3),
    Error(4),
    Fatal(5);

    companion object {
        // Unknown values fall back to Warning
        private fun fromValue(value: Int): VodkaLogLevel {
            return entries.firstOrNull { it.value == value } ?: Warning
        }

        /**
         * For example, normalize(42) finds no match and returns 3.
         */
        fun normalize(value: Int): Int = fromValue(value).value

        /**
         * Returns values matching android.util.Log priorities, so 1 (Debug) gives 3 and an unknown
         * 9 gives 5.
         */
        fun mapVodkaLogLevelToAndroid(value: Int): Int {
            return when (fromValue(value)) {
                Fatal -> 7
                Error -> 6
                Warning -> 5
                Info -> 4
                Debug -> 3
                Verbose -> 2
            }
        }
    }
}
