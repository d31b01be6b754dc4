/*
 * Callback contract for a WebRTC session, covering remote stream arrival and removal, local ICE
 * candidates and ICE connection state. It also reports outcomes of local and ICE-restart SDP
 * setup, and two pairs of speaking start and stop events.
 */
package com.ixtefen.android.vodka.engine;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public interface WebRTCListener {

    void onAddRemoteStream(MediaStream mediaStream);

    void onRemoveRemoteStream();

    void onIceCandidate(IceCandidate iceCandidate);

    void onStatusChanged(PeerConnection.IceConnectionState iceConnectionState);

    void onLocalSdpSetSuccess(SessionDescription localSdp);

    void onIceRestartSdpSetSuccess(SessionDescription localSdp);

    void onLocalSdpSetFailure(String error);

    void onLocalSdpCreateFailure(String error);

    void onSpeakingStart();

    void onSpeakingStop();

    void onSignalingSpeakingStart();

    void onSignalingSpeakingStop();

}
