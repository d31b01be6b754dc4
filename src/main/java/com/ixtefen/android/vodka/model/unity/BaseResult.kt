/*
 * Holds a numeric result code, SUCCESS (0) by default, plus a message, which every result type
 * extends.
 */
package com.ixtefen.android.vodka.model.unity

import com.ixtefen.android.vodka.model.ErrorCode
import java.util.Locale

open class BaseResult(var resultCode: Int = SUCCESS, var message: String = "") {
    fun setErrorCode(code: ErrorCode) {
        this.resultCode = code.code
        // Locale.ROOT keeps the lowercased message identical under any device locale.
        this.message = code.name.lowercase(Locale.ROOT)
    }

    companion object {
        const val SUCCESS = 0
        const val ERROR = -1
    }
}
