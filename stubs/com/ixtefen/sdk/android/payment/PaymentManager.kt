// Stand-in for the platform SDK's PaymentManager: billing is a service that is not rebuilt here. It answers the catalogue queries from a small catalogue (catalogue.json beside this file: one channel's items, app items, rebate options, each region's events) but answers unpaid: it takes no payment and grants no item; the only way to a paid answer is a PaymentGateway subclass that a test hands in.
package com.ixtefen.sdk.android.payment

import android.app.Activity
import android.content.Context
import android.telephony.TelephonyManager
import com.google.gson.Gson
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.AccountManager
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.payment.model.AppItem
import com.ixtefen.sdk.android.payment.model.Denomination
import com.ixtefen.sdk.android.payment.model.EventInitResult
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent
import com.ixtefen.sdk.android.payment.model.LocalizeResult
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo
import com.ixtefen.sdk.android.payment.model.PaymentEligibility
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PricingEvent
import com.ixtefen.sdk.android.payment.model.PricingEventInfo
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.model.RedeemInfo
import com.ixtefen.sdk.android.payment.model.ScanResult
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import com.ixtefen.sdk.android.utils.LocaleUtils
import java.util.Locale

/** Takes the payment for a purchase. This one takes none: every payment fails as not paid. */
open class PaymentGateway {
    open fun pay(params: PurchaseRequestParams): Result<TransactionInfo> =
        Result.Failure(MSDKError(PaymentManager.ERROR_NOT_PAID, "no payment was made for ${params.itemId}"))
}

/** What is sold: the channels with their items, app items, rebate options, and each region's events. */
private class Catalogue(val channels: List<PaymentChannel>, val appItems: List<AppItem>,
                        val rebateOptions: List<RebateOptionItem>, val regions: Map<String, Region>) {
    class Region(val events: List<PricingEvent>, val items: List<Denomination>, val configs: List<LessIsMoreEvent>)
}

object PaymentManager {
    internal const val ERROR_NOT_PAID = 2001
    private const val ERROR_NOT_ELIGIBLE = 2002
    private const val ERROR_NOTHING_TO_REDEEM = 2003
    private const val ERROR_NO_COUNTRY = 2004
    private const val ERROR_NO_PAGE = 2005
    /** paymentStep: the eligibility check failed, or the payment itself was tried. */
    private const val STEP_ELIGIBILITY = 1
    private const val STEP_PAYMENT = 2

    private var testChannel = false
    private val catalogue by lazy {
        javaClass.getResourceAsStream("catalogue.json")!!.reader().use { Gson().fromJson(it, Catalogue::class.java) }
    }

    /** Where payments go; only a test puts a paying gateway here. */
    @JvmStatic
    var gateway: PaymentGateway = PaymentGateway()

    fun interface PurchaseCallback {
        fun onResult(result: Result<TransactionInfo>, extraInfo: PaymentExtraInfo)
    }

    interface EventCallback {
        fun onInitResult(result: Result<EventInitResult>)
        fun onResult(result: Result<TransactionInfo>, extraInfo: PaymentExtraInfo)
    }

    @JvmStatic
    fun setTestChannel(enable: Boolean) {
        testChannel = enable
    }

    @JvmStatic
    fun isTestChannelEnabled() = testChannel

    /** The SIM's country, else the app locale's. */
    @JvmStatic
    fun getPaymentCountryCode(activity: Activity?, callback: Callback<String>) {
        MSDK.post {
            val telephony = MSDK.application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            val code = telephony?.simCountryIso.orEmpty().ifEmpty { LocaleUtils.getLocale().country }.uppercase(Locale.ROOT)
            callback.onResult(if (code.isEmpty()) Result.Failure(MSDKError(ERROR_NO_COUNTRY, "payment country unknown"))
                else Result.Success(code))
        }
    }

    @JvmStatic
    fun getChannelList(activity: Activity?, params: PaymentInfoRequestParams, callback: Callback<PaymentChannelInfo>) {
        MSDK.post {
            val channels = catalogue.channels.map { channel ->
                channel.copy(items = channel.items.named(params.itemIds) { it.itemId }.named(params.rebateIds) { it.rebateCardId }
                    .named(params.appItemIds) { it.appItemId }.localized(params))
            }
            callback.onResult(Result.Success(PaymentChannelInfo(channels, localizeResult(params))))
        }
    }

    @JvmStatic
    fun getEventsPricing(activity: Activity?, params: PaymentInfoRequestParams, callback: Callback<PricingEventInfo>) {
        MSDK.post {
            val region = catalogue.regions[params.region]
            callback.onResult(Result.Success(PricingEventInfo(region?.events.orEmpty(), region?.items.orEmpty().localized(params),
                localizeResult(params))))
        }
    }

    @JvmStatic
    fun loadEventConfigs(activity: Activity?, region: String, localize: Boolean, callback: Callback<List<LessIsMoreEvent>>) {
        MSDK.post { callback.onResult(Result.Success(catalogue.regions[region]?.configs.orEmpty())) }
    }

    @JvmStatic
    fun getAppItems(activity: Activity?, serverId: Long, roleId: Long, locale: Locale, ids: List<String>,
                    callback: Callback<List<AppItem>>) {
        MSDK.post { callback.onResult(Result.Success(catalogue.appItems.named(ids) { it.id })) }
    }

    /** Each asked-for rebate card, none of them owned. */
    @JvmStatic
    fun getRebateOptions(activity: Activity?, serverId: Long, roleId: Long, locale: Locale, ids: List<String>,
                         callback: Callback<List<RebateOptionItem>>) {
        MSDK.post {
            callback.onResult(Result.Success(catalogue.rebateOptions.named(ids) { it.id }.map {
                it.copy(user = RebateOptionItem.User(false, false, false, 0))
            }))
        }
    }

    @JvmStatic
    fun redeem(activity: Activity?, redeemCode: Long, serverId: Long, roleId: Long, callback: Callback<RedeemInfo>) {
        MSDK.post { callback.onResult(Result.Failure(MSDKError(ERROR_NOTHING_TO_REDEEM, "rebate card $redeemCode is not owned"))) }
    }

    @JvmStatic
    fun redeemAll(activity: Activity?, serverId: Long, roleId: Long, callback: Callback<RedeemInfo>) {
        MSDK.post { callback.onResult(Result.Failure(MSDKError(ERROR_NOTHING_TO_REDEEM, "no rebate card is owned"))) }
    }

    @JvmStatic
    fun purchase(activity: Activity?, params: PurchaseRequestParams, callback: PurchaseCallback) {
        MSDK.post {
            val eligibility = eligibility()
            if (!eligibility.eligible) {
                callback.onResult(notEligible(eligibility), PaymentExtraInfo(eligibility, STEP_ELIGIBILITY))
            } else {
                callback.onResult(gateway.pay(params), PaymentExtraInfo(eligibility, STEP_PAYMENT))
            }
        }
    }

    /** The embedded store page is a web service not rebuilt here: nothing is bought through it. */
    @JvmStatic
    fun showPurchasePage(activity: Activity?, pageUrl: String?, params: PaymentInfoRequestParams, callback: PurchaseCallback) {
        MSDK.post {
            val eligibility = eligibility()
            when {
                pageUrl.isNullOrEmpty() -> callback.onResult(Result.Failure(MSDKError(ERROR_NO_PAGE, "no purchase page")),
                    PaymentExtraInfo(null, 0))
                !eligibility.eligible -> callback.onResult(notEligible(eligibility), PaymentExtraInfo(eligibility, STEP_ELIGIBILITY))
                else -> callback.onResult(Result.Failure(MSDKError(ERROR_NOT_PAID, "no payment was made on $pageUrl")),
                    PaymentExtraInfo(eligibility, STEP_PAYMENT))
            }
        }
    }

    @JvmStatic
    fun payEventInit(activity: Activity?, params: PurchaseRequestParams, callback: EventCallback) {
        MSDK.post {
            val eligibility = eligibility()
            if (!eligibility.eligible) {
                callback.onInitResult(notEligible(eligibility))
            } else {
                callback.onInitResult(Result.Success(EventInitResult(params.itemId, params.orderParam)))
                callback.onResult(gateway.pay(params), PaymentExtraInfo(eligibility, STEP_PAYMENT))
            }
        }
    }

    @JvmStatic
    fun scanPurchaseInventory(activity: Activity?, serverId: Long, roleId: Long, callback: Callback<ScanResult>) {
        MSDK.post { callback.onResult(Result.Success(ScanResult(emptyList(), emptyList()))) }
    }

    private fun eligibility() =
        if (AccountManager.isLoggedIn()) PaymentEligibility(true, null) else PaymentEligibility(false, "not logged in")

    private fun <T> notEligible(eligibility: PaymentEligibility): Result<T> =
        Result.Failure(MSDKError(ERROR_NOT_ELIGIBLE, "not eligible to pay: ${eligibility.reason}"))

    private fun localizeResult(params: PaymentInfoRequestParams) =
        if (params.localizeProductPrice) LocalizeResult.LOCALIZED else LocalizeResult.NOT_REQUESTED

    private fun List<Denomination>.localized(params: PaymentInfoRequestParams) =
        map { it.copy(localized = params.localizeProductPrice) }

    /** The entries whose id the request names; all of them when it names none. */
    private fun <T> List<T>.named(ids: List<String>?, id: (T) -> Any) =
        if (ids.isNullOrEmpty()) this else filter { id(it).toString() in ids }
}
