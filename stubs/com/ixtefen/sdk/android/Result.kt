// Stand-in for the platform SDK's result type (Result): success with data or failure with an MSDKError.
package com.ixtefen.sdk.android

import com.ixtefen.sdk.android.model.MSDKError

sealed class Result<T> {
    class Success<T>(val data: T) : Result<T>()
    class Failure<T>(val error: MSDKError) : Result<T>()

    val isSuccess: Boolean get() = this is Success

    val errorInfo: MSDKError? get() = (this as? Failure)?.error

    fun unwrap(): T = when (this) {
        is Success -> data
        is Failure -> throw error
    }
}
