/*
 * Holds the retry count and the maximum retry count, both zero by default, plus the inherited
 * result fields.
 */
package com.ixtefen.android.vodka.model.unity

data class ReconnectResult(
    var retryCount: Int = 0,
    var maxRetryCount: Int = 0
) : BaseResult()
