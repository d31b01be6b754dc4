/*
 * Drives a LoginDelegate instance and BindDelegate's static calls through guest login, restore,
 * logout, guest recovery and account binding. Each call answers asynchronously on GMSDKHandler,
 * and reply waits up to 5 seconds for it, so every call is followed by its reply before the next
 * one. Within a test the steps depend on earlier ones: the login record, guest account and bound
 * platforms carry over from call to call.
 */
package com.ixtefen.gmsdkunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;
import com.velvitix.crgame.testing.UnityMessages;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** LoginDelegate (made with new, as Unity does) and BindDelegate over the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginBindTest {
    @Rule
    public final UnityMessages unity = new UnityMessages();
    private LoginDelegate login;

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkUnity.init(false);
        // A fresh delegate is made with new for each test, after the activity is set and
        // init(false) has run.
        login = new LoginDelegate();
    }

    private JsonObject reply(String type) {
        return JsonParser.parseString(unity.await("GMSDKHandler." + type, 5000)).getAsJsonObject();
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private JsonObject login(Object how) {
        // An Integer picks the platform overload of login, and a String picks the JSON overload.
        if (how instanceof Integer) login.login((Integer) how);
        else login.login((String) how);
        return reply("OnLogin");
    }

    @Test
    public void loginRecordRestoreAndLogout() {
        JsonObject guest = login(0);
        assertEquals(0, guest.get("resultCode").getAsInt());
        // The stored login record is the same JSON that the OnLogin reply carried.
        assertEquals(guest, json(login.getLoginRecord()));

        login.restoreLogin();
        JsonObject restored = reply("OnRestoreLogin");
        assertEquals(guest.get("openId"), restored.get("openId"));
        // Restoring keeps the openId but issues a different accessToken.
        assertNotEquals(guest.get("accessToken"), restored.get("accessToken"));

        // The JSON form with platform 3 reports 3 as originalPlatform and gives an account
        // distinct from the guest.
        JsonObject facebook = login("{\"platform\":3,\"facebookPermissions\":[0,2]}");
        assertEquals(3, facebook.get("originalPlatform").getAsInt());
        assertNotEquals(guest.get("openId"), facebook.get("openId"));
        assertEquals(31, login("{\"platform\":31,\"scopes\":[0,3]}").get("loginPlatform").getAsInt());
        // An empty login string is answered with resultCode -2.
        assertEquals(-2, login("").get("resultCode").getAsInt());

        login.logout();
        assertEquals(0, reply("OnLogout").get("resultCode").getAsInt());
        // The second logout finds no one signed in and gets -2, and restoring after logout fails.
        login.logout();
        assertEquals(-2, reply("OnLogout").get("resultCode").getAsInt());
        login.restoreLogin();
        assertNotEquals(0, reply("OnRestoreLogin").get("resultCode").getAsInt());
    }

    @Test
    public void guestAccountFoundBackAndDeleted() {
        // There is no guest account before the first guest login.
        assertFalse(login.hasGuestAccount());
        login(0);
        assertTrue(login.hasGuestAccount());
        login.findBackGuest();
        JsonObject found = reply("OnFindBackGuestResult");
        // Finding back the guest returns the same uid and password that the delegate reports
        // directly.
        assertEquals(login.getGuestUID(), found.get("uid").getAsString());
        assertEquals(login.getGuestPassword(), found.get("password").getAsString());

        login.getAvailableLoginPlatforms();
        assertTrue(reply("OnGetAvailableLoginPlatforms").getAsJsonArray("platforms").toString().contains("31"));

        login.deleteGuest();
        // After deleting, the guest is gone, so finding it back fails.
        assertFalse(login.hasGuestAccount());
        login.findBackGuest();
        assertNotEquals(0, reply("OnFindBackGuestResult").get("resultCode").getAsInt());
    }

    @Test
    public void guestBoundToPlatformThenPlatformAdded() {
        String openId = login(0).get("openId").getAsString();
        BindDelegate.getGuestBindingTokenV2(5);
        JsonObject token = reply("OnGetGuestBindingTokenResult");
        // The binding token ties the guest's openId to the requested platform 5.
        assertEquals(openId, token.get("openId").getAsString());
        assertEquals(5, token.get("loginPlatform").getAsInt());
        BindDelegate.onBindGuestSuccess();
        assertEquals(0, reply("OnBindGuestSuccess").get("resultCode").getAsInt());
        // After a bind success the login record names 5 as primaryPlatform.
        assertEquals(5, json(login.getLoginRecord()).get("primaryPlatform").getAsInt());

        BindDelegate.getGuestBindingToken(3);
        // A further guest binding token request after the bind is expected to fail.
        assertNotEquals(0, reply("OnGetGuestBindingTokenResult").get("resultCode").getAsInt());
        BindDelegate.getPlatformBindingToken(13);
        assertEquals(13, reply("OnGetPlatformBindingTokenResult").get("loginPlatform").getAsInt());
        BindDelegate.onBindPlatformCompleted();
        BindDelegate.getPlatformBindingInfo();
        // Once the platform bind completes, asking for binding info succeeds.
        assertEquals(0, reply("OnGetPlatformBindingInfoResult").get("resultCode").getAsInt());

        login.logoutDirectly();
        BindDelegate.getPlatformBindingInfo();
        // After logoutDirectly the same binding info request fails.
        assertNotEquals(0, reply("OnGetPlatformBindingInfoResult").get("resultCode").getAsInt());
    }
}
