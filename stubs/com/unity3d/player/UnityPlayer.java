// Stand-in for Unity's player (UnityPlayer in Unity's runtime jar), which hosts these plugins in a game.
// Unity is not rebuilt here: this class only lets the plugins build and run outside the engine. The
// start example and the tests set currentActivity; each message to the game prints as one line.
package com.unity3d.player;

import android.app.Activity;
import android.view.InputEvent;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + "." + method + ": " + message);
    }

    public boolean injectEvent(InputEvent event) {
        System.out.println("UnityPlayer.injectEvent: " + event);
        return true;
    }
}
