/*
 * Runs the dummy channel's payment commit as a suspending call. commit moves the work onto
 * MSDKDispatchers.IO and returns whatever commitPaymentInternal produces.
 */
package com.ixtefen.sdk.android.payment.dummy

import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import kotlinx.coroutines.withContext

class DummyPaymentAPI {
    companion object {
        suspend fun commit(token: AuthToken, params: PurchaseRequestParams): CommitPaymentResponse {
            return withContext(MSDKDispatchers.IO) {
                commitPaymentInternal(token, params)
            }
        }
    }
}
