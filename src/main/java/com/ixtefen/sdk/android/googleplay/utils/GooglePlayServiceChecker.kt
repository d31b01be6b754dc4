/*
 * Reports whether Google Play services are available on the device as a Result, turning any status
 * other than success into an UNSUPPORTED_OPERATION failure.
 */
package com.ixtefen.sdk.android.googleplay.utils

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.runCatchingErrorBlocking
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

internal object GooglePlayServiceChecker {

    fun getServiceState(): Result<String> {
        val result = runCatchingErrorBlocking<Boolean> {
            val googleApiAvailability = GoogleApiAvailability.getInstance()
            val status = googleApiAvailability.isGooglePlayServicesAvailable(MSDK.application)
            // isSuccess is true only for the SUCCESS status, so missing, outdated or disabled
            // services all read as false.
            val connectionResult = ConnectionResult(status)

            connectionResult.isSuccess
        }

        // A failed check counts as unavailable
        val state = (result as? Result.Success<Boolean>)?.data ?: false
        return if (state) {
            Result.SUCCESS
        } else {
            Result.Failure(
                CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Google Play Service is unavailable")
            )
        }
    }

}
