/*
 * Routes dummy-channel payment calls from an Activity to suspending helpers. Most overrides launch
 * a coroutine in the activity's lifecycleScope, each with its own dispatcher, and hand the
 * callback to a helper. scanPurchaseInventory answers at once instead. transactionMap holds
 * records by transaction key until finishTransaction takes them out.
 */
package com.ixtefen.sdk.android.payment.dummy

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.PaymentError
import com.ixtefen.sdk.android.payment.PaymentManager
import com.ixtefen.sdk.android.payment.TransactionRecord
import com.ixtefen.sdk.android.payment.api.GopPaymentRepository
import com.ixtefen.sdk.android.payment.model.InternalPurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.model.ScanResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

class DummyPaymentMediator : UnsupportedPaymentMediator() {
    /**
     * finishTransaction removes a record as it returns it. So each key yields its record at most
     * once, and an unknown or repeated key gives null.
     */
    val transactionMap = mutableMapOf<String, TransactionRecord.Record>()

    override fun showEmbeddedWindow(activity: Activity, title: String,
                                    params: PaymentInfoRequestParams,
                                    callback: PaymentManager.PurchaseCallback) {
        activity.lifecycleScope.launch { showEmbeddedWindowCoroutine(callback, this@DummyPaymentMediator, activity, params, title) }
    }

    override fun payEventInit(activity: Activity, params: PurchaseRequestParams, callback: PaymentManager.EventCallback) {
        // Dispatchers.Main.immediate lets the coroutine start without a redispatch when the caller
        // is already on the main thread. purchase and getChannelList use plain Dispatchers.Main
        // instead.
        activity.lifecycleScope.launch(context = Dispatchers.Main.immediate) { payEventInitCoroutine(callback, params, this@DummyPaymentMediator, activity) }
    }

    override fun finishTransaction(transactionKey: String): TransactionRecord.Record? {
        return transactionMap.remove(transactionKey)
    }

    // Asks the server whether this purchase is allowed; passes the token on when it is.
    private suspend fun purchaseCheckEligibility(
        params: PurchaseRequestParams,
        activity: Activity,
        token: AuthToken
    ): Result<AuthToken> {
        val uid = AccountManagerInternal.getGuestUIDIfLogin()
        val repository = GopPaymentRepository()
        val internalParams = InternalPurchaseRequestParams.forDummyChannel(params)
        // The fourth argument is passed as an empty string. The item id and top-up limit come
        // straight from the caller's params.
        val result = repository.requestPurchaseEligibilityAsync(
            token,
            uid,
            internalParams,
            "",
            params.itemId,
            params.topupLimit
        )
        // For example, a Success whose response has eligible = true yields Success(token).
        // eligible = false yields a PAYMENT_NOT_ELIGIBLE failure naming the region and the
        // server's reason. A repository Failure passes through unchanged.
        return when (result) {
            is Result.Success -> {
                val response = result.data
                if (response.eligible) {
                    Result.Success(token)
                } else {
                    val error = PaymentError.PAYMENT_NOT_ELIGIBLE.withCauseMessage(
                        "Payment not allowed in region: ${params.region}, currency: , reason: ${response.reason}"
                    )
                    Result.Failure(error)
                }
            }
            is Result.Failure -> result
        }
    }

    override fun purchase(activity: Activity, params: PurchaseRequestParams, callback: PaymentManager.PurchaseCallback) {
        // Launched on Dispatchers.Main, so purchaseCoroutine starts on the main thread.
        activity.lifecycleScope.launch(context = Dispatchers.Main) {
            purchaseCoroutine(callback, params, activity)
        }
    }

    override fun scanPurchaseInventory(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        callback: Callback<ScanResult>
    ) {
        // Answers synchronously on the calling thread with two empty lists. No coroutine is
        // started, and the activity, server id and role id are ignored.
        callback.onResult(Result.Success(ScanResult(emptyList(), emptyList())))
    }

    override fun getRebateOptions(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        rebateIds: List<String>,
        callback: Callback<List<RebateOptionItem>>
    ) {
        // This one starts on MSDKDispatchers.IO rather than a main dispatcher.
        activity.lifecycleScope.launch(context = MSDKDispatchers.IO) {
            getRebateOptionsCoroutine(serverId, roleId, locale, rebateIds, callback)
        }
    }

    override fun getChannelList(activity: Activity, params: PaymentInfoRequestParams, callback: Callback<PaymentChannelInfo>) {
        activity.lifecycleScope.launch(context = Dispatchers.Main) {
            getChannelListCoroutine(callback, params)
        }
    }
}
