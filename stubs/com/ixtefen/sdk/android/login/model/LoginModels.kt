// Stand-in for the platform SDK's login models (LoginSessionStatus, LoginToken, LoginParams, GuestAccount, RecommendedServerInfo).
package com.ixtefen.sdk.android.login.model

enum class LoginSessionStatus { CREATED, OPENING, OPENED, OPEN_FAILED, CLOSED }

data class LoginToken(
    val originalPlatform: Int,
    val openId: String,
    val accessToken: String,
    val loginPlatform: Int,
    val primaryPlatform: Int,
    val expiryTimeInSeconds: Long,
)

open class LoginParams(val platform: Int)

data class GuestAccount(val uid: String, val password: String)

data class RecommendedServerInfo(val country: String, val countryCode: String, val recommendedServer: String)
