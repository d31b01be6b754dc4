// Stand-in for the platform SDK's debug assistant screen, which SdkUnity.openDebugAssistant opens by its intent action: the SDK's screen is not rebuilt here; this one shows the SDK's current configs as plain text.
package com.ixtefen.sdk.android.assistant.ui

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.ixtefen.sdk.android.MSDK

class AssistantActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = MSDK.configs.toString() })
    }
}
