/*
 * Exercises the IAP Unity bridge under Robolectric. Each test calls an IAP method, then reads the
 * JSON reply that the UnityMessages rule captured for the matching GMSDKHandler callback. Before
 * every test, setUp gives UnityPlayer a live activity and initialises SdkUnity. Purchases are
 * attempted before and after a guest login through LoginDelegate. One test swaps the static
 * payment gateway for PaidGateway and restores a plain one afterwards, so the paid path does not
 * carry over into other tests.
 */
package com.ixtefen.gmsdkunity.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtefen.gmsdkunity.LoginDelegate;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.payment.PaymentGateway;
import com.ixtefen.sdk.android.payment.PaymentManager;
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams;
import com.ixtefen.sdk.android.payment.model.TransactionInfo;
import com.unity3d.player.UnityPlayer;
import com.velvitix.crgame.testing.UnityMessages;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** IAP (made with new, as Unity does) over the billing stand-in, which answers from its catalogue and unpaid. */
@RunWith(RobolectricTestRunner.class)
public class IAPTest {
    /**
     * Collects messages sent to Unity; await waits up to the given milliseconds for a message to
     * an "Object.Method" target and returns its payload string.
     */
    @Rule
    public final UnityMessages unity = new UnityMessages();
    /**
     * JUnit builds a new test class instance for each test method, so every test starts with its
     * own IAP object.
     */
    private final IAP iap = new IAP();

    /** Test-only: a gateway that takes the payment. */
    private static class PaidGateway extends PaymentGateway {
        @Override
        public Result<TransactionInfo> pay(PurchaseRequestParams params) {
            // Copies itemId, serverId and roleId from the request into the TransactionInfo, so the
            // paid test can see "item9" travel from purchase() to transactionInfo in the Unity
            // reply; "t-1" is a fixed transaction id.
            return new Result.Success<>(new TransactionInfo("t-1", params.getItemId(), params.getServerId(), params.getRoleId()));
        }
    }

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkUnity.init(false);
    }

    /**
     * Prefixes the callback name with GMSDKHandler, waits up to 5000 ms and parses the payload as
     * a JSON object, so a payload that is not an object throws here.
     */
    private JsonObject reply(String type) {
        return JsonParser.parseString(unity.await("GMSDKHandler." + type, 5000)).getAsJsonObject();
    }

    /**
     * Shortcut for the checks that only need the resultCode field of a reply.
     */
    private int code(String type) {
        return reply(type).get("resultCode").getAsInt();
    }

    /**
     * Waiting for OnLogin makes the purchase that follows run only after the login reply has
     * reached Unity.
     */
    private void loginAsGuest() {
        new LoginDelegate().login(0);
        unity.await("GMSDKHandler.OnLogin", 5000);
    }

    @Test
    public void paymentOptionsAreTheNamedItemsOfTheFirstChannel() {
        // The id list names two catalogue items plus "nope", which matches nothing and is dropped,
        // so two entries come back in the order asked: gems300 first, pass30 second.
        iap.LoadPaymentOptions(1, 2, 0, true, "en_US", new String[]{"gems300", "pass30", "nope"}, null, new String[0]);
        JsonObject options = reply("OnPaymentOptionsLoaded");
        assertEquals("store", options.get("channelId").getAsString());
        assertEquals("Game Store", options.get("channelName").getAsString());
        assertEquals(1, options.get("channelFlag").getAsInt());
        assertEquals(1, options.get("localizeResult").getAsInt());
        JsonArray items = options.getAsJsonArray("data");
        assertEquals(2, items.size());
        // The non-subscription item is localized and has promo points, but it carries no
        // subscription object; the subscription item below does, with period 30 and status -1.
        JsonObject promo = items.get(0).getAsJsonObject();
        assertEquals("300 Gems", promo.get("name").getAsString());
        assertEquals(30, promo.get("promoPoints").getAsInt());
        assertTrue(promo.get("localized").getAsBoolean());
        assertFalse(promo.has("subscription"));
        JsonObject pass = items.get(1).getAsJsonObject();
        assertEquals("$9.99", pass.get("price").getAsString());
        assertTrue(pass.get("isSubscription").getAsBoolean());
        assertEquals(30, pass.getAsJsonObject("subscription").get("period").getAsInt());
        assertEquals(-1, pass.getAsJsonObject("subscription").get("status").getAsInt());

        // With an empty id list, a null locale and the flag false, all five catalogue items come
        // back, so an empty list means no filter rather than no items.
        iap.LoadPaymentOptions(1, 2, 0, false, null, new String[0], null, null);
        assertEquals(5, reply("OnPaymentOptionsLoaded").getAsJsonArray("data").size());
    }

    @Test
    public void appItemsAreTheNamedOnes() {
        // "99" matches no app item and is dropped; ids go in as strings but come back as the
        // integer 8.
        iap.GetAppItems(1, 2, "en_US", new String[]{"8", "99"});
        JsonArray items = reply("OnGetAppItems").getAsJsonArray("data");
        assertEquals(1, items.size());
        assertEquals(8, items.get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals("Winter Skin", items.get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void eventConfigsAreTheRegions() {
        // SG has two events, US has one led by "us-fall", and DE has none, which yields an empty
        // data array rather than an error code.
        iap.LoadEventConfigs("SG", false);
        assertEquals(2, reply("OnLoadEventConfigsResult").getAsJsonArray("data").size());
        iap.LoadEventConfigs("US", false);
        assertEquals("us-fall", reply("OnLoadEventConfigsResult").getAsJsonArray("data").get(0).getAsJsonObject().get("eventId").getAsString());
        iap.LoadEventConfigs("DE", false);
        assertEquals(0, reply("OnLoadEventConfigsResult").getAsJsonArray("data").size());
    }

    @Test
    public void eventPaymentOptionsAreTheRegionsEventsAndItems() {
        // Events and items arrive in one reply, and each item repeats the eventId of its event;
        // localizeResult is 0 here even though a locale is passed.
        iap.LoadEventPaymentOptions(1, 2, "en_US", "SG", false);
        JsonObject options = reply("OnEventPaymentOptionsLoaded");
        assertEquals("sg-spring", options.getAsJsonArray("events").get(0).getAsJsonObject().get("eventId").getAsString());
        JsonObject item = options.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("sg-spring", item.get("eventId").getAsString());
        assertEquals("S$1.48", item.get("price").getAsString());
        assertEquals(0, options.get("localizeResult").getAsInt());
    }

    @Test
    public void rebateOptionsAreTheNamedCardsNoneOwned() {
        // As with app items, "99" is dropped; the one card found reports owned as false.
        iap.GetRebateOptions(1, 2, "en_US", new String[]{"12", "99"});
        JsonArray cards = reply("OnGetRebateOptions").getAsJsonArray("data");
        assertEquals(1, cards.size());
        JsonObject card = cards.get(0).getAsJsonObject();
        assertEquals(12, card.get("rebateId").getAsInt());
        assertEquals("Monthly Card", card.get("name").getAsString());
        assertEquals(30, card.get("rebateDays").getAsInt());
        assertFalse(card.get("owned").getAsBoolean());
    }

    @Test
    public void nothingIsPaidRedeemedOrBought() {
        // Under Robolectric, Play services report unavailable, yet the payment country code still
        // answers "US".
        assertFalse(IAP.isGooglePlayServicesAvailable());
        IAP.GetPaymentCountryCode();
        assertEquals("US", reply("OnGetPaymentCountryCode").get("data").getAsString());
        iap.ScanPurchaseInventory(1, 2);
        assertEquals(0, reply("OnScanInAppPurchaseInventoryResult").getAsJsonObject("data").getAsJsonArray("succeedPurchases").size());

        // Before any login the purchase gets 2002 and an eligibility object whose eligible flag is
        // false.
        iap.purchase(1, 2, "gems60", "SG", 0, null);
        JsonObject notLoggedIn = reply("OnPaymentProcessed");
        assertEquals(2002, notLoggedIn.get("resultCode").getAsInt());
        assertFalse(notLoggedIn.getAsJsonObject("paymentEligibility").get("eligible").getAsBoolean());

        loginAsGuest();
        // After guest login the same purchase gets 2001 at payment step 2 with no transactionInfo;
        // the page, event payment and redeem calls below answer 2001 or 2003.
        iap.purchase(1, 2, "gems60", "SG", 0, null);
        JsonObject unpaid = reply("OnPaymentProcessed");
        assertEquals(2001, unpaid.get("resultCode").getAsInt());
        assertEquals(2, unpaid.get("paymentStep").getAsInt());
        assertFalse(unpaid.has("transactionInfo"));
        iap.ShowPurchasePage("http://127.0.0.1:39102/store", "{\"serverId\":1,\"region\":\"SG\"}");
        assertEquals(2001, code("OnPaymentProcessed"));
        iap.ProcessEventPayment(1, 2, "SG", "sg-spring-gems", "order-1", 0, null);
        assertEquals(2001, code("OnEventPaymentProcessed"));
        iap.Redeem(1, 2, 11L);
        assertEquals(2003, code("OnRedeemResultObtained"));
        iap.RedeemAll(1, 2);
        assertEquals(2003, code("OnRedeemAll"));
        // Each reply above has been awaited, so this requires that no call sent a further message.
        assertTrue(unity.all().isEmpty());
    }

    @Test
    public void emptyArgumentsGetPluginErrors() {
        // An empty item id, a null event item, an empty region, a null region and an empty card
        // list each get -2 on the same callback a full call would use.
        iap.purchase(1, 2, "", "SG", 0, null);
        assertEquals(-2, code("OnPaymentProcessed"));
        iap.ProcessEventPayment(1, 2, "SG", null, "order-1", 0, null);
        assertEquals(-2, code("OnEventPaymentProcessed"));
        iap.LoadEventConfigs("", true);
        assertEquals(-2, code("OnLoadEventConfigsResult"));
        iap.LoadEventPaymentOptions(1, 2, "en_US", null, false);
        assertEquals(-2, code("OnEventPaymentOptionsLoaded"));
        iap.GetRebateOptions(1, 2, "en_US", new String[0]);
        assertEquals(-2, code("OnGetRebateOptions"));
    }

    @Test
    public void paidPurchaseReachesUnity() {
        // setGateway replaces a static gateway, so the finally block restores a plain
        // PaymentGateway even when an assertion fails.
        PaymentManager.setGateway(new PaidGateway());
        try {
            loginAsGuest();
            // Server 7 and role 8 go into the request; a paid result gets resultCode 0 at the same
            // payment step, 2, as the unpaid one.
            iap.purchase(7, 8, "item9", "SG", 100, "data");
            JsonObject paid = reply("OnPaymentProcessed");
            assertEquals(0, paid.get("resultCode").getAsInt());
            assertEquals("item9", paid.getAsJsonObject("transactionInfo").get("itemId").getAsString());
            assertEquals(2, paid.get("paymentStep").getAsInt());
        } finally {
            PaymentManager.setGateway(new PaymentGateway());
        }
    }
}
