// Stand-in for the platform SDK's payment models: the request params and the answers of the billing stand-in, with only the fields IAP reads or passes on.
package com.ixtefen.sdk.android.payment.model

import com.ixtefen.sdk.android.model.MSDKError
import java.util.Locale

data class PaymentInfoRequestParams(
    val serverId: Long = 0, val roleId: Long = 0, val locale: Locale? = null, val rebateId: Long = 0,
    val itemIds: List<String>? = null, val rebateIds: List<String>? = null, val appItemIds: List<String>? = null,
    val localizeProductPrice: Boolean = false, val region: String? = null, val offerPersonalized: Boolean = false,
    val topupLimit: Int = 0,
) {
    class Builder {
        private var p = PaymentInfoRequestParams()
        fun setServerId(id: Long) = apply { p = p.copy(serverId = id) }
        fun setRoleId(id: Long) = apply { p = p.copy(roleId = id) }
        fun setLocale(locale: Locale) = apply { p = p.copy(locale = locale) }
        fun setRebateId(id: Long) = apply { p = p.copy(rebateId = id) }
        fun setItemIds(ids: List<String>?) = apply { p = p.copy(itemIds = ids) }
        fun setRebateIds(ids: List<String>?) = apply { p = p.copy(rebateIds = ids) }
        fun setAppItemIds(ids: List<String>?) = apply { p = p.copy(appItemIds = ids) }
        fun setLocalizeProductPrice(localize: Boolean) = apply { p = p.copy(localizeProductPrice = localize) }
        fun setRegion(region: String?) = apply { p = p.copy(region = region) }
        fun setOfferPersonalized(personalized: Boolean) = apply { p = p.copy(offerPersonalized = personalized) }
        fun setTopupLimit(limit: Int) = apply { p = p.copy(topupLimit = limit) }
        fun build() = p
    }
}

data class PurchaseRequestParams(
    val itemId: String, val orderParam: String? = null, val serverId: Long = 0, val roleId: Long = 0,
    val region: String? = null, val topupLimit: Int = 0, val gameData: String? = null,
) {
    class Builder(itemId: String, orderParam: String?) {
        constructor(itemId: String) : this(itemId, null)
        private var p = PurchaseRequestParams(itemId, orderParam)
        fun setServerId(id: Long) = apply { p = p.copy(serverId = id) }
        fun setRoleId(id: Long) = apply { p = p.copy(roleId = id) }
        fun setRegion(region: String?) = apply { p = p.copy(region = region) }
        fun setTopupLimit(limit: Int) = apply { p = p.copy(topupLimit = limit) }
        fun setGameData(data: String?) = apply { p = p.copy(gameData = data) }
        fun build() = p
    }
}

/** Whether prices could be shown in the player's currency. */
enum class LocalizeResult { NOT_REQUESTED, LOCALIZED, FAILED }

data class PaymentChannelInfo(val channels: List<PaymentChannel>, val localizeResult: LocalizeResult)

data class PaymentChannel(val items: List<Denomination>, val channelId: String, val description: String,
                          val flag: Int, val iconUrl: String, val name: String)

/** A sold item; the defaults let the catalogue give only what an item has. */
data class Denomination(
    val name: String = "", val itemId: String = "", val appPoints: Int = 0, val iconUrl: String = "", val price: String = "",
    val isPromo: Boolean = false, val promoPoints: Int = 0, val oneTimePromoPoints: Int = 0, val rebateCardId: Long = 0,
    val appItemId: Long = 0, val pointName: String = "", val priceCode: String = "", val eventId: String = "",
    val microPrice: Long = 0, val localized: Boolean = false, val subscription: Subscription? = null,
    val isSubscription: Boolean = false,
) {
    data class Subscription(
        val period: Int, val status: Status?, val lastPaymentTime: Long, val introPrice: String,
        val introCurrencyAmount: Double, val introCycle: Int, val onHoldSince: Long, val gracePeriodExpiryTime: Long,
    )

    enum class Status(val value: Int) { ACTIVE(0), ON_HOLD(1), IN_GRACE_PERIOD(2), CANCELLED(3), EXPIRED(4) }
}

data class PricingEventInfo(val events: List<PricingEvent>, val denomination: List<Denomination>,
                            val localizeResult: LocalizeResult)

data class PricingEvent(val eventId: String, val name: String)

data class LessIsMoreEvent(val eventId: String, val name: String)

data class RebateOptionItem(val id: Long, val info: Info, val user: User) {
    data class Info(val name: String, val desc: String, val rebateDays: Int, val rebateAmount: Int)
    data class User(val owned: Boolean, val validToPurchase: Boolean, val validToRedeem: Boolean, val remainingDays: Int)
}

data class RedeemInfo(val redeemList: List<RedeemResult>, val totalRedeemed: Int, val errorMessage: String?) {
    data class RedeemResult(val rebateId: Long, val redeemed: Int)
}

data class AppItem(val id: Long, val info: Info) {
    data class Info(val name: String, val desc: String, val icon: String)
}

class PurchasedItemInfo

data class ConsumptionFailure(val productId: String, val error: MSDKError)

data class ScanResult(val succeedPurchases: List<PurchasedItemInfo>, val failedPurchases: List<ConsumptionFailure>)

data class TransactionInfo(val transactionId: String, val itemId: String, val serverId: Long, val roleId: Long)

data class PaymentEligibility(val eligible: Boolean, val reason: String?)

data class PaymentExtraInfo(val paymentEligibility: PaymentEligibility?, val paymentStep: Int)

data class EventInitResult(val itemId: String, val orderParam: String?)
