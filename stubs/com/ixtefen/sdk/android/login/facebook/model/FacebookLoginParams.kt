// Stand-in for the platform SDK's Facebook login params (FacebookLoginParams, FacebookPermission); the ordinals of FacebookPermission are the codes the game sends.
package com.ixtefen.sdk.android.login.facebook.model

import com.ixtefen.sdk.android.login.model.LoginParams

enum class FacebookPermission { PUBLIC_PROFILE, EMAIL, USER_FRIENDS }

class FacebookLoginParams(val permissions: List<FacebookPermission>) : LoginParams(3)
