// Stand-in for the platform SDK's callback type (Callback).
package com.ixtefen.sdk.android

fun interface Callback<T> {
    fun onResult(result: Result<T>)
}
