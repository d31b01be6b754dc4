// Stand-in for the platform SDK's login listeners (OnLoginListener, OnLogoutListener).
package com.ixtefen.sdk.android.login.listener

import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.model.MSDKError

fun interface OnLoginListener {
    fun onSessionStatusChanged(sessionStatus: LoginSessionStatus, error: MSDKError?)
}

fun interface OnLogoutListener {
    fun onLogout(success: Boolean)
}
