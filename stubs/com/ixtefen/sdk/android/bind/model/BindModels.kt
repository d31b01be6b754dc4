// Stand-in for the platform SDK's binding models (BoundedAccount, AccountInfo).
package com.ixtefen.sdk.android.bind.model

data class AccountInfo(val nickname: String)

data class BoundedAccount(val platformType: Int, val createTime: Long, val uid: String, val accountInfo: AccountInfo)
