// Stand-in for the platform SDK's error type (MSDKError): a code and a message.
package com.ixtefen.sdk.android.model

class MSDKError(val code: Int, message: String) : Exception(message)
