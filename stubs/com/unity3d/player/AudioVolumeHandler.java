// Stand-in for Unity's AudioVolumeHandler, which in a game passes music volume changes to the engine.
// Unity is not rebuilt here: each change prints as one line.
package com.unity3d.player;

public class AudioVolumeHandler {
    public void onAudioVolumeChanged(int volume) {
        System.out.println("AudioVolumeHandler.onAudioVolumeChanged: " + volume);
    }
}
