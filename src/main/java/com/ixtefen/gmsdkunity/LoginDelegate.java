/*
 * Connects the game's login requests to the SDK's AccountManager and returns results to the game
 * as LoginResult-style objects through SdkUnity.sendToGame. It creates and holds the single
 * AccountManager, which BindDelegate also uses. The manager can only be created once a game
 * Activity exists. login passes this instance as the SDK's OnLoginListener, so the outcome of
 * either login overload arrives in onSessionStatusChanged and goes out as OnLogin. Other
 * operations such as logout, restoreLogin, findBackGuest and getAvailableLoginPlatforms answer on
 * their own message types through SDK callbacks. The guest getters and getLoginRecord return their
 * values directly instead.
 */
package com.ixtefen.gmsdkunity;

import android.text.TextUtils;

import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.login.AccountManager;
import com.ixtefen.sdk.android.login.listener.OnLoginListener;
import com.ixtefen.sdk.android.login.model.GuestAccount;
import com.ixtefen.sdk.android.login.model.LoginParams;
import com.ixtefen.sdk.android.login.model.LoginSessionStatus;
import com.ixtefen.sdk.android.login.model.LoginToken;
import com.ixtefen.sdk.android.model.MSDKError;
import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.List;

public class LoginDelegate implements OnLoginListener {

    /**
     * One Gson instance reused by parseLoginParams; Gson instances can be shared across threads.
     */
    private static Gson gson = new Gson();
    /**
     * Written only inside getAccountManager, and only while it is null. Once created, the manager
     * is never replaced. volatile makes the double-checked creation publish a fully built object
     * to other threads.
     */
    private static volatile AccountManager accountManager;

    /**
     * Double-checked lazy creation: an unsynchronized fast path once the manager exists, and a
     * lock so that racing first callers build only one manager.
     */
    public static AccountManager getAccountManager() {
        if (accountManager == null) {
            // Returns null without caching anything, so a later call tries again once a game
            // Activity is available.
            if (SdkUnity.getGameActivity() == null) {
                return null;
            }
            synchronized (LoginDelegate.class) {
                if (accountManager == null) {
                    accountManager = new AccountManager(SdkUnity.getGameActivity());
                }
            }
        }
        return accountManager;
    }

    /**
     * Same wording as BindDelegate's plugin errors, so the game sees one message format for a
     * missing manager.
     */
    private static String managerUnavailableMessage(String method) {
        return method + " failed: GMSDK is not initialized or the game Activity is unavailable";
    }

    /**
     * The reply is a LoginResult even when no login was attempted, so the game's login handlers
     * can parse it with the same shape.
     */
    private static void sendLoginPluginError(MsgType msgType, String method) {
        LoginResult result = new LoginResult();
        result.setPluginError(managerUnavailableMessage(method));
        SdkUnity.logError(result.message);
        SdkUnity.sendToGame(msgType, result);
    }

    /**
     * Synchronous: the JSON goes straight back to the caller, not through sendToGame. With no
     * stored record, it is a LoginResult with default token fields.
     */
    public String getLoginRecord() {
        LoginToken loginToken = AccountManager.getLastLoginRecord();

        LoginResult result = new LoginResult();
        if(loginToken != null) {
            result.setData(loginToken);
        }

        String json = new Gson().toJson(result);
        SdkUnity.log("getLoginRecord completed");
        return json;
    }

    /**
     * The outcome arrives later in onSessionStatusChanged, because this instance is the listener.
     */
    public void login(int platform) {
        AccountManager manager = getAccountManager();
        if (manager == null) {
            sendLoginPluginError(MsgType.OnLogin, "login");
            return;
        }
        manager.login(platform, this);
    }

    /**
     * Invalid or empty JSON is answered right away with a plugin error on OnLogin. Otherwise the
     * parsed params go to the SDK, and the outcome arrives in onSessionStatusChanged.
     */
    public void login(String jsonStr) {
        SdkUnity.log("login(LoginParams) called");
        LoginParams params = parseLoginParams(jsonStr);

        if (params == null) {
            LoginResult result = new LoginResult();
            result.setPluginError("login failed: login params JSON is empty or invalid");
            SdkUnity.sendToGame(MsgType.OnLogin, result);
        } else {
            AccountManager manager = getAccountManager();
            if (manager == null) {
                sendLoginPluginError(MsgType.OnLogin, "login");
                return;
            }
            manager.login(params, this);
        }
    }

    /**
     * Turns game JSON into SDK LoginParams. It returns null only for empty input, JSON Gson
     * rejects, or JSON that parses to null. In every other case it returns at least a bare
     * LoginParams for the platform.
     */
    public static LoginParams parseLoginParams(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            SdkUnity.logError("loginParams JSON is empty");
            return null;
        }

        CompatibleLoginParams compatibleLoginParams;
        try {
            compatibleLoginParams = gson.fromJson(jsonStr, CompatibleLoginParams.class);
        } catch (RuntimeException e) {
            SdkUnity.logError("loginParams JSON is invalid: " + e.getMessage());
            return null;
        }

        // Gson can give null without throwing, for example for the text "null", so this check is
        // still needed after the try.
        if (compatibleLoginParams == null) {
            SdkUnity.logError("loginParams is null");
            return null;
        }

        LoginParams params = null;

        // Platforms with a feature module build their own params via reflection
        String clsName = "";
        // Only these platform values select a feature class. Any other value leaves clsName empty
        // and goes straight to the fallback.
        switch (compatibleLoginParams.platform) {
            case 1:
                clsName = "com.ixtefen.gmsdkunity.features.GarenaLogin";
                break;

            case 3:
                clsName = "com.ixtefen.gmsdkunity.features.FacebookLogin";
                break;

            case 5:
                clsName = "com.ixtefen.gmsdkunity.features.VKLogin";
                break;

            case 10:
                clsName = "com.ixtefen.gmsdkunity.features.AppleLogin";
                break;

            case 13:
                clsName = "com.ixtefen.gmsdkunity.features.EmailLogin";
                break;

            case 31:
                clsName = "com.ixtefen.gmsdkunity.features.TapTapLogin";
                break;
        }

        // The class must have a public static getLoginParams(CompatibleLoginParams) that returns
        // LoginParams. Invoking with a null receiver works only for a static method. Any failure,
        // including a missing class, is logged and leaves params null.
        if(!TextUtils.isEmpty(clsName)) {
            try {
                Class<?> clz = Class.forName(clsName);
                Method method = clz.getMethod("getLoginParams", CompatibleLoginParams.class);
                params = (LoginParams)method.invoke(null, compatibleLoginParams);
            } catch (ClassNotFoundException e) {
                SdkUnity.logError("LoginDelegate.login(): Class.forName not found");
            } catch (Exception e) {
                SdkUnity.logError("LoginDelegate.login(): invoke getLoginParams error");
            }
        }

        // Fallback keeps only the platform and drops page title, scopes and permissions. For
        // example, platform 3 without its feature class becomes new LoginParams(3).
        if(params == null) {
            params = new LoginParams(compatibleLoginParams.platform);

        }

        return params;
    }

    /**
     * Nothing is sent to the game; a missing manager is only logged.
     */
    public void logoutDirectly() {
        SdkUnity.log("logoutDirectly() called");
        AccountManager manager = getAccountManager();
        if (manager != null) {
            manager.logoutDirectly();
        } else {
            SdkUnity.logError(managerUnavailableMessage("logoutDirectly"));
        }
    }

    /**
     * The SDK's boolean outcome becomes a result code on OnLogout. No error detail is available,
     * so a failure is reported with the plugin error code.
     */
    public void logout() {
        AccountManager manager = getAccountManager();
        if (manager == null) {
            BaseResult result = new BaseResult();
            result.setPluginError(managerUnavailableMessage("logout"));
            SdkUnity.sendToGame(MsgType.OnLogout, result);
            return;
        }
        manager.logout(success -> {
            BaseResult result = new BaseResult();
            if (success) {
                result.resultCode = BaseResult.RESULT_SUCCESS;
            } else {
                result.resultCode = BaseResult.PLUGIN_ERROR_CODE;
            }

            SdkUnity.sendToGame(MsgType.OnLogout, result);
        });
    }

    /**
     * The thread name is logged because the caller's thread is not fixed here.
     */
    public void restoreLogin() {
        SdkUnity.log("restoreLogin() called in thread : " + Thread.currentThread().getName());

        AccountManager manager = getAccountManager();
        if (manager == null) {
            sendLoginPluginError(MsgType.OnRestoreLogin, "restoreLogin");
            return;
        }
        // On success the message holds the callback's value. The token fields come from a separate
        // read of the last login record.
        manager.restoreLogin(result -> {
            LoginResult loginResult = new LoginResult();
            if (result.isSuccess()) {
                loginResult.message = result.unwrap();
                LoginToken loginToken = AccountManager.getLastLoginRecord();
                if (loginToken != null) {
                    loginResult.setData(loginToken);
                } else {
                    // Overwrites the message from unwrap, so the game can tell that the record was
                    // missing.
                    loginResult.message = "restoreLogin success but get login record failed";
                }
            } else {
                loginResult.setMSDKError(result.getErrorInfo());
            }

            SdkUnity.sendToGame(MsgType.OnRestoreLogin, loginResult);
        });
    }

    /**
     * Receives the results of both login overloads and sends at most one OnLogin reply per event.
     */
    @Override
    public void onSessionStatusChanged(LoginSessionStatus sessionStatus, MSDKError msdkError) {
        SdkUnity.log("Session status: " + sessionStatus);

        // These states are skipped without a reply; the game only hears about the remaining
        // states.
        if (sessionStatus == LoginSessionStatus.CREATED ||
                sessionStatus == LoginSessionStatus.OPENING ||
                sessionStatus == LoginSessionStatus.CLOSED
        ) {
            return;
        }

        LoginResult result = new LoginResult();

        // Precedence: an SDK error wins; then a logged-in check that attaches the stored token;
        // otherwise a plugin error code.
        if (msdkError != null) {
            SdkUnity.logError("login error:" + msdkError.getMessage());
            result.setMSDKError(msdkError);
        } else if (AccountManager.isLoggedIn()) {
            SdkUnity.log("Login Success. Game can send the token to game server");
            LoginToken loginToken = AccountManager.getLastLoginRecord();
            if (loginToken != null) {
                result.setData(loginToken);
            } else {
                result.message = "login success but get login record failed";
            }
        } else {
            // A reported state that is not ignored, with no error and no logged-in session, still
            // produces a reply instead of silence.
            result.resultCode = BaseResult.PLUGIN_ERROR_CODE;
            result.message = "LoginSessionStatus is " + sessionStatus + ", but AccountManager.isLoggedIn()= false ";
        }
        SdkUnity.sendToGame(MsgType.OnLogin, result);
    }

    public void deleteGuest() {
        AccountManager manager = getAccountManager();
        if (manager != null) {
            manager.deleteGuest();
        } else {
            SdkUnity.logError(managerUnavailableMessage("deleteGuest"));
        }
    }

    /**
     * The guest getters return false or null when the manager is unavailable, with no message
     * sent, so callers cannot tell that case from having no guest account.
     */
    public boolean hasGuestAccount() {
        AccountManager manager = getAccountManager();
        return manager != null && manager.hasGuestAccount();
    }

    public String getGuestUID() {
        AccountManager manager = getAccountManager();
        return manager == null ? null : manager.getGuestUID();
    }

    public String getGuestPassword() {
        AccountManager manager = getAccountManager();
        return manager == null ? null : manager.getGuestPassword();
    }

    /**
     * Payload for OnFindBackGuestResult; uid and password stay null on failure.
     */
    public static class OnFindBackGuestResult extends BaseResult {
        public String uid;
        public String password;
    }

    /**
     * A success whose guest account is null is still sent with the success code, but with null uid
     * and password.
     */
    public void findBackGuest() {
        AccountManager manager = getAccountManager();
        if (manager == null) {
            OnFindBackGuestResult result = new OnFindBackGuestResult();
            result.setPluginError(managerUnavailableMessage("findBackGuest"));
            SdkUnity.sendToGame(MsgType.OnFindBackGuestResult, result);
            return;
        }
        manager.findBackGuest(result -> {
            OnFindBackGuestResult compatibleResult = new OnFindBackGuestResult();
            if (result.isSuccess()) {
                compatibleResult.resultCode = BaseResult.RESULT_SUCCESS;
                GuestAccount guestAccount = result.unwrap();
                if (guestAccount != null) {
                    compatibleResult.uid = guestAccount.getUid();
                    compatibleResult.password = guestAccount.getPassword();
                }
            } else {
                compatibleResult.setMSDKError(result.getErrorInfo());
            }

            SdkUnity.sendToGame(MsgType.OnFindBackGuestResult, compatibleResult);
        });
    }

    public static class GetAvailableLoginPlatformsResult extends BaseResult {
        public List<Integer> platforms;
    }

    /**
     * On success platforms is the SDK's list, stored as received. On failure only the error fields
     * are set.
     */
    public void getAvailableLoginPlatforms() {
        AccountManager manager = getAccountManager();
        if (manager == null) {
            GetAvailableLoginPlatformsResult result = new GetAvailableLoginPlatformsResult();
            result.setPluginError(managerUnavailableMessage("getAvailableLoginPlatforms"));
            SdkUnity.sendToGame(MsgType.OnGetAvailableLoginPlatforms, result);
            return;
        }
        manager.getAvailableLoginPlatforms(result -> {
            GetAvailableLoginPlatformsResult compatibleResult = new GetAvailableLoginPlatformsResult();

            if (result.isSuccess()) {
                compatibleResult.platforms = result.unwrap();
            } else {
                compatibleResult.setMSDKError(result.getErrorInfo());
            }

            SdkUnity.sendToGame(MsgType.OnGetAvailableLoginPlatforms, compatibleResult);
        });
    }

    /**
     * Common payload for OnLogin and OnRestoreLogin, and also the JSON shape returned by
     * getLoginRecord.
     */
    public static class LoginResult extends BaseResult {
        public int originalPlatform;
        public String openId;
        public String accessToken;
        public int loginPlatform;
        public int primaryPlatform;
        public long expiryTimeInSeconds;

        /**
         * Ignores a null token, leaving the default field values. Callers that need to mark a
         * missing token set message themselves.
         */
        public void setData(LoginToken loginToken) {
            if (loginToken != null) {
                this.originalPlatform = loginToken.getOriginalPlatform();
                this.openId = loginToken.getOpenId();
                this.accessToken = loginToken.getAccessToken();
                this.loginPlatform = loginToken.getLoginPlatform();
                this.primaryPlatform = loginToken.getPrimaryPlatform();
                this.expiryTimeInSeconds = loginToken.getExpiryTimeInSeconds();
            }
        }
    }

    /**
     * Gson target for the game's login JSON. Feature classes read it through getLoginParams, and
     * any missing field keeps its Java default.
     */
    public static class CompatibleLoginParams {
        public int platform;
        public String pageTitle;
        public boolean isOneClick;
        public boolean shouldShowConnect;
        public List<Integer> scopes;

        public List<Integer> facebookPermissions;
        public List<Integer> vkPermissions;

        public List<Integer> androidFacebookPermissions;
        public List<Integer> androidVkPermissions;

        /**
         * Prefers the unprefixed field and falls back to the android-prefixed one. For example,
         * JSON with only androidFacebookPermissions [1,2] returns [1,2], and with neither field it
         * returns null.
         */
        public List<Integer> getFacebookPermissions() {
            return facebookPermissions == null ? androidFacebookPermissions : facebookPermissions;
        }

        public List<Integer> getVkPermissions() {
            return vkPermissions == null ? androidVkPermissions : vkPermissions;
        }
    }

}
