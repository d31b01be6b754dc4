// Stand-in for the platform SDK's LoginLocationManager: the server recommendation is a game server's answer, not rebuilt here; this one recommends the server of the country asked about.
package com.ixtefen.sdk.android.login

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.model.RecommendedServerInfo
import com.ixtefen.sdk.android.model.MSDKError
import java.util.Locale

object LoginLocationManager {
    private const val ERROR_UNKNOWN_COUNTRY = 1201

    @JvmStatic
    fun getRecommendedServer(activity: Activity?, locale: Locale, callback: Callback<RecommendedServerInfo>) {
        MSDK.post {
            val code = locale.country.uppercase(Locale.ROOT)
            if (code.isEmpty()) {
                callback.onResult(Result.Failure(MSDKError(ERROR_UNKNOWN_COUNTRY, "no country in locale $locale")))
            } else {
                val info = RecommendedServerInfo(Locale("", code).getDisplayCountry(Locale.ENGLISH), code, code.lowercase(Locale.ROOT))
                callback.onResult(Result.Success(info))
            }
        }
    }
}
