// Stand-in for the platform SDK's TapTap login params (TapTapLoginScope, TaptapLoginParams), which the bridge reaches by reflection.
package com.ixtefen.sdk.android.login.taptap.model

import com.ixtefen.sdk.android.login.model.LoginParams

object TapTapLoginScope {
    const val SCOPE_BASIC_INFO = "basic_info"
    const val SCOPE_PUBLIC_PROFILE = "public_profile"
    const val SCOPE_USER_FRIENDS = "user_friends"
    const val SCOPE_EMAIL = "email"
}

class TaptapLoginParams(val scopes: List<String>) : LoginParams(31)
