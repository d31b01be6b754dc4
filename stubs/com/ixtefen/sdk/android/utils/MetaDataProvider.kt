// Stand-in for the platform SDK's MetaDataProvider: the game's application id, read from its resource msdk_application_id.
package com.ixtefen.sdk.android.utils

import com.ixtefen.sdk.android.MSDK

object MetaDataProvider {
    /** Empty when the game has no msdk_application_id resource. */
    fun getAppId(): String {
        val app = MSDK.application
        val id = app.resources.getIdentifier("msdk_application_id", "integer", app.packageName)
        return if (id == 0) "" else app.resources.getInteger(id).toString()
    }
}
