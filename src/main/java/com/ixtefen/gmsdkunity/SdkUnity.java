package com.ixtefen.gmsdkunity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.gmsdkunity.utils.UnityMessage;
import com.ixtefen.sdk.android.Callback;
import com.ixtefen.sdk.android.MSDK;
import com.ixtefen.sdk.android.MSDKConfigs;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.exts.ContextExtsKt;
import com.ixtefen.sdk.android.login.LoginLocationManager;
import com.ixtefen.sdk.android.login.model.RecommendedServerInfo;
import com.ixtefen.sdk.android.model.MSDKError;
import com.ixtefen.sdk.android.privacy.PrivacyPolicyManager;
import com.ixtefen.sdk.android.utils.LocaleUtils;
import com.ixtefen.sdk.android.utils.MetaDataProvider;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SdkUnity {

    private static final String TAG = "[GMSdkUnity]";

    private static boolean shouldWriteLog = false;

    private static boolean shouldWriteLogError = false;

    /**
     * Cache of the last usable Unity activity, used when {@link UnityPlayer#currentActivity}
     * is not usable.
     */
    private static volatile Activity gameActivity = null;

    /**
     * Initialize Unity SDK
     * @param isDebug - Show log message
     */
    public static void init(boolean isDebug) {
        // Both log flags follow the debug switch here; setLog can later change them independently.
        SdkUnity.shouldWriteLog = isDebug;
        SdkUnity.shouldWriteLogError = isDebug;

        final Activity currentActivity = UnityPlayer.currentActivity;
        if (!isActivityUsable(currentActivity)) {
            // Clear the cache on failure so a previously stored activity is not reused; later
            // calls to getGameActivity can still recover once Unity has a usable activity.
            gameActivity = null;
            logError("init failed: UnityPlayer.currentActivity is unavailable");
            return;
        }

        gameActivity = currentActivity;
        log("init used activity: " + currentActivity.getClass().getSimpleName());
    }

    /**
     * Send message to Unity
     * @param type - message type
     * @param message - payload object
     */
    public static void sendToGame(MsgType type, Object message) {
        UnityMessage.getInstance().sendToUnity(type.name(), message);
    }

    /**
     * Display a toast message.
     *
     * @param message The message to display.
     */
    public static void showToast(String message) {
        Activity activity = getGameActivity();
        if (activity == null) {
            return;
        }

        // Toasts must be created and shown on the UI thread, and the calls from Unity may arrive
        // on another thread.
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Get application's package name.
     *
     * @return The package name.
     */
    public static String getPackageName() {
        Activity activity = getGameActivity();
        if (activity != null) {
            return activity.getPackageName();
        }
        // An empty string, not null, is returned when no usable activity exists.
        return "";
    }

    /**
     * Get one currently usable Unity activity.
     *
     * @return {@code null} when neither the current nor the cached activity is usable
     *         (missing, finishing or destroyed).
     */
    public static Activity getGameActivity() {
        // Prefer the live Unity activity and refresh the cache with it, so a usable current
        // activity always wins over an older cached one.
        final Activity currentActivity = UnityPlayer.currentActivity;
        if (isActivityUsable(currentActivity)) {
            gameActivity = currentActivity;
            return currentActivity;
        }

        // Read the volatile cache once so the usability check and the returned value refer to the
        // same activity even if another thread replaces it.
        final Activity lastUsableActivity = gameActivity;
        if (isActivityUsable(lastUsableActivity)) {
            return lastUsableActivity;
        }

        // Reached when both activities are null, finishing or destroyed; every caller here must
        // handle null.
        return null;
    }

    /**
     * Run one UI operation on the current Unity activity.
     *
     * <p>The operation is skipped when no usable activity is available.
     *
     * @param operation UI operation to run on the activity's UI thread.
     * @return true when the operation was accepted, false when no usable activity is available.
     */
    public static boolean runOnUiThread(Runnable operation) {
        Activity activity = getGameActivity();
        if (activity == null) {
            logError("UI operation skipped: Unity activity is unavailable");
            return false;
        }

        // Activity.runOnUiThread runs the operation immediately when already on the UI thread and
        // posts it otherwise, so true means accepted, not necessarily finished.
        activity.runOnUiThread(operation);
        return true;
    }

    private static boolean isActivityUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Turn on MSDK's local debug logging.
     *
     * <p>This logging is produced by the native SDK and is separate from the
     * GM SDK for Unity bridge logging controlled by {@code SdkUnity#setLog(boolean, boolean)}.
     */
    public static void enableNativeDebugLog() {
        log("enableNativeDebugLog() called");
        MSDK.setConfigs(MSDK.getConfigs().newBuilder()
                .setDebugEnable(true)
                .build());
    }

    /**
     * Indicates whether the MSDK local debug logging is enabled.
     *
     * <p>This logging is produced by the native SDK and is separate from the
     * GM SDK for Unity bridge logging controlled by {@code SdkUnity#setLog(boolean, boolean)}.
     */
    public static boolean isDebugEnabled() {
        // Guards the case where no configs have been set yet; returns false rather than failing.
        if (MSDK.getConfigs() == null) {
            return false;
        }
        return MSDK.getConfigs().getEnableDebug();
    }

    public static void setEnvironment(int environment) {
        // Any value other than 1 or 2, including 0 and negatives, selects PRODUCTION.
        MSDK.Environment set = MSDK.Environment.PRODUCTION;
        switch (environment) {
            case 1:
                set = MSDK.Environment.TEST;
                break;
            case 2:
                set = MSDK.Environment.DEV;
                break;
        }
        // Each config setter starts from the current configs, so settings made by earlier calls
        // are carried into the rebuilt configs.
        MSDKConfigs.Builder builder = MSDK.getConfigs().newBuilder();
        builder.setEnvironment(set);
        MSDK.setConfigs(builder.build());
    }

    public static void setApplicationKey(String applicationKey) {
        MSDKConfigs.Builder builder = MSDK.getConfigs().newBuilder();
        builder.setAppKey(applicationKey);
        MSDK.setConfigs(builder.build());
    }

    public static String getApplicationId() {
        return MetaDataProvider.INSTANCE.getAppId();
    }

    public static int getEnvironment() {
        // Returns the enum ordinal, which matches the codes accepted by setEnvironment only while
        // the enum declares PRODUCTION, TEST and DEV in that order.
        return MSDK.getConfigs().getEnvironment().ordinal();
    }

    /**
     * Override the SDK host address
     * @param host host address
     */
    public static void overrideHost(String host) {
        MSDKConfigs.Builder builder = MSDK.getConfigs().newBuilder();
        builder.overrideHost(host);
        MSDK.setConfigs(builder.build());
    }

    /**
     * Override the OAuth host
     * @param host host address
     */
    public static void overrideOAuthHost(String host) {
        MSDKConfigs.Builder builder = MSDK.getConfigs().newBuilder();
        builder.overrideOAuthHost(host);
        MSDK.setConfigs(builder.build());
    }

    public static void setStorageNamePrefix(String storageNamePrefix) {
        MSDKConfigs.Builder builder = MSDK.getConfigs().newBuilder();
        // A null or empty prefix leaves the existing prefix in place, but the configs are still
        // rebuilt and set.
        if (!TextUtils.isEmpty(storageNamePrefix)) {
            builder.setStorageNamePrefix(storageNamePrefix);
        }
        MSDK.setConfigs(builder.build());
    }

    public static void setCloudBackupEnable(boolean enable) {
        MSDKConfigs.GuestLoginConfigs guestConfig = MSDK.getConfigs().getGuestLoginConfigs();
        guestConfig.setCloudBackupEnable(enable);
        // The edited guest config is passed back through a new builder, so the change is applied
        // regardless of whether the getter returned a shared object.
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().setGuestLoginConfigs(guestConfig).build());
    }

    public static void setLocalBackupEnable(boolean enable) {
        MSDKConfigs.GuestLoginConfigs guestConfig = MSDK.getConfigs().getGuestLoginConfigs();
        guestConfig.setLocalBackupEnable(enable);
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().setGuestLoginConfigs(guestConfig).build());
    }

    public static void setCustomExternalFileName(String customExternalFileName) {
        MSDKConfigs.GuestLoginConfigs guestConfig = MSDK.getConfigs().getGuestLoginConfigs();
        guestConfig.setCustomExternalFileName(customExternalFileName);
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().setGuestLoginConfigs(guestConfig).build());
    }

    public static void setFacebookGraphApiVersion(String version) {
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().setFacebookGraphApiVersion(version).build());
    }

    public static void setPermissionRationaleDialogEnable(boolean enable) {
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().setPermissionRationaleDialogEnable(enable).build());
    }

    /**
     * Enable or disable masking of sensitive values in the SDK's logs.
     */
    public static void setHideSensitiveLog(boolean enable) {
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().setHideSensitiveLog(enable).build());
    }

    /**
     * to set the inspection token timing
     * @param interval to set the inspection token timing
     */
    public static void setInspectTokenInterval(long interval) {
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().overrideInspectTokenInterval(interval).build());
    }

    /**
     * to set the refresh token timing
     * @param interval to set the refresh token timing
     */
    public static void setRefreshTokenInterval(long interval) {
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().overrideRefreshTokenInterval(interval).build());
    }

    public static String getNativeSDKVersion() {
        return "5.15.2";
    }

    public static String getDeviceID() {
        return String.valueOf(MSDK.getDeviceID());
    }

    public static void setLog(boolean writeLog, boolean writeLogError) {
        shouldWriteLog = writeLog;
        shouldWriteLogError = writeLogError;
    }

    public static boolean shouldLog() {
        return shouldWriteLog;
    }

    public static void log(String str) {
        if (shouldLog()) {
            Log.i(TAG, str);
        }
    }

    public static void logError(String str) {
        if (shouldWriteLogError) {
            Log.e(TAG, str);
        }
    }

    public static void logError(MSDKError error) {
        String msg;

        // A null error still produces a log line so failures are never silently dropped.
        if (null == error) {
            msg = "MSDK operation failed without error information";
        } else {
            msg = error.getLocalizedMessage();
        }

        logError(msg);
    }

    /**
     * Get platform source of game
     * @return platform location
     */
    public static int getChannelSource() {
        return MSDK.getChannelSource();
    }

    public static boolean isPlatformAppInstalled(int platform){
        return MSDK.isPlatformAppInstalled(platform);
    }

    public static void openDebugAssistant() {
        Activity a = getGameActivity();
        if (a == null) return;

        // The assistant is opened through an intent action, not an explicit class
        ContextExtsKt.startActivitySafely(a, new Intent("com.ixtefen.sdk.android.assistant.ui.AssistantActivity"));
    }

    public static void exitApp() {
        MSDK.INSTANCE.exitApp(new MSDK.OnExitAppCallback() {
            @Override
            public void showExitDialog() {
                // Unity would only need to know if the callback is invoked or not
                sendToGame(MsgType.OnShowExitDialog, new BaseResult());
            }
        });
    }

    public static String getDefaultLocale() {
        Locale locale = LocaleUtils.INSTANCE.getLocale();
        // For example "en_US"; when the locale has no country the result ends with the separator,
        // as in "en_".
        return locale.getLanguage() + '_' + locale.getCountry();
    }

    public static void setLoadingIndicatorEnabled(boolean enabled) {
        MSDKConfigs.Builder builder = MSDK.getConfigs().newBuilder();
        builder.setLoadingIndicatorEnable(enabled);
        MSDK.setConfigs(builder.build());
    }

    public static boolean getLoadingIndicatorEnabled() {
        return MSDK.getConfigs().getLoadingIndicatorEnable();
    }

    public static String getApplicationKey() {
        return MSDK.getConfigs().getAppKey();
    }

    public static int getPrivacyPolicyStatus() {
        return PrivacyPolicyManager.getStatus();
    }

    public static boolean isPrivacyPolicyAgreed() {
        return PrivacyPolicyManager.isAgreed();
    }

    public static void setPrivacyPolicyStatus(int status) {
        PrivacyPolicyManager.setStatus(status);
    }

    /**
     * Set additional User-Agent tokens for MSDK HTTP requests.
     *
     * <p>Tokens are normalized before configuration: null entries, entries that
     * become empty after trimming and entries containing control characters are
     * ignored; the remaining tokens are trimmed and kept in array order.
     *
     * @param extraUserAgentTokens extra User-Agent tokens; {@code null} is treated as empty.
     */
    public static void setExtraUserAgent(String[] extraUserAgentTokens) {
        MSDKConfigs.Builder builder = MSDK.getConfigs().newBuilder();
        // A null array is handled like an empty one, which still replaces any previously set
        // tokens with none.
        String[] input = extraUserAgentTokens == null ? new String[0] : extraUserAgentTokens;
        List<String> clean = new ArrayList<>(input.length);
        for (String token : input) {
            if (token == null) continue;
            // trim removes leading and trailing characters up to U+0020, including tabs and
            // newlines, so only control characters inside a token reach the check below.
            String value = token.trim();
            if (value.isEmpty()) continue;
            boolean hasControlCharacter = false;
            for (int i = 0; i < value.length(); i++) {
                // isISOControl covers U+0000 to U+001F and U+007F to U+009F.
                if (Character.isISOControl(value.charAt(i))) {
                    hasControlCharacter = true;
                    break;
                }
            }
            if (hasControlCharacter) continue;
            clean.add(value);
        }
        // For example {" a/1 ", null, "  ", "x\ty", "b\n"} becomes {"a/1", "b"}: null and blank
        // entries are skipped, "x\ty" is dropped for its inner tab, and "b\n" survives because
        // trim strips the newline.
        builder.setExtraUserAgent(clean.toArray(new String[0]));
        MSDK.setConfigs(builder.build());
    }

    public static void getServerRecommendation(String language, String country) {
        // The activity may be null here and is passed on unchanged; the Locale constructor throws
        // NullPointerException if language or country is null.
        LoginLocationManager.getRecommendedServer(getGameActivity(), new Locale(language, country), new Callback<RecommendedServerInfo>() {
            @Override
            public void onResult(Result<RecommendedServerInfo> result) {
                OnGetServerRecommendationResult recommendation = new OnGetServerRecommendationResult();

                if (result.isSuccess()) {
                    recommendation.data = new CompatibleRecommendedServerInfo(result.unwrap());
                } else {
                    MSDKError error = result.getErrorInfo();
                    logError(error);
                    recommendation.setMSDKError(error);
                }

                // Unity receives a result on both success and failure; on failure data stays null
                // and the error is carried instead.
                sendToGame(MsgType.GetServerRecommendationResult, recommendation);
            }
        });
    }

    public static class OnGetServerRecommendationResult extends BaseResult {
        public CompatibleRecommendedServerInfo data;
    }

    @SuppressWarnings("unused")
    public static class CompatibleRecommendedServerInfo {
        public String country;
        public String countryCode;
        public String recommendedServer;

        /**
         * Values are copied into plain public fields so the result can be sent to Unity without
         * the SDK type.
         */
        public CompatibleRecommendedServerInfo(RecommendedServerInfo info) {
            country = info.getCountry();
            countryCode = info.getCountryCode();
            recommendedServer = info.getRecommendedServer();
        }
    }
}
