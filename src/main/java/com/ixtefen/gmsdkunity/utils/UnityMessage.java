/*
 * Delivers results to Unity: any object is serialised to JSON with Gson and sent through
 * UnitySendMessage to the given method on the GameObject named GMSDKHandler. A single eagerly
 * created instance is shared.
 */
package com.ixtefen.gmsdkunity.utils;

import com.ixtefen.gmsdkunity.SdkUnity;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

public class UnityMessage {
    private final String SdkUnityObjectName = "GMSDKHandler";
    private final static UnityMessage instance = new UnityMessage();

    private UnityMessage() {
    }

    public static UnityMessage getInstance() {
        return instance;
    }

    public void sendToUnity(String methodName, Object obj) {
        Gson gson = new Gson();
        String jsonStr = gson.toJson(obj);
        SdkUnity.log("@UnityMessage.sendToUnity(): " + methodName);
        UnityPlayer.UnitySendMessage(SdkUnityObjectName, methodName, jsonStr);
    }
}
