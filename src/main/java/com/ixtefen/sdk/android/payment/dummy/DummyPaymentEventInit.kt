/*
 * Sends the dummy channel's event-init request. The caller's purchase params are converted with
 * InternalPurchaseRequestParams.forDummyChannel and passed, with the token, to a new
 * GopPaymentRepository.
 */
package com.ixtefen.sdk.android.payment.dummy

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.api.GopPaymentRepository
import com.ixtefen.sdk.android.payment.api.response.EventInitResponse
import com.ixtefen.sdk.android.payment.model.InternalPurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

suspend fun payEventInitRequest(token: AuthToken, params: PurchaseRequestParams): Result<EventInitResponse> {
    val repository = GopPaymentRepository()
    val internalParams = InternalPurchaseRequestParams.forDummyChannel(params)
    // The repository's Result is returned unchanged.
    return repository.payEventInitAsync(token, internalParams)
}
