/*
 * Carries a result code and message back to the caller, set either from an MSDK error or as a
 * plugin-side failure; a fresh instance reads as success with a null message.
 */
package com.ixtefen.gmsdkunity.model;

import com.ixtefen.sdk.android.model.MSDKError;

public class BaseResult {
    // 0: success
    // -2: plugin error
    // otherwise: MSDK error code
    public static final int RESULT_SUCCESS = 0;
    public static final int PLUGIN_ERROR_CODE = -2;

    public int resultCode = RESULT_SUCCESS;
    public String message;

    public void setPluginError(String msg){
        resultCode = PLUGIN_ERROR_CODE;
        message = msg;
    }

    /**
     * A null error still marks the result as failed, as a plugin error.
     */
    public void setMSDKError(MSDKError error){
        if (error == null) {
            setPluginError("MSDK operation failed without error information");
            return;
        }

        resultCode = error.getCode();
        message = error.getLocalizedMessage();
    }
}
