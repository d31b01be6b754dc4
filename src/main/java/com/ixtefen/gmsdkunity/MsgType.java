/*
 * Names the channel on which a result reaches the game: every sendToGame call in the delegates
 * passes one of these constants together with the result object. Several constants are shared by
 * more than one method. For example, both guest binding token methods reply on
 * OnGetGuestBindingTokenResult, and login errors from either login overload share OnLogin with the
 * session listener.
 */
package com.ixtefen.gmsdkunity;

public enum MsgType {

    /**
     * Used by LoginDelegate: OnLogin for login and onSessionStatusChanged, OnLogout for logout,
     * OnRestoreLogin for restoreLogin, OnFindBackGuestResult for findBackGuest and
     * OnGetAvailableLoginPlatforms for getAvailableLoginPlatforms.
     */
    OnLogin,
    OnLogout,
    OnRestoreLogin,
    OnShareCallback,
    /**
     * Used by BindDelegate for guest tokens. OnGetPlatformBindingInfoResult,
     * OnGetPlatformBindingTokenResult and OnBindGuestSuccess below are also sent by BindDelegate,
     * both for SDK replies and for plugin errors when no manager exists.
     */
    OnGetGuestBindingTokenResult,
    OnFindBackGuestResult,
    OnSaveGuestResult,
    OnGetPlatformBindingInfoResult,
    OnGetPlatformBindingTokenResult,
    OnBindGuestSuccess,
    OnGetAvailableLoginPlatforms,

    /**
     * From here on, the constants are not passed by either delegate in these files.
     */
    GetUserInfoResult,
    GetPointBalanceResult,
    GetServerRecommendationResult,
    RetrieveMobileNumInfoResult,
    GetOtpResult,
    VerifyOtpResult,
    BindOrUpdateMobileNumResult,
    UnBindMobileNumResult,

    OnLoadPlatformFriendGroups,
    OnLoadInGameFriendGroups,
    OnLoadFriendsInfo,
    OnInviteFriends,
    OnSendGameMessageToFriends,
    OnInAppReviewResult,

    OnSubscribeTopicCallback,
    OnUnSubscribeTopicCallback,
    OnGetCurrentRegistrationToken,
    OnScheduleLocalNotificationCallback,
    OnRequestNotificationPermission,
    OnRequestExactLocalNotificationPermission,
    OnNotificationReceived,

    GetBindInfoResult,
    BindSendOtpResult,
    VerifyBindOtpResult,
    CreateBindRequestResult,
    CreateUnbindRequestResult,
    CancelBindRequestResult,
    BindVerifyIdentifyResult,
    BindVerifyIdentifyWithSecondaryPasswordResult,
    CreateRebindRequestResult,
    SwapSendOtpResult,
    SwapVerifyOtpResult,
    OnSwapComplete,
    OnSwapAccountLogin,

    OnGetRebateOptions,
    OnRedeemResultObtained,
    OnRedeemAll,
    OnPaymentOptionsLoaded,
    OnPaymentProcessed,
    OnScanInAppPurchaseInventoryResult,
    OnLoadEventConfigsResult,
    OnEventPaymentOptionsLoaded,
    OnEventPaymentProcessed,
    OnGetAppItems,
    OnGetPaymentCountryCode,
    OnGetMShopLink,
    OnOpenMShopInWebViewError,
    OnMShopClosed,
    OnOpenMShopInNativeBrowser,

    OnStartRequestAnnouncementsList,
    OnRequestAnnouncementCancelled,
    OnAnnouncementDialogShown,
    OnAnnouncementDialogClosed,
    OnAnnouncementRequestFinished,

    OnSelectImageResult,
    OnSelectVideoResult,
    OnCaptureScreenshotCompletion,
    OnOpenCustomTabsCompletion,
    OnRunJavascriptCompletion,
    OnReceiveWebViewLog,
    OnWebViewGoBackButtonClick,
    OnWebViewGoForwardButtonClick,
    OnWebViewRefreshButtonClick,
    OnWebViewCloseButtonClick,
    OnWebViewOpenInBrowserButtonClick,
    OnJavaScriptPostMessage,
    OnJsCallbackResult,

    OnSavePlayGamesToken,
    OnCheckPlayGamesSignInState,
    OnRecallPlayGamesLogin,
    OnGetCurrentPlayerId,
    OnSignInPGS,
    OnRedemptionCodeResult,
    OnRegistrationFormDialogShown,
    OnRegistrationFormDialogClosed,
    OnRegistrationFormResult,
    OnGetUserVerificationInfo,
    OnUserIdentificationFormShown,
    OnUserIdentificationFormClosed,
    OnUserIdentificationFormResult,
    OnGetUserVerificationInfoResult,
    OnGetIdentificationFormRequirement,
    OnGetAntiAddictionInfoResult,
    OnGetAntiAddictionInfoTimeLimitReached,

    OnPrivacyPolicyAgreed,
    OnPrivacyPolicyRejected,

    OnMobileNumberBindCompleted,
    OnMobileNumberUnbindCompleted,
    OnMobileNumberGetInfoCompleted,
    OnShowExitDialog,
    OnUnlockAchievement,
    OnIncrementAchievement,
    OnShowAchievements,
    OnGetMaxCoverImageSize,
    OnGetMaxDataSize,
    OnSaveGame,
    OnSaveGameConflict,
    OnLoadGame,
    OnLoadGameConflict,
    OnGetAllSnapshots,
    OnSnapshotSelector,
    OnDeleteSnapshot,
    OnOpenLeaderboard,
    OnOpenAllLeaderboard
}
