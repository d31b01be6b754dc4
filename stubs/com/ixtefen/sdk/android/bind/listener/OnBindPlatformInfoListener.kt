// Stand-in for the platform SDK's binding info listener (OnBindPlatformInfoListener).
package com.ixtefen.sdk.android.bind.listener

import com.ixtefen.sdk.android.bind.model.BoundedAccount
import com.ixtefen.sdk.android.model.MSDKError

interface OnBindPlatformInfoListener {
    fun onSuccess(boundedAccounts: List<BoundedAccount>, availablePlatforms: List<Int>)
    fun onFailure(error: MSDKError)
}
