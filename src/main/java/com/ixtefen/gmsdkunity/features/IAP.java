/*
 * Connects a Unity game to the payment SDK's PaymentManager. Each public method takes plain
 * arguments from the game, turns them into request parameters (mostly through a builder) and calls
 * an asynchronous PaymentManager API with the game Activity from SdkUnity. The callback copies the
 * outcome into a result object and sends it back with SdkUnity.sendToGame under a fixed MsgType.
 * On success the data fields are filled from result.unwrap(); on failure the SDK error info goes
 * to setMSDKError. Some methods check their input first and answer at once with resultCode -2. The
 * nested Compatible* and *Result classes flatten SDK models into public fields for the game.
 */
package com.ixtefen.gmsdkunity.features;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ixtefen.gmsdkunity.MsgType;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.payment.PaymentManager;
import com.ixtefen.sdk.android.payment.model.AppItem;
import com.ixtefen.sdk.android.payment.model.ConsumptionFailure;
import com.ixtefen.sdk.android.payment.model.Denomination;
import com.ixtefen.sdk.android.payment.model.EventInitResult;
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent;
import com.ixtefen.sdk.android.payment.model.PaymentChannel;
import com.ixtefen.sdk.android.payment.model.PaymentEligibility;
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo;
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams;
import com.ixtefen.sdk.android.payment.model.PricingEvent;
import com.ixtefen.sdk.android.payment.model.PricingEventInfo;
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams;
import com.ixtefen.sdk.android.payment.model.PurchasedItemInfo;
import com.ixtefen.sdk.android.payment.model.RebateOptionItem;
import com.ixtefen.sdk.android.payment.model.RedeemInfo;
import com.ixtefen.sdk.android.payment.model.ScanResult;
import com.ixtefen.sdk.android.payment.model.TransactionInfo;
import com.ixtefen.sdk.android.utils.LocaleUtils;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class IAP {

  // region Option Configurations

  public static void setTestChannel(boolean flag) {
    PaymentManager.setTestChannel(flag);
  }

  public static boolean isTestChannelEnabled() {
    return PaymentManager.isTestChannelEnabled();
  }

  /**
   * Reaches GoogleApiAvailability and ConnectionResult only by reflection, so this class has no
   * compile-time reference to them. Any failure along the way (class or method absent, access or
   * invocation error) is caught and reported as false.
   */
  public static boolean isGooglePlayServicesAvailable() {
    final Activity gameActivity = SdkUnity.getGameActivity();
    // Without an Activity there is no Context to check against, so the answer is false before any
    // reflection is tried.
    if (gameActivity == null) {
      return false;
    }
    try {
      Class<?> googleApiAvailabilityClass = Class.forName("com.google.android.gms.common.GoogleApiAvailability");
      Method getInstance = googleApiAvailabilityClass.getMethod("getInstance");
      // getInstance is static, so it is invoked with a null receiver.
      Object api = getInstance.invoke(null);
      Method isGooglePlayServicesAvailable = googleApiAvailabilityClass.getMethod("isGooglePlayServicesAvailable", Context.class);
      // The boxed Integer from the reflective call is unboxed by the cast. It is then compared
      // with the SUCCESS constant read at runtime, not with a hard-coded number.
      int result = (int) isGooglePlayServicesAvailable.invoke(api, SdkUnity.getGameActivity());
      Class<?> connectionResultClass = Class.forName("com.google.android.gms.common.ConnectionResult");
      Field success = connectionResultClass.getField("SUCCESS");
      int successCode = success.getInt(null);
      return result == successCode;
    } catch (Exception ignore) {
    }
    // Reached only when the reflective lookup threw.
    return false;
  }
  // endregion

  // region Payment Country Code
  public static void GetPaymentCountryCode() {
    // The SDK call needs an Activity. Without one, the game still gets an OnGetPaymentCountryCode
    // message, carrying a plugin error that is also logged.
    if (SdkUnity.getGameActivity() == null) {
      GetPaymentCountryCodeResult result = new GetPaymentCountryCodeResult();
      result.setPluginError("GetPaymentCountryCode failed: game Activity is unavailable");
      SdkUnity.logError(result.message);
      SdkUnity.sendToGame(MsgType.OnGetPaymentCountryCode, result);
      return;
    }

    PaymentManager.getPaymentCountryCode(SdkUnity.getGameActivity(), paymentCountryCodeResult -> {
      GetPaymentCountryCodeResult result = new GetPaymentCountryCodeResult();
      if (paymentCountryCodeResult.isSuccess()) {
        // On success data holds the country code string returned by the SDK.
        result.data = paymentCountryCodeResult.unwrap();
      } else {
        result.setMSDKError(paymentCountryCodeResult.getErrorInfo());
      }
      SdkUnity.sendToGame(MsgType.OnGetPaymentCountryCode, result);
    });
  }
  // endregion

  // region Categorized Item
  public void LoadPaymentOptions(int serverId, int roleId, int rebateId,
      boolean localizeProductPrice, String locale, String[] itemIds, String[] rebateIds,
      String[] appItemIds) {
    SdkUnity.log("LoadPaymentOptions() called");
    // Optional filters are set only when present, so the builder keeps its own defaults for
    // anything omitted.
    PaymentInfoRequestParams.Builder builder = new PaymentInfoRequestParams.Builder();
    builder.setServerId(serverId);
    builder.setRoleId(roleId);
    if (!TextUtils.isEmpty(locale)) {
      // The locale is accepted only as exactly two parts joined by "_". For example "en_US"
      // becomes Locale("en", "US"). "en" (one part) or "en_US_POSIX" (three parts) leaves no
      // locale set on the builder.
      String[] split = locale.split("_");
      if (split.length == 2) {
        Locale localeObj = new Locale(split[0], split[1]);
        builder.setLocale(localeObj);
      }
    }
    builder.setRebateId(rebateId);
    // Null and empty arrays are treated alike: no item list is passed to the builder at all.
    if (itemIds != null && itemIds.length > 0) {
      builder.setItemIds(Arrays.asList(itemIds));
    }

    if (rebateIds != null && rebateIds.length > 0) {
      builder.setRebateIds(Arrays.asList(rebateIds));
    }

    if (appItemIds != null && appItemIds.length > 0) {
      builder.setAppItemIds(Arrays.asList(appItemIds));
    }

    builder.setLocalizeProductPrice(localizeProductPrice);
    PaymentManager.getChannelList(SdkUnity.getGameActivity(), builder.build(), result -> {
      logResult("Channel List Result ", result);
      GetPurchaseItemsResult data = new GetPurchaseItemsResult();
      if (result.isSuccess()) {
        // Only the first channel is reported to the game; any further channels in the response are
        // dropped.
        List<PaymentChannel> channelList = result.unwrap().getChannels();
        if (!channelList.isEmpty()) {
          PaymentChannel channel = channelList.get(0);
          data.data = CompatibleIAPItem.convertList(channel.getItems());
          data.channelId = channel.getChannelId();
          data.channelDescription = channel.getDescription();
          data.channelFlag = channel.getFlag();
          data.channelIconUrl = channel.getIconUrl();
          data.channelName = channel.getName();
        } else {
          // An empty channel list still counts as success. The game gets this message with data
          // left null and no channel fields.
          data.message = "No channels";
        }
        // The localize result is sent as the enum ordinal. The number the game receives depends on
        // the declaration order of that SDK enum, and it is computed even when there were no
        // channels.
        int localizeResult = result.unwrap().getLocalizeResult().ordinal();
        data.localizeResult = localizeResult;
      } else {
        data.setMSDKError(result.getErrorInfo());
      }
      SdkUnity.sendToGame(MsgType.OnPaymentOptionsLoaded, data);
    });
  }
  // endregion

  // region Rebate
  public void GetRebateOptions(int serverId, int roleId, String locale, String[] rebateIds) {
    SdkUnity.log("GetRebateOptions() called");

    final GetRebateOptionsResult errorResult = new GetRebateOptionsResult();
    // Input errors found here in the plugin use resultCode -2, the same code the other argument
    // checks in this class use.
    if (rebateIds == null || rebateIds.length == 0) {
      errorResult.resultCode = -2;
      errorResult.message = "rebateIds cannot be empty";
      SdkUnity.sendToGame(MsgType.OnGetRebateOptions, errorResult);
      return;
    }
    // Copies the array into a resizable ArrayList instead of passing the fixed-size Arrays.asList
    // view.
    final List<String> ids = new ArrayList<>(Arrays.asList(rebateIds));

    // Starts from the LocaleUtils locale, which is kept when the string is empty or does not split
    // into exactly two parts. LoadPaymentOptions differs here: it leaves the locale unset in that
    // case.
    Locale localeObj = LocaleUtils.INSTANCE.getLocale();

    if (!TextUtils.isEmpty(locale)) {
      String[] split = locale.split("_");
      if (split.length == 2) {
        localeObj = new Locale(split[0], split[1]);
      }
    }

    PaymentManager.getRebateOptions(SdkUnity.getGameActivity(), serverId, roleId, localeObj,
        ids, (result) -> {
          logResult("Rebate Options Result", result);
          GetRebateOptionsResult rebateResult = new GetRebateOptionsResult();
          if (result.isSuccess()) {
            // convertList returns null when the SDK list is null, so data can be null on success.
            rebateResult.data = CompatibleRebateOptionItem.convertList(result.unwrap());
          } else {
            rebateResult.setMSDKError(result.getErrorInfo());
          }
          SdkUnity.sendToGame(MsgType.OnGetRebateOptions, rebateResult);
        });

  }

  // endregion

  // region Redeem
  public void Redeem(int serverId, int roleId, long redeemCode) {
    // PaymentManager.redeem takes the redeem code before the server and role ids, an order that
    // differs from this method's own parameters.
    PaymentManager.redeem(SdkUnity.getGameActivity(), redeemCode, serverId, roleId, result -> {
      logResult("Redeem", result);
      RedeemResult data = new RedeemResult();
      if (result.isSuccess()) {
        RedeemInfo info = result.unwrap();
        data.redeemList = info.getRedeemList();
        data.totalRedeemed = info.getTotalRedeemed();
        // errorMessage is copied from RedeemInfo on the success path too, so a successful result
        // may still carry a message per redeem.
        data.errorMessage = info.getErrorMessage();
      } else {
        data.setMSDKError(result.getErrorInfo());
      }
      SdkUnity.sendToGame(MsgType.OnRedeemResultObtained, data);
    });
  }

  /**
   * Same mapping as Redeem, but over all redeemable entries and reported under OnRedeemAll.
   */
  public void RedeemAll(int serverId, int roleId) {
    PaymentManager.redeemAll(SdkUnity.getGameActivity(), serverId, roleId, result -> {
      logResult("Redeem All Result", result);
      RedeemResult data = new RedeemResult();
      if (result.isSuccess()) {
        RedeemInfo info = result.unwrap();
        data.redeemList = info.getRedeemList();
        data.totalRedeemed = info.getTotalRedeemed();
        data.errorMessage = info.getErrorMessage();
      } else {
        data.setMSDKError(result.getErrorInfo());
      }
      SdkUnity.sendToGame(MsgType.OnRedeemAll, data);
    });
  }
  // endregion

  // region Purchase
  public void purchase(int serverId, int roleId, String itemId, String region, int topupLimit, String gameData) {
    SdkUnity.log("purchase() called");

    // A missing itemId is reported on OnPaymentProcessed, the same message type the purchase
    // callback uses, so the game handles both outcomes in one place.
    if (TextUtils.isEmpty(itemId)) {
      sendIAPError(MsgType.OnPaymentProcessed, "Empty param : ItemId");
      return;
    }
    PurchaseRequestParams.Builder builder = new PurchaseRequestParams.Builder(itemId);
    builder.setRoleId(roleId);
    builder.setServerId(serverId);
    if (!TextUtils.isEmpty(region)) {
      builder.setRegion(region);
    }
    // A topupLimit of 0 or less means no limit is sent; region and gameData are likewise sent only
    // when non-empty.
    if(topupLimit > 0) {
      builder.setTopupLimit(topupLimit);
    }
    if(!TextUtils.isEmpty(gameData)){
      builder.setGameData(gameData);
    }
    PurchaseRequestParams param = builder.build();
    PaymentManager.purchase(SdkUnity.getGameActivity(), param, (result, info) -> {
      ProcessPaymentResult data = new ProcessPaymentResult();
      if (result.isSuccess()) {
        data.transactionInfo = result.unwrap();
      } else {
        data.setMSDKError(result.getErrorInfo());
      }
      // Eligibility and step come from the extra info whether or not the purchase succeeded, so a
      // failed purchase still tells the game how far it got. Eligibility is set only when
      // non-null; paymentStep is always copied.
      PaymentEligibility eligibility = info.getPaymentEligibility();
      if (eligibility != null) {
        data.paymentEligibility = eligibility;
      }
      data.paymentStep = info.getPaymentStep();
      SdkUnity.sendToGame(MsgType.OnPaymentProcessed, data);
    });
  }

  /**
   * Gson target for the JSON sent by ShowPurchasePage. JSON keys must match these field names
   * exactly, including itemsIds. Keys absent from the JSON leave the Java defaults (0, false,
   * null).
   */
  public static class UnityPurchaseParams {
    public int serverId;
    public int roleId;
    public int rebateFlag;
    public boolean localizeProductPrice;
    public String locale;
    public List<String> itemsIds;
    public List<String> rebateIds;
    public List<String> appItemIds;
    public String region;
    public int topupLimit;
    public boolean isOfferPersonalized;

    /**
     * Unlike LoadPaymentOptions, the three id lists, region and isOfferPersonalized are always
     * passed, even when null or empty. locale and topupLimit follow the same rules as elsewhere:
     * two "_" parts and a value above zero.
     */
    public PaymentInfoRequestParams castToPaymentInfoRequestParams() {
      PaymentInfoRequestParams.Builder builder = new PaymentInfoRequestParams.Builder();
      builder.setServerId(this.serverId);
      builder.setRoleId(this.roleId);
      // rebateFlag is what feeds the builder's rebate id.
      builder.setRebateId(this.rebateFlag);
      builder.setLocalizeProductPrice(this.localizeProductPrice);
      builder.setItemIds(this.itemsIds);
      builder.setAppItemIds(this.appItemIds);
      builder.setRebateIds(this.rebateIds);
      builder.setRegion(region);
      builder.setOfferPersonalized(isOfferPersonalized);
      if (!TextUtils.isEmpty(this.locale)) {
        String[] split = this.locale.split("_");
        if (split.length == 2) {
          Locale localeObj = new Locale(split[0], split[1]);
          builder.setLocale(localeObj);
        }
      }
      if (this.topupLimit > 0) {
        builder.setTopupLimit(topupLimit);
      }
      return builder.build();
    }
  }

  // Purchase with Embedded window
  public void ShowPurchasePage(String pageUrl, String purchaseParams) {
    Gson gson = new Gson();
    // The whole parameter set arrives as one JSON string rather than as separate arguments.
    UnityPurchaseParams params = gson.fromJson(purchaseParams, UnityPurchaseParams.class);
    PaymentInfoRequestParams param = params.castToPaymentInfoRequestParams();

    // Results share OnPaymentProcessed with purchase. No extra info is copied here, so
    // paymentEligibility stays null and paymentStep stays 0.
    PaymentManager.showPurchasePage(SdkUnity.getGameActivity(), pageUrl, param,
        (result, uriWrapper) -> {
          logResult("Embedded Window Result", result);
          ProcessPaymentResult data = new ProcessPaymentResult();
          if (result.isSuccess()) {
            data.transactionInfo = result.unwrap();
          } else {
            data.setMSDKError(result.getErrorInfo());
          }
          SdkUnity.sendToGame(MsgType.OnPaymentProcessed, data);
        });
  }
  // endregion

  // region Purchase Inventory
  public void ScanPurchaseInventory(int serverId, int roleId) {
    // Without an Activity, a -2 result is sent at once instead of calling the SDK.
    if (SdkUnity.getGameActivity() == null) {
      SdkUnity.log("ScanPurchaseInventory: Activity is null");
      ScanInAppPurchaseInventoryResult e = new ScanInAppPurchaseInventoryResult();
      e.resultCode = -2;
      e.message = "Activity is null";
      SdkUnity.sendToGame(MsgType.OnScanInAppPurchaseInventoryResult, e);
      return;
    }

    PaymentManager.scanPurchaseInventory(SdkUnity.getGameActivity(),
        serverId, roleId, (result) -> {
          ScanInAppPurchaseInventoryResult data = new ScanInAppPurchaseInventoryResult();
          if (result.isSuccess()) {
            ScanResult value = result.unwrap();
            // A success that carries no ScanResult becomes a plugin error. The game therefore
            // never sees a success message with null scan data.
            if (value != null) {
              data.data = new CompatibleScanResult(value);
            } else {
              data.setPluginError("ScanPurchaseInventory succeeded without result data");
            }
          } else {
            data.setMSDKError(result.getErrorInfo());
          }
          SdkUnity.sendToGame(MsgType.OnScanInAppPurchaseInventoryResult, data);
        });
  }
  // endregion

  // region less is more event
  public void LoadEventConfigs(String region, boolean localizeProductPrice) {
    // The region is required. The early error is a plain BaseResult, so that message has no data
    // field at all.
    if (TextUtils.isEmpty(region)) {
      BaseResult error = new BaseResult();
      error.resultCode = -2;
      error.message = "region cannot be empty";
      SdkUnity.sendToGame(MsgType.OnLoadEventConfigsResult, error);
      return;
    }

    PaymentManager.loadEventConfigs(SdkUnity.getGameActivity(), region, localizeProductPrice,
        (result) -> {
          logResult("Event Configs Result", result);
          LoadEventConfigsResult data = new LoadEventConfigsResult();
          if (result.isSuccess()) {
            // The event list is passed through as SDK objects without conversion.
            data.data = result.unwrap();
          } else {
            data.setMSDKError(result.getErrorInfo());
          }
          SdkUnity.sendToGame(MsgType.OnLoadEventConfigsResult, data);
        });
  }

  public void LoadEventPaymentOptions(int serverId, int roleId, String locale, String region,
      boolean localizeProductPrice) {
    if (TextUtils.isEmpty(region)) {
      BaseResult error = new BaseResult();
      error.resultCode = -2;
      error.message = "region cannot be empty";
      SdkUnity.sendToGame(MsgType.OnEventPaymentOptionsLoaded, error);
      return;
    }

    // Unlike LoadPaymentOptions, no item, rebate or app-item filters are set. The region is always
    // set, since it was checked as non-empty above.
    PaymentInfoRequestParams.Builder builder = new PaymentInfoRequestParams.Builder();
    builder.setServerId(serverId);
    builder.setRoleId(roleId);
    builder.setLocalizeProductPrice(localizeProductPrice);
    if (!TextUtils.isEmpty(locale)) {
      String[] split = locale.split("_");
      if (split.length == 2) {
        Locale localeObj = new Locale(split[0], split[1]);
        builder.setLocale(localeObj);
      }
    }
    builder.setRegion(region);
    PaymentInfoRequestParams params = builder.build();
    PaymentManager.getEventsPricing(SdkUnity.getGameActivity(), params, (result) -> {
          logResult("Event Pricing Result", result);
          GetEventsPricingResult data = new GetEventsPricingResult();
          if (result.isSuccess()) {
            PricingEventInfo info = result.unwrap();
            data.events = info.getEvents();
            data.items = CompatibleIAPItem.convertList(info.getDenomination());
            // As in LoadPaymentOptions, the localize result is sent as the enum ordinal.
            data.localizeResult = info.getLocalizeResult().ordinal();
          } else {
            data.setMSDKError(result.getErrorInfo());
          }
          SdkUnity.sendToGame(MsgType.OnEventPaymentOptionsLoaded, data);
        }
    );
  }

  public void ProcessEventPayment(int serverId, int roleId, String region, String itemId,
      String orderParam, int topupLimit, String gameData) {
    SdkUnity.log("ProcessEventPayment() called");

    if (TextUtils.isEmpty(itemId)) {
      sendIAPError(MsgType.OnEventPaymentProcessed, "Empty param : ItemId");
      return;
    }

    // The order parameter goes into the builder's two-argument constructor next to the item id;
    // the other optional fields follow the purchase rules.
    PurchaseRequestParams.Builder builder = new PurchaseRequestParams.Builder(itemId, orderParam);
    if(!TextUtils.isEmpty(region)) {
      builder.setRegion(region);
    }
    builder.setServerId(serverId);
    builder.setRoleId(roleId);
    if(topupLimit > 0) {
      builder.setTopupLimit(topupLimit);
    }
    if(!TextUtils.isEmpty(gameData)) {
      builder.setGameData(gameData);
    }
    PurchaseRequestParams requestParams = builder.build();
    // The event payment reports in two stages. onInitResult only logs a successful init, but
    // reports a failed init to the game as an OnEventPaymentProcessed error. onResult reports the
    // final transaction under the same message type.
    PaymentManager.payEventInit(SdkUnity.getGameActivity(), requestParams,
        new PaymentManager.EventCallback() {
          @Override
          public void onInitResult(Result<EventInitResult> result) {
            if (result.isSuccess()) {
              SdkUnity.log("onEventInit result: success");
            } else {
              ProcessPaymentResult data = new ProcessPaymentResult();
              data.setMSDKError(result.getErrorInfo());
              SdkUnity.sendToGame(MsgType.OnEventPaymentProcessed, data);
            }
          }

          @Override
          public void onResult(Result<TransactionInfo> result, PaymentExtraInfo info) {
            // Unlike purchase, the PaymentExtraInfo is not copied, so paymentEligibility stays
            // null and paymentStep stays 0.
            ProcessPaymentResult data = new ProcessPaymentResult();
            if (result.isSuccess()) {
              data.transactionInfo = result.unwrap();
            } else {
              data.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnEventPaymentProcessed, data);
          }
        });
  }
  // endregion

  // region App Item
  public void GetAppItems(int serverId, int roleId, String locale, String[] appItemIds) {
    // Null or empty input gives an empty list, and that list is always passed to the SDK;
    // LoadPaymentOptions omits the list instead.
    List<String> ids = new ArrayList<>();
    if (appItemIds != null && appItemIds.length > 0) {
      ids.addAll(Arrays.asList(appItemIds));
    }

    // Same locale fallback as GetRebateOptions: the LocaleUtils locale unless the string splits
    // into exactly two parts.
    Locale localeObj = LocaleUtils.INSTANCE.getLocale();

    if (!TextUtils.isEmpty(locale)) {
      String[] split = locale.split("_");
      if (split.length == 2) {
        localeObj = new Locale(split[0], split[1]);
      }
    }
    PaymentManager.getAppItems(SdkUnity.getGameActivity(), serverId, roleId, localeObj, ids,
        result -> {
          GetAppItemsResult data = new GetAppItemsResult();
          if (result.isSuccess()) {
            data.data = CompatibleAppItem.convertList(result.unwrap());
          } else {
            data.setMSDKError(result.getErrorInfo());
          }
          SdkUnity.sendToGame(MsgType.OnGetAppItems, data);
        });
  }
  // endregion

  private void sendIAPError(MsgType msgType, String message) {
    // Shared by the itemId checks. It sends a plain BaseResult with code -2 and the given text
    // under the caller's message type.
    BaseResult error = new BaseResult();
    error.resultCode = -2;
    error.message = message;
    SdkUnity.sendToGame(msgType, error);
  }

  private <T> void logResult(String method, Result<T> result) {
    // Logs only the outcome under the given label; error details reach the game through
    // setMSDKError, not through this log.
    if (result.isSuccess()) {
      SdkUnity.log(method + ": success");
    } else {
      SdkUnity.log(method + ": failed");
    }
  }

  // region compatible data classes

  public static class GetRebateOptionsResult extends BaseResult {

    /**
     * Null when the SDK returned a null list on success.
     */
    public List<CompatibleRebateOptionItem> data;
  }

  /**
   * The fully qualified BaseResult is the same class imported above.
   */
  public static class RedeemResult extends com.ixtefen.gmsdkunity.model.BaseResult {

    public List<RedeemInfo.RedeemResult> redeemList;
    public int totalRedeemed;
    public String errorMessage;
  }

  /**
   * Flattens a RebateOptionItem's nested Info and User parts into one flat record for the game.
   */
  public static class CompatibleRebateOptionItem {

    public long rebateId;
    public String name;
    public String description;
    public int rebateDays;
    public int rebateAmount;
    public boolean owned;
    public boolean validToPurchase;
    public boolean validToRedeem;
    public int remainingDays;

    /**
     * Starts with non-null defaults. convertList then overwrites every field from the SDK item.
     */
    public CompatibleRebateOptionItem() {
      this.rebateId = 0L;
      this.name = "";
      this.description = "";
      this.rebateDays = 0;
      this.rebateAmount = 0;
      this.owned = false;
      this.validToPurchase = false;
      this.validToRedeem = false;
      this.remainingDays = 0;
    }

    /**
     * Null in, null out. Each item's getInfo() and getUser() are read without a null check, so
     * each SDK item is expected to have both parts.
     */
    public static List<CompatibleRebateOptionItem> convertList(List<RebateOptionItem> data) {
      if (data == null) {
        return null;
      }
      List<CompatibleRebateOptionItem> response = new ArrayList<>();
      for (RebateOptionItem rawItem : data) {
        CompatibleRebateOptionItem item = new CompatibleRebateOptionItem();
        item.rebateId = rawItem.getId();
        final RebateOptionItem.Info info = rawItem.getInfo();
        item.name = info.getName();
        item.description = info.getDesc();
        item.rebateDays = info.getRebateDays();
        item.rebateAmount = info.getRebateAmount();
        final RebateOptionItem.User user = rawItem.getUser();
        item.owned = user.getOwned();
        item.validToPurchase = user.getValidToPurchase();
        item.validToRedeem = user.getValidToRedeem();
        item.remainingDays = user.getRemainingDays();
        response.add(item);
      }
      return response;
    }
  }

  /**
   * Describes the first payment channel only, together with its converted items.
   */
  public static class GetPurchaseItemsResult extends BaseResult {

    public List<CompatibleIAPItem> data;
    public String channelId;
    public String channelName;
    public String channelDescription;
    public int channelFlag;
    public String channelIconUrl;
    public int localizeResult;
  }

  /**
   * Copies a Denomination field by field and turns its nested subscription into a
   * CompatibleSubscription.
   */
  public static class CompatibleIAPItem {

    public String name;
    public String itemId;
    public int appPoints;
    public String iconUrl;
    public String price;
    public boolean isPromo;
    public int promoPoints;
    public int oneTimePromoPoints;
    public long rebateCardId;
    public long appItemId;
    public String pointName;
    public String priceCode;
    public String eventId;
    public long microPrice;
    public boolean localized;
    public CompatibleSubscription subscription;
    public boolean isSubscription;

    public CompatibleIAPItem(Denomination rawItem) {
      this.name = rawItem.getName();
      this.itemId = rawItem.getItemId();
      this.appPoints = rawItem.getAppPoints();
      this.iconUrl = rawItem.getIconUrl();
      this.price = rawItem.getPrice();
      this.isPromo = rawItem.isPromo();
      this.promoPoints = rawItem.getPromoPoints();
      this.oneTimePromoPoints = rawItem.getOneTimePromoPoints();
      this.rebateCardId = rawItem.getRebateCardId();
      this.appItemId = rawItem.getAppItemId();
      this.pointName = rawItem.getPointName();
      this.priceCode = rawItem.getPriceCode();
      this.eventId = rawItem.getEventId();
      this.microPrice = rawItem.getMicroPrice();
      this.localized = rawItem.getLocalized();
      final Denomination.Subscription subscription = rawItem.getSubscription();
      // Items without a subscription keep subscription null; isSubscription is copied separately
      // from the SDK.
      this.subscription = subscription == null ? null : new CompatibleSubscription(subscription);
      this.isSubscription = rawItem.isSubscription();
    }

    /**
     * rawValue must be non-null: unlike CompatibleRebateOptionItem.convertList, there is no null
     * check before the loop.
     */
    public static List<CompatibleIAPItem> convertList(List<Denomination> rawValue) {
      List<CompatibleIAPItem> result = new ArrayList<>();
      for (Denomination rawItem : rawValue) {
        result.add(new CompatibleIAPItem(rawItem));
      }
      return result;
    }
  }

  /**
   * Takes name, desc and icon from each AppItem's info part and the id from the item itself.
   */
  static class CompatibleAppItem {

    public long id;
    public String name;
    public String desc;
    public String icon;

    /**
     * Each getInfo() result is read three times without a null check, so every AppItem is expected
     * to have one.
     */
    public static List<CompatibleAppItem> convertList(List<AppItem> rawData) {
      final List<CompatibleAppItem> result = new ArrayList<>();
      for (AppItem rawItem : rawData) {
        final CompatibleAppItem item = new CompatibleAppItem();
        item.id = rawItem.getId();
        item.name = rawItem.getInfo().getName();
        item.desc = rawItem.getInfo().getDesc();
        item.icon = rawItem.getInfo().getIcon();
        result.add(item);
      }
      return result;
    }
  }

  public static class GetPaymentCountryCodeResult extends BaseResult {

    /**
     * The payment country code string on success.
     */
    public String data;
  }

  /**
   * Shared by purchase, ShowPurchasePage and ProcessEventPayment. Only purchase fills
   * paymentEligibility and paymentStep.
   */
  public static class ProcessPaymentResult extends BaseResult {

    public TransactionInfo transactionInfo;
    public PaymentEligibility paymentEligibility;
    public int paymentStep;
  }

  /**
   * Successful purchases are passed through unchanged. Failures are flattened so each one carries
   * a plain error code and message.
   */
  public static class CompatibleScanResult {

    public List<PurchasedItemInfo> succeedPurchases;
    public List<CompatibleConsumptionFailure> failedPurchases;

    public CompatibleScanResult(ScanResult result) {
      succeedPurchases = result.getSucceedPurchases();
      failedPurchases = new ArrayList<>();
      // getFailedPurchases() is iterated directly, so the SDK result is expected to return a list,
      // possibly empty, never null.
      for (ConsumptionFailure consumptionFailure : result.getFailedPurchases()) {
        failedPurchases.add(new CompatibleConsumptionFailure(consumptionFailure));
      }
    }
  }

  public static class CompatibleConsumptionFailure {

    public String productId;
    public int errorCode;
    public String errorMessage;

    /**
     * The code and localized message are read from the failure's error object; the product id is
     * copied as is.
     */
    public CompatibleConsumptionFailure(ConsumptionFailure result) {
      this.productId = result.getProductId();
      this.errorCode = result.getError().getCode();
      this.errorMessage = result.getError().getLocalizedMessage();
    }
  }

  public static class GetAppItemsResult extends BaseResult {

    List<CompatibleAppItem> data;
  }

  /**
   * Mirrors Denomination.Subscription with primitives, so the game gets numbers instead of SDK
   * enum objects.
   */
  public static class CompatibleSubscription {

    public int period;
    public int status;
    public long lastPaymentTime;
    public String introPrice;
    public double introCurrencyAmount;
    public int introCycle;
    public long onHoldSince;
    public long gracePeriodExpiryTime;

    public CompatibleSubscription(Denomination.Subscription rawValue) {
      this.period = rawValue.getPeriod();
      // A missing status becomes -1; otherwise the status enum's own getValue() number is sent,
      // not its ordinal.
      this.status = rawValue.getStatus() == null ? -1 : rawValue.getStatus().getValue();
      this.lastPaymentTime = rawValue.getLastPaymentTime();
      this.introPrice = rawValue.getIntroPrice();
      this.introCurrencyAmount = rawValue.getIntroCurrencyAmount();
      this.introCycle = rawValue.getIntroCycle();
      this.onHoldSince = rawValue.getOnHoldSince();
      this.gracePeriodExpiryTime = rawValue.getGracePeriodExpiryTime();
    }
  }

  public static class LoadEventConfigsResult extends BaseResult {

    /**
     * SDK event configs passed through as-is.
     */
    public List<LessIsMoreEvent> data;
  }

  /**
   * Event list plus the converted items from the pricing response's denomination list.
   * localizeResult holds the same enum ordinal as in GetPurchaseItemsResult.
   */
  public static class GetEventsPricingResult extends BaseResult {

    public List<PricingEvent> events;
    public List<CompatibleIAPItem> items;
    public int localizeResult;
  }

  public static class ScanInAppPurchaseInventoryResult extends BaseResult {

    /**
     * Null whenever an SDK or plugin error was set instead.
     */
    public CompatibleScanResult data;
  }
  // endregion
}
