// Stand-in for the platform SDK's PrivacyPolicyManager: keeps the player's privacy policy answer on the device.
package com.ixtefen.sdk.android.privacy

import com.ixtefen.sdk.android.MSDK

object PrivacyPolicyManager {
    /** Status values: 0 not answered yet, 1 agreed, 2 rejected. */
    private const val AGREED = 1

    @JvmStatic
    fun getStatus(): Int = MSDK.prefs("privacy").getInt("status", 0)

    @JvmStatic
    fun isAgreed(): Boolean = getStatus() == AGREED

    @JvmStatic
    fun setStatus(status: Int) {
        MSDK.prefs("privacy").edit().putInt("status", status).apply()
    }
}
