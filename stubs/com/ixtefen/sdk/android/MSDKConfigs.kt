// Stand-in for the platform SDK's configs (MSDKConfigs): an immutable value whose builder copies every field, so each setter round-trips.
package com.ixtefen.sdk.android

data class MSDKConfigs(
    val enableDebug: Boolean = false,
    val environment: MSDK.Environment = MSDK.Environment.PRODUCTION,
    val appKey: String? = null,
    val host: String? = null,
    val oauthHost: String? = null,
    val storageNamePrefix: String = "msdk_",
    val guestLoginConfigs: GuestLoginConfigs = GuestLoginConfigs(),
    val facebookGraphApiVersion: String? = null,
    val permissionRationaleDialogEnable: Boolean = true,
    val hideSensitiveLog: Boolean = true,
    val inspectTokenInterval: Long = 0,
    val refreshTokenInterval: Long = 0,
    val loadingIndicatorEnable: Boolean = true,
    val extraUserAgent: List<String> = emptyList(),
) {
    fun newBuilder() = Builder(this)

    data class GuestLoginConfigs(
        var cloudBackupEnable: Boolean = false,
        var localBackupEnable: Boolean = true,
        var customExternalFileName: String? = null,
    )

    class Builder(private var c: MSDKConfigs = MSDKConfigs()) {
        fun setDebugEnable(enable: Boolean) = apply { c = c.copy(enableDebug = enable) }
        fun setEnvironment(environment: MSDK.Environment) = apply { c = c.copy(environment = environment) }
        fun setAppKey(appKey: String?) = apply { c = c.copy(appKey = appKey) }
        fun overrideHost(host: String?) = apply { c = c.copy(host = host) }
        fun overrideOAuthHost(host: String?) = apply { c = c.copy(oauthHost = host) }
        fun setStorageNamePrefix(prefix: String) = apply { c = c.copy(storageNamePrefix = prefix) }
        fun setGuestLoginConfigs(configs: GuestLoginConfigs) = apply { c = c.copy(guestLoginConfigs = configs.copy()) }
        fun setFacebookGraphApiVersion(version: String?) = apply { c = c.copy(facebookGraphApiVersion = version) }
        fun setPermissionRationaleDialogEnable(enable: Boolean) = apply { c = c.copy(permissionRationaleDialogEnable = enable) }
        fun setHideSensitiveLog(enable: Boolean) = apply { c = c.copy(hideSensitiveLog = enable) }
        fun overrideInspectTokenInterval(interval: Long) = apply { c = c.copy(inspectTokenInterval = interval) }
        fun overrideRefreshTokenInterval(interval: Long) = apply { c = c.copy(refreshTokenInterval = interval) }
        fun setLoadingIndicatorEnable(enable: Boolean) = apply { c = c.copy(loadingIndicatorEnable = enable) }
        fun setExtraUserAgent(tokens: Array<String>) = apply { c = c.copy(extraUserAgent = tokens.toList()) }
        fun build() = c.copy(guestLoginConfigs = c.guestLoginConfigs.copy())
    }
}
