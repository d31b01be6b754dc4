/*
 * Implements every SdpObserver method as a no-op, so subclasses override only the create or set
 * results they need.
 */
package com.ixtefen.android.vodka.engine;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class SdpObserverAdapter implements org.webrtc.SdpObserver {
    @Override
    public void onCreateSuccess(org.webrtc.SessionDescription sessionDescription) {

    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }
}
