/*
 * Forwards account-binding calls from the game to the SDK's AccountManager and sends each outcome
 * back as a typed result object through SdkUnity.sendToGame. Every entry point first gets the
 * AccountManager shared with LoginDelegate. When that manager is missing, the methods that report
 * back send a plugin error under their usual message type instead of calling the SDK. Otherwise
 * they start the SDK call and convert its callback, whether a token, bound accounts or an error,
 * into one of the public-field result classes below. The class holds no state of its own; the only
 * shared state is the manager kept by LoginDelegate.
 */
package com.ixtefen.gmsdkunity;

import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.Callback;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.bind.listener.OnBindPlatformInfoListener;
import com.ixtefen.sdk.android.bind.model.AccountInfo;
import com.ixtefen.sdk.android.bind.model.BoundedAccount;
import com.ixtefen.sdk.android.login.AccountManager;
import com.ixtefen.sdk.android.login.model.LoginSessionStatus;
import com.ixtefen.sdk.android.login.model.LoginToken;
import com.ixtefen.sdk.android.model.MSDKError;

import java.util.ArrayList;
import java.util.List;

public class BindDelegate {

    /**
     * Success payload for OnGetPlatformBindingInfoResult. boundedAccounts is built by
     * convertBoundedAccountList, so it is never null. availablePlatforms is the SDK's list, stored
     * as received.
     */
    public static class OnGetPlatformBindingInfoResult extends BaseResult {
        public List<CompatibleBoundedAccount> boundedAccounts;
        public List<Integer> availablePlatforms;
    }

    /**
     * Plain public-field mirror of an SDK BoundedAccount, filled by convertBoundedAccountList.
     * accountInfo holds whatever getAccountInfo returned, not a converted form.
     */
    public static class CompatibleBoundedAccount {
        public int platform;
        public long createTime;
        public String uid;
        public AccountInfo accountInfo;
    }

    /**
     * Payload shared by OnGetGuestBindingTokenResult and OnGetPlatformBindingTokenResult. Unlike
     * LoginDelegate.LoginResult, it carries no expiry time.
     */
    public static class OnGetBindingTokenResult extends BaseResult {
        public int originalPlatform;
        public String openId;
        public String accessToken;
        public int primaryPlatform;
        public int loginPlatform;

        /**
         * Copies five token fields one for one. The caller has already checked that authToken is
         * not null.
         */
        public void initFromAuthToken(LoginToken authToken) {
            this.loginPlatform = authToken.getLoginPlatform();
            this.accessToken = authToken.getAccessToken();
            this.openId = authToken.getOpenId();
            this.originalPlatform = authToken.getOriginalPlatform();
            this.primaryPlatform = authToken.getPrimaryPlatform();
        }
    }

    /**
     * Returns a new list with one entry per SDK account, in the same order. A null input gives an
     * empty list rather than null, so the game always receives a list.
     */
    public static List<CompatibleBoundedAccount> convertBoundedAccountList(List<BoundedAccount> boundedAccountList) {
        List<CompatibleBoundedAccount> compatibleBoundedAccountList = new ArrayList<>();
        if (boundedAccountList != null) {
            for (BoundedAccount boundedAccount : boundedAccountList) {
                CompatibleBoundedAccount compatibleBoundedAccount = new CompatibleBoundedAccount();
                compatibleBoundedAccount.platform = boundedAccount.getPlatformType();
                compatibleBoundedAccount.createTime = boundedAccount.getCreateTime();
                compatibleBoundedAccount.uid = boundedAccount.getUid();
                compatibleBoundedAccount.accountInfo = boundedAccount.getAccountInfo();
                compatibleBoundedAccountList.add(compatibleBoundedAccount);
            }
        }
        return compatibleBoundedAccountList;
    }

    /**
     * Goes through LoginDelegate so that binding and login use the same lazily created manager.
     * The result is null while no game Activity exists, and every caller checks for that.
     */
    private static AccountManager getAccountManager() {
        return LoginDelegate.getAccountManager();
    }

    /**
     * Puts the plugin error on result, logs it and still sends it, so a game waiting on msgType
     * always gets a reply. For example, method "getPlatformBindingToken" gives
     * "getPlatformBindingToken failed: GMSDK is not initialized or the game Activity is
     * unavailable".
     */
    private static void sendPluginError(MsgType msgType, BaseResult result, String method) {
        String message = method + " failed: GMSDK is not initialized or the game Activity is unavailable";
        result.setPluginError(message);
        SdkUnity.logError(message);
        SdkUnity.sendToGame(msgType, result);
    }

    /**
     * Calls the same SDK method, getGuestBindingTokenV2, and sends under the same message type as
     * the method below. It differs only in the name used in its plugin error messages.
     */
    @SuppressWarnings("deprecation")
    public static void getGuestBindingToken(int platform) {
        AccountManager manager = getAccountManager();
        if (manager == null) {
            sendPluginError(MsgType.OnGetGuestBindingTokenResult, new OnGetBindingTokenResult(), "getGuestBindingToken");
            return;
        }
        manager.getGuestBindingTokenV2(platform, new Callback<LoginToken>() {
            @Override
            public void onResult(Result<LoginToken> result) {
                OnGetBindingTokenResult compatibleResult = new OnGetBindingTokenResult();
                if (result.isSuccess()) {
                    LoginToken data = result.unwrap();
                    // A success with no token data is reported as a plugin error, so the game
                    // never receives an all-default token marked as success.
                    if (data != null) {
                        compatibleResult.initFromAuthToken(data);
                    } else {
                        compatibleResult.setPluginError("getGuestBindingToken succeeded without result data");
                    }
                } else {
                    compatibleResult.setMSDKError(result.getErrorInfo());
                }
                SdkUnity.sendToGame(MsgType.OnGetGuestBindingTokenResult, compatibleResult);
            }
        });
    }

    /**
     * Requests a guest binding token for platform and answers once on
     * OnGetGuestBindingTokenResult. The answer holds either the token fields, an SDK error, or a
     * plugin error when success came without data.
     */
    public static void getGuestBindingTokenV2(int platform) {
        AccountManager manager = getAccountManager();
        if (manager == null) {
            sendPluginError(MsgType.OnGetGuestBindingTokenResult, new OnGetBindingTokenResult(), "getGuestBindingTokenV2");
            return;
        }
        manager.getGuestBindingTokenV2(platform, result -> {
            OnGetBindingTokenResult compatibleResult = new OnGetBindingTokenResult();
            if (result.isSuccess()) {
                LoginToken data = result.unwrap();
                if (data != null) {
                    compatibleResult.initFromAuthToken(data);
                } else {
                    compatibleResult.setPluginError("getGuestBindingTokenV2 succeeded without result data");
                }
            } else {
                compatibleResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnGetGuestBindingTokenResult, compatibleResult);
        });
    }

    /**
     * Registers a session listener with the SDK for completing a guest bind. Each listener event
     * whose status is not filtered out sends one OnBindGuestSuccess message.
     */
    public static void onBindGuestSuccess() {
        AccountManager manager = getAccountManager();
        if (manager == null) {
            sendPluginError(MsgType.OnBindGuestSuccess, new BaseResult(), "onBindGuestSuccess");
            return;
        }
        manager.onBindGuestSuccess((sessionStatus, msdkError) -> {
            // These session states are skipped without sending anything, so only the remaining
            // states reach the game.
            if (sessionStatus == LoginSessionStatus.CREATED ||
                    sessionStatus == LoginSessionStatus.OPENING ||
                    sessionStatus == LoginSessionStatus.CLOSED
            ) {
                return;
            }

            BaseResult compatibleResult = new BaseResult();

            // An SDK error still goes out under OnBindGuestSuccess. The game has to check the
            // error fields rather than rely on the message type.
            if (msdkError != null) {
                SdkUnity.logError("bind error:" + msdkError.getMessage());
                compatibleResult.setMSDKError(msdkError);
            }

            SdkUnity.sendToGame(MsgType.OnBindGuestSuccess, compatibleResult);
        });
    }

    /**
     * Fire-and-forget: nothing is sent to the game, and a missing manager is only logged.
     */
    public static void onBindGuestFailure() {
        AccountManager manager = getAccountManager();
        if (manager != null) {
            manager.onBindGuestFailure();
        } else {
            SdkUnity.logError("onBindGuestFailure failed: GMSDK is not initialized or the game Activity is unavailable");
        }
    }

    /**
     * Asks the SDK for the current bindings and the platforms still available to bind. Both
     * outcomes are sent under OnGetPlatformBindingInfoResult.
     */
    public static void getPlatformBindingInfo() {
        AccountManager manager = getAccountManager();
        if (manager == null) {
            sendPluginError(MsgType.OnGetPlatformBindingInfoResult, new OnGetPlatformBindingInfoResult(), "getPlatformBindingInfo");
            return;
        }
        manager.getPlatformBindingInfo(new OnBindPlatformInfoListener() {
            @Override
            public void onSuccess(List<BoundedAccount> boundedAccounts, List<Integer> availablePlatforms) {
                OnGetPlatformBindingInfoResult compatibleResult = new OnGetPlatformBindingInfoResult();
                compatibleResult.boundedAccounts = convertBoundedAccountList(boundedAccounts);
                compatibleResult.availablePlatforms = availablePlatforms;
                SdkUnity.sendToGame(MsgType.OnGetPlatformBindingInfoResult, compatibleResult);
            }

            @Override
            public void onFailure(MSDKError msdkError) {
                // On failure only a BaseResult with the SDK error is sent, so the list fields are
                // absent from this message.
                BaseResult compatibleResult = new BaseResult();
                compatibleResult.setMSDKError(msdkError);
                SdkUnity.sendToGame(MsgType.OnGetPlatformBindingInfoResult, compatibleResult);
            }
        });
    }

    /**
     * Same success, error and missing-data handling as getGuestBindingTokenV2, but it calls
     * getPlatformBindingToken and replies on OnGetPlatformBindingTokenResult.
     */
    public static void getPlatformBindingToken(int platform) {
        AccountManager manager = getAccountManager();
        if (manager == null) {
            sendPluginError(MsgType.OnGetPlatformBindingTokenResult, new OnGetBindingTokenResult(), "getPlatformBindingToken");
            return;
        }
        manager.getPlatformBindingToken(platform, result -> {
            OnGetBindingTokenResult compatibleResult = new OnGetBindingTokenResult();
            if (result.isSuccess()) {
                LoginToken data = result.unwrap();
                if (data != null) {
                    compatibleResult.initFromAuthToken(data);
                } else {
                    compatibleResult.setPluginError("getPlatformBindingToken succeeded without result data");
                }
            } else {
                compatibleResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnGetPlatformBindingTokenResult, compatibleResult);
        });
    }

    /**
     * Fire-and-forget, like onBindGuestFailure: nothing is sent back, and a missing manager is
     * only logged.
     */
    public static void onBindPlatformCompleted() {
        AccountManager manager = getAccountManager();
        if (manager != null) {
            manager.onBindPlatformCompleted();
        } else {
            SdkUnity.logError("onBindPlatformCompleted failed: GMSDK is not initialized or the game Activity is unavailable");
        }
    }
}
