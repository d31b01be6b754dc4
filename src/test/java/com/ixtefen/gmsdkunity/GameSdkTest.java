/*
 * Exercises SdkUnity's static entry points and JPushFeature the way Unity calls them, with a
 * Robolectric activity set as UnityPlayer.currentActivity and SdkUnity.init(false) run before each
 * test. Calls that answer asynchronously send JSON to GMSDKHandler, which reply waits for and
 * parses. The test that changes global SDK configuration restores it before it finishes.
 */
package com.ixtefen.gmsdkunity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtefen.gmsdkunity.features.JPushFeature;
import com.ixtefen.sdk.android.MSDK;
import com.ixtefen.sdk.android.MSDKConfigs;
import com.ixtefen.sdk.android.assistant.ui.AssistantActivity;
import com.unity3d.player.UnityPlayer;
import com.velvitix.crgame.testing.UnityMessages;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SdkUnity's own jobs (identity, settings, server, exit) and JPushFeature, as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class GameSdkTest {
    @Rule
    public final UnityMessages unity = new UnityMessages();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        SdkUnity.init(false);
    }

    private JsonObject reply(String type) {
        // The message key is GMSDKHandler followed by the reply type; the wait is capped at 5
        // seconds, and the text must be a JSON object.
        return JsonParser.parseString(unity.await("GMSDKHandler." + type, 5000)).getAsJsonObject();
    }

    @Test
    public void identityAndExit() {
        assertEquals("com.velvitix.crgame", SdkUnity.getPackageName());
        assertEquals("100001", SdkUnity.getApplicationId());
        assertEquals("en_US", SdkUnity.getDefaultLocale());
        // Platform 3 counts as installed only once the package named below is added through the
        // shadow package manager.
        assertFalse(SdkUnity.isPlatformAppInstalled(3));
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        assertTrue(SdkUnity.isPlatformAppInstalled(3));

        SdkUnity.exitApp();
        assertEquals(0, reply("OnShowExitDialog").get("resultCode").getAsInt());
    }

    @Test
    public void debugAssistantOpensOnlyFromTheGameActivity() {
        SdkUnity.openDebugAssistant();
        // From the game activity the call starts AssistantActivity, found as the next intent the
        // shadow activity started.
        assertEquals(AssistantActivity.class.getName(), shadowOf(activity).getNextStartedActivity()
                .resolveActivity(activity.getPackageManager()).getClassName());
        UnityPlayer.currentActivity = null;
        // With no current activity the call must simply return, as the test passes only if nothing
        // is thrown.
        SdkUnity.openDebugAssistant();
    }

    @Test
    public void extraUserAgentIsCleanedAndUnknownEnvironmentIsProduction() {
        // The expected result shows entries trimmed, null and blank ones dropped and the one with
        // an inner tab dropped, while "b\n" loses its trailing newline.
        SdkUnity.setExtraUserAgent(new String[]{" a/1 ", null, "  ", "x\ty", "b\n"});
        assertArrayEquals(new String[]{"a/1", "b"}, MSDK.getConfigs().getExtraUserAgent().toArray());
        SdkUnity.setEnvironment(2);
        SdkUnity.setEnvironment(7);
        // 7 is not a known environment, so the result is 0 even after 2 was set.
        assertEquals(0, SdkUnity.getEnvironment());
        // Default configs are put back so the extra user agent does not carry into other tests.
        MSDK.setConfigs(new MSDKConfigs.Builder().build());
    }

    @Test
    public void serverRecommendationAnswersOrFails() {
        SdkUnity.getServerRecommendation("en", "SG");
        JsonObject ok = reply("GetServerRecommendationResult");
        assertEquals(0, ok.get("resultCode").getAsInt());
        // The reply echoes the requested country code under data.
        assertEquals("SG", ok.getAsJsonObject("data").get("countryCode").getAsString());

        SdkUnity.getServerRecommendation("en", "");
        JsonObject failed = reply("GetServerRecommendationResult");
        // An empty country code fails with a nonzero resultCode and no data field.
        assertNotEquals(0, failed.get("resultCode").getAsInt());
        assertFalse(failed.has("data"));
    }

    @Test
    public void pushStateAndRegistration() {
        String id = JPushFeature.getRegistrationId();
        assertTrue(id != null && !id.isEmpty());
        // The registration id is non-empty and is the same on a second call.
        assertEquals(id, JPushFeature.getRegistrationId());
        JPushFeature.stopPush();
        assertTrue(JPushFeature.isPushStopped());
        JPushFeature.resumePush();
        assertFalse(JPushFeature.isPushStopped());
        JPushFeature.requestRequiredPermission();
        // requestRequiredPermission asks the current activity for POST_NOTIFICATIONS alone.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
