// Stand-in for WebRTC's native engine (plain Java, no media).
package org.webrtc;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Offer/answer and ICE without a network: descriptions are written and read as SDP text, one host
 * candidate on 127.0.0.1 is gathered per set of local ICE credentials, and ICE reports CHECKING
 * then CONNECTED once the signaling state is stable with both descriptions set and a remote
 * candidate known. Every callback runs on the factory's signaling thread, in call order.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum CandidateNetworkPolicy { ALL, LOW_COST }

    /** No STUN or TURN server is ever contacted. */
    public static class IceServer {
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public boolean audioJitterBufferFastAccelerate;
        public boolean enableDscp;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public int audioJitterBufferMaxPackets = 50;
        public int audioJitterBufferMinDelayMs;
        public int audioJitterBufferMaxDelayMs;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public CandidateNetworkPolicy candidateNetworkPolicy = CandidateNetworkPolicy.ALL;
        public int iceConnectionReceivingTimeout = -1;
        public Integer iceUnwritableTimeMs;
        public Integer iceUnwritableMinChecks;
        public Integer iceCheckMinInterval;
        public Integer stunCandidateKeepaliveIntervalMs;
        public Integer stableWritableConnectionPingIntervalMs;

        /**
         * The ice server list is not kept here, while the real RTCConfiguration stores it in its
         * iceServers field for STUN and TURN use.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static final int OPUS_PAYLOAD_TYPE = 111;
    private static final String[] SUPPORTED_EXTENSIONS = {
            "urn:ietf:params:rtp-hdrext:ssrc-audio-level",
            "http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time",
            "http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01",
            "urn:ietf:params:rtp-hdrext:sdes:mid",
    };
    private static final Pattern CANDIDATE = Pattern.compile(
            "candidate:\\S+ \\d+ (\\w+) \\d+ (\\S+) (\\d+) typ (\\w+)");
    private static final Pattern MSID = Pattern.compile("^a=msid:(\\S+) (\\S+)$");

    private final SecureRandom random = new SecureRandom();
    private final Executor signalingThread;
    private final Observer observer;
    private final RTCConfiguration config;
    private final long sessionId = random.nextLong() & Long.MAX_VALUE;
    private final String cname = randomToken(16);
    /**
     * The fingerprint is 32 random bytes with no certificate behind it, while the real engine
     * derives it as the SHA-256 digest of its DTLS certificate.
     */
    private final String fingerprint = randomFingerprint();
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    /** The mids in m-line order, which never changes once a mid is given out. */
    private final List<String> midOrder = new ArrayList<>();
    private final Map<RtpTransceiver, Long> ssrcs = new LinkedHashMap<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private String dataMid;
    private int nextMid;
    private int sessionVersion = 1;
    private String iceUfrag;
    private String icePwd;
    private SignalingState signalingState = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private String localUfrag;
    private String remoteUfrag;
    private String gatheredUfrag;
    private String localCandidate;
    private String remoteCandidate;
    private String connectedKey;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private boolean closed;

    PeerConnection(Executor signalingThread, RTCConfiguration config, Observer observer) {
        this.signalingThread = signalingThread;
        this.config = config;
        this.observer = observer;
    }

    /** Playout and recording belong to the audio device module; nothing flows here. */
    public void setAudioPlayout(boolean playout) {
    }

    public void setAudioRecording(boolean recording) {
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType) {
        return addTransceiver(mediaType, null);
    }

    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType,
                                                      RtpTransceiver.RtpTransceiverInit init) {
        checkNotClosed();
        RtpTransceiver transceiver = new RtpTransceiver(mediaType, init);
        // No onRenegotiationNeeded callback follows here, whereas the real engine fires it after a
        // transceiver is added to the connection.
        transceivers.add(transceiver);
        ssrcs.put(transceiver, (long) random.nextInt(Integer.MAX_VALUE));
        return transceiver;
    }

    /**
     * The label and init are ignored here, while the real method hands both to the native engine,
     * so its channel carries that label and honours the ordered and maxRetransmits settings; nor
     * is onRenegotiationNeeded fired, as the real engine does for the first data channel.
     */
    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        checkNotClosed();
        DataChannel channel = new DataChannel(signalingThread);
        dataChannels.add(channel);
        return channel;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // Only the IceRestart key is read here, while the real engine also honours other mandatory
        // keys it knows, such as OfferToReceiveAudio.
        boolean iceRestart = constraints != null && "true".equalsIgnoreCase(constraints.get("IceRestart"));
        createDescription(sdpObserver, SessionDescription.Type.OFFER, () -> {
            if (signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                return null;
            }
            if (iceUfrag == null || iceRestart) {
                newIceCredentials();
            }
            return writeOffer();
        });
    }

    /**
     * The constraints are ignored in this stub, while the real createAnswer passes them on to the
     * native engine.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        createDescription(sdpObserver, SessionDescription.Type.ANSWER, () -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                return null;
            }
            if (iceUfrag == null) {
                newIceCredentials();
            }
            return writeAnswer(remoteDescription.description);
        });
    }

    /** The writer runs under the lock and gives null when called in the wrong state. */
    private void createDescription(SdpObserver sdpObserver, SessionDescription.Type type, Supplier<String> writer) {
        post(() -> {
            String sdp;
            SignalingState state;
            synchronized (this) {
                sdp = writer.get();
                state = signalingState;
            }
            if (sdp == null) {
                sdpObserver.onCreateFailure("Create " + type.name().toLowerCase() + " called in wrong state: " + state);
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(type, sdp));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            String error;
            SignalingState changed = null;
            boolean gather = false;
            synchronized (this) {
                error = checkDescription(description, true);
                if (error == null) {
                    localDescription = description;
                    localUfrag = attribute(description.description, "ice-ufrag");
                    changed = moveTo(description.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER
                            : description.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_LOCAL_PRANSWER
                            : SignalingState.STABLE);
                    gather = localUfrag != null && !localUfrag.equals(gatheredUfrag);
                }
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            sdpObserver.onSetSuccess();
            if (changed != null) {
                observer.onSignalingChange(changed);
            }
            if (gather) {
                gatherCandidates();
            }
            connectIfReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            String error;
            SignalingState changed = null;
            List<MediaStream> removed = new ArrayList<>();
            List<MediaStream> added = new ArrayList<>();
            synchronized (this) {
                error = checkDescription(description, false);
                if (error == null) {
                    String sdp = description.description;
                    String ufrag = attribute(sdp, "ice-ufrag");
                    if (ufrag == null || !ufrag.equals(remoteUfrag)) {
                        // New remote credentials: candidates of the old ones no longer count.
                        remoteCandidate = null;
                    }
                    remoteDescription = description;
                    remoteUfrag = ufrag;
                    Matcher candidate = CANDIDATE.matcher(sdp);
                    if (remoteCandidate == null && candidate.find()) {
                        remoteCandidate = candidate.group();
                    }
                    if (description.type == SessionDescription.Type.OFFER) {
                        addTransceiversForRemoteSections(sdp);
                    }
                    changed = moveTo(description.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER
                            : description.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_REMOTE_PRANSWER
                            : SignalingState.STABLE);
                    updateRemoteStreams(sdp, added, removed);
                }
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            sdpObserver.onSetSuccess();
            if (changed != null) {
                observer.onSignalingChange(changed);
            }
            for (MediaStream stream : removed) {
                observer.onRemoveStream(stream);
            }
            for (MediaStream stream : added) {
                observer.onAddStream(stream);
            }
            connectIfReady();
        });
    }

    /** Taken in order with the description calls; ignored until a remote description is set. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (candidate == null || candidate.sdp == null) {
            return false;
        }
        Matcher matcher = CANDIDATE.matcher(candidate.sdp);
        if (!matcher.find()) {
            return false;
        }
        synchronized (this) {
            if (closed) {
                return false;
            }
        }
        // Before a remote description exists this still returns true and the queued task drops the
        // candidate, whereas the real engine returns false for a candidate added without a remote
        // description.
        post(() -> {
            synchronized (this) {
                if (remoteDescription == null) {
                    return;
                }
                if (remoteCandidate == null) {
                    remoteCandidate = matcher.group();
                }
            }
            connectIfReady();
        });
        return true;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        // Delivered even after close, so a pending request always completes.
        signalingThread.execute(() -> callback.onStatsDelivered(collectStats()));
    }

    /**
     * The states change here without any observer callback, while the real close reports CLOSED
     * through onSignalingChange and onIceConnectionChange and takes its data channels to CLOSED.
     */
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        signalingState = SignalingState.CLOSED;
        iceConnectionState = IceConnectionState.CLOSED;
    }

    public void dispose() {
        // Only closes here, while the real dispose also disposes its senders, receivers and
        // transceivers and releases the native connection, after which the object must not be
        // used.
        close();
    }

    private void post(Runnable task) {
        signalingThread.execute(() -> {
            synchronized (this) {
                if (closed) {
                    return;
                }
            }
            task.run();
        });
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("PeerConnection is closed.");
        }
    }

    private SignalingState moveTo(SignalingState next) {
        if (next == signalingState) {
            return null;
        }
        signalingState = next;
        return next;
    }

    private String checkDescription(SessionDescription description, boolean local) {
        if (description == null || description.type == null) {
            return "SessionDescription is NULL.";
        }
        if (description.description == null || description.description.trim().isEmpty()) {
            return "SessionDescription is empty.";
        }
        if (!description.description.startsWith("v=0")) {
            return "Failed to parse SessionDescription. Expect line: v=";
        }
        boolean offer = description.type == SessionDescription.Type.OFFER;
        boolean answer = description.type == SessionDescription.Type.ANSWER
                || description.type == SessionDescription.Type.PRANSWER;
        SignalingState s = signalingState;
        boolean allowed;
        if (local) {
            allowed = offer ? s == SignalingState.STABLE || s == SignalingState.HAVE_LOCAL_OFFER
                    : answer && (s == SignalingState.HAVE_REMOTE_OFFER || s == SignalingState.HAVE_LOCAL_PRANSWER);
        } else {
            allowed = offer ? s == SignalingState.STABLE || s == SignalingState.HAVE_REMOTE_OFFER
                    : answer && (s == SignalingState.HAVE_LOCAL_OFFER || s == SignalingState.HAVE_REMOTE_PRANSWER);
        }
        return allowed ? null : "Failed to set " + (local ? "local " : "remote ")
                + description.type.name().toLowerCase() + " sdp: Called in wrong state: " + s;
    }

    private void gatherCandidates() {
        IceCandidate candidate = null;
        synchronized (this) {
            gatheredUfrag = localUfrag;
            localCandidate = null;
            String mid = firstMid();
            // With any iceTransportsType other than ALL no candidate is made, so localCandidate
            // stays null and connectIfReady never reports CONNECTED, while the real engine would
            // still gather relay candidates under RELAY, or server-reflexive and relay ones under
            // NOHOST, from its ICE servers.
            if (config.iceTransportsType == IceTransportsType.ALL && mid != null) {
                int port = 49152 + random.nextInt(16383);
                localCandidate = "candidate:" + (1 + random.nextInt(Integer.MAX_VALUE - 1))
                        + " 1 udp 2122260223 127.0.0.1 " + port + " typ host";
                candidate = new IceCandidate(mid, 0,
                        localCandidate + " generation 0 ufrag " + localUfrag + " network-id 1");
            }
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        if (candidate != null) {
            observer.onIceCandidate(candidate);
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /** ICE checks "succeed" as soon as both sides have a candidate for the current credentials. */
    private void connectIfReady() {
        List<DataChannel> opened = new ArrayList<>();
        synchronized (this) {
            if (closed || signalingState != SignalingState.STABLE || localDescription == null
                    || remoteDescription == null || localCandidate == null || remoteCandidate == null) {
                return;
            }
            String key = localUfrag + ":" + remoteUfrag;
            if (key.equals(connectedKey)) {
                return;
            }
            connectedKey = key;
            if (dataMid != null && remoteDescription.description.contains("m=application ")) {
                opened.addAll(dataChannels);
            }
        }
        reportIceConnectionState(IceConnectionState.CHECKING);
        reportIceConnectionState(IceConnectionState.CONNECTED);
        for (DataChannel channel : opened) {
            channel.open();
        }
    }

    private void reportIceConnectionState(IceConnectionState state) {
        synchronized (this) {
            if (closed) {
                return;
            }
            iceConnectionState = state;
        }
        observer.onIceConnectionChange(state);
    }

    private void newIceCredentials() {
        iceUfrag = randomToken(4);
        icePwd = randomToken(24);
    }

    private String newMid() {
        String mid;
        do {
            mid = String.valueOf(nextMid++);
        } while (midOrder.contains(mid));
        midOrder.add(mid);
        return mid;
    }

    private String firstMid() {
        return midOrder.isEmpty() ? null : midOrder.get(0);
    }

    private String writeOffer() {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.mid == null) {
                transceiver.mid = newMid();
            }
        }
        if (dataMid == null && !dataChannels.isEmpty()) {
            dataMid = newMid();
        }
        StringBuilder sdp = new StringBuilder();
        writeSession(sdp, midOrder);
        for (String mid : midOrder) {
            if (mid.equals(dataMid)) {
                writeDataSection(sdp, mid, "actpass");
            } else {
                RtpTransceiver transceiver = transceiverForMid(mid);
                // Each transceiver, a video one too, is written as an m=audio section with Opus,
                // while the real engine writes an m=video section for a video transceiver.
                writeAudioSection(sdp, transceiver, "actpass", transceiver.direction(), null);
            }
        }
        return sdp.toString();
    }

    private String writeAnswer(String offer) {
        List<String[]> sections = splitSections(offer);
        List<String> mids = new ArrayList<>();
        for (String[] section : sections) {
            // Remote video sections are always answered with port 0 and get no transceiver, here
            // and in addTransceiversForRemoteSections, while the real engine would accept them
            // with a receiving video transceiver.
            if (!section[0].startsWith("m=video") && !section[0].split(" ")[1].equals("0")) {
                mids.add(attribute(String.join("\n", section), "mid"));
            }
        }
        StringBuilder sdp = new StringBuilder();
        writeSession(sdp, mids);
        for (String[] section : sections) {
            String text = String.join("\n", section);
            String mid = attribute(text, "mid");
            if (section[0].startsWith("m=application") && mids.contains(mid)) {
                writeDataSection(sdp, mid, "active");
                continue;
            }
            RtpTransceiver transceiver = transceiverForMid(mid);
            if (!section[0].startsWith("m=audio") || transceiver == null || !mids.contains(mid)) {
                sdp.append(section[0].replaceFirst(" \\d+ ", " 0 ")).append("\r\n");
                sdp.append("a=mid:").append(mid).append("\r\n");
                continue;
            }
            RtpTransceiver.RtpTransceiverDirection local = transceiver.direction();
            RtpTransceiver.RtpTransceiverDirection remote = direction(text);
            boolean send = sends(local) && receives(remote);
            boolean receive = receives(local) && sends(remote);
            writeAudioSection(sdp, transceiver, "active", send && receive ? RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                    : send ? RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
                    : receive ? RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
                    : RtpTransceiver.RtpTransceiverDirection.INACTIVE, text);
        }
        return sdp.toString();
    }

    private void writeSession(StringBuilder sdp, List<String> bundleMids) {
        sdp.append("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        if (!bundleMids.isEmpty()) {
            sdp.append("a=group:BUNDLE ").append(String.join(" ", bundleMids)).append("\r\n");
        }
        sdp.append("a=extmap-allow-mixed\r\n")
                .append("a=msid-semantic: WMS\r\n");
    }

    private void writeTransport(StringBuilder sdp, String mid, String setup) {
        sdp.append("c=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                .append("a=ice-pwd:").append(icePwd).append("\r\n")
                .append("a=ice-options:trickle\r\n")
                .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                .append("a=setup:").append(setup).append("\r\n")
                .append("a=mid:").append(mid).append("\r\n");
    }

    /** The offered extensions, or those of the remote offer that the stand-in knows. */
    private void writeAudioSection(StringBuilder sdp, RtpTransceiver transceiver, String setup,
                                   RtpTransceiver.RtpTransceiverDirection direction, String remoteSection) {
        if (direction == RtpTransceiver.RtpTransceiverDirection.STOPPED) {
            sdp.append("m=audio 0 UDP/TLS/RTP/SAVPF ").append(OPUS_PAYLOAD_TYPE).append("\r\n");
            sdp.append("a=mid:").append(transceiver.mid).append("\r\n");
            return;
        }
        sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF ").append(OPUS_PAYLOAD_TYPE).append("\r\n");
        writeTransport(sdp, transceiver.mid, setup);
        for (int i = 0; i < SUPPORTED_EXTENSIONS.length; i++) {
            if (remoteSection == null) {
                sdp.append("a=extmap:").append(i + 1).append(' ').append(SUPPORTED_EXTENSIONS[i]).append("\r\n");
            } else {
                Matcher extmap = Pattern.compile("(?m)^a=extmap:(\\d+)(/\\w+)? " + Pattern.quote(SUPPORTED_EXTENSIONS[i]) + "\\s*$")
                        .matcher(remoteSection);
                if (extmap.find()) {
                    sdp.append("a=extmap:").append(extmap.group(1)).append(' ').append(SUPPORTED_EXTENSIONS[i]).append("\r\n");
                }
            }
        }
        sdp.append("a=").append(directionAttribute(direction)).append("\r\n");
        MediaStreamTrack track = transceiver.getSender().track();
        String trackId = track != null && !track.isDisposed() ? track.id() : "track-" + ssrcs.get(transceiver);
        if (sends(direction)) {
            sdp.append("a=msid:- ").append(trackId).append("\r\n");
        }
        sdp.append("a=rtcp-mux\r\n")
                .append("a=rtpmap:").append(OPUS_PAYLOAD_TYPE).append(" opus/48000/2\r\n")
                .append("a=rtcp-fb:").append(OPUS_PAYLOAD_TYPE).append(" transport-cc\r\n")
                .append("a=fmtp:").append(OPUS_PAYLOAD_TYPE).append(" minptime=10;useinbandfec=1\r\n");
        if (sends(direction)) {
            sdp.append("a=ssrc:").append(ssrcs.get(transceiver)).append(" cname:").append(cname).append("\r\n");
        }
    }

    private void writeDataSection(StringBuilder sdp, String mid, String setup) {
        sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
        writeTransport(sdp, mid, setup);
        sdp.append("a=sctp-port:5000\r\n")
                .append("a=max-message-size:262144\r\n");
    }

    /** A remote offer's audio sections that have no local transceiver get a receive-only one. */
    private void addTransceiversForRemoteSections(String offer) {
        for (String[] section : splitSections(offer)) {
            String mid = attribute(String.join("\n", section), "mid");
            if (mid == null || transceiverForMid(mid) != null || mid.equals(dataMid)) {
                continue;
            }
            if (section[0].startsWith("m=application")) {
                dataMid = mid;
                midOrder.add(mid);
            } else if (section[0].startsWith("m=audio")) {
                RtpTransceiver transceiver = addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                        new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
                transceiver.mid = mid;
                midOrder.add(mid);
            }
        }
    }

    /** Streams the remote side sends (a=msid in its sending sections) come and go with each description. */
    private void updateRemoteStreams(String sdp, List<MediaStream> added, List<MediaStream> removed) {
        Map<String, String> current = new LinkedHashMap<>();
        for (String[] section : splitSections(sdp)) {
            String text = String.join("\n", section);
            if (!section[0].startsWith("m=audio") || section[0].split(" ")[1].equals("0") || !sends(direction(text))) {
                continue;
            }
            for (String line : section) {
                Matcher msid = MSID.matcher(line);
                if (msid.find() && !msid.group(1).equals("-")) {
                    current.putIfAbsent(msid.group(1), msid.group(2));
                }
            }
        }
        for (String id : new ArrayList<>(remoteStreams.keySet())) {
            if (!current.containsKey(id)) {
                removed.add(remoteStreams.remove(id));
            }
        }
        for (Map.Entry<String, String> entry : current.entrySet()) {
            if (!remoteStreams.containsKey(entry.getKey())) {
                MediaStream stream = new MediaStream(entry.getKey());
                stream.audioTracks.add(new AudioTrack(entry.getValue()));
                remoteStreams.put(entry.getKey(), stream);
                added.add(stream);
            }
        }
    }

    private RTCStatsReport collectStats() {
        long timestampUs = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        synchronized (this) {
            boolean connected = iceConnectionState == IceConnectionState.CONNECTED
                    || iceConnectionState == IceConnectionState.COMPLETED;
            if (localCandidate != null && remoteCandidate != null) {
                stats.put("I-local", candidateStats(timestampUs, "local-candidate", "I-local", localCandidate));
                stats.put("I-remote", candidateStats(timestampUs, "remote-candidate", "I-remote", remoteCandidate));
                Map<String, Object> pair = new LinkedHashMap<>();
                pair.put("localCandidateId", "I-local");
                pair.put("remoteCandidateId", "I-remote");
                pair.put("state", connected ? "succeeded" : "in-progress");
                pair.put("nominated", connected);
                // No connectivity checks travel anywhere, so no round trip is measured.
                pair.put("totalRoundTripTime", 0.0);
                pair.put("requestsSent", BigInteger.ZERO);
                pair.put("responsesReceived", BigInteger.ZERO);
                stats.put("CP-local-remote", new RTCStats(timestampUs, "candidate-pair", "CP-local-remote", pair));
            }
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.mid == null || !sends(transceiver.direction()) || transceiver.getSender().track() == null) {
                    continue;
                }
                Map<String, Object> outbound = new LinkedHashMap<>();
                outbound.put("ssrc", ssrcs.get(transceiver));
                outbound.put("kind", "audio");
                outbound.put("mid", transceiver.mid);
                outbound.put("packetsSent", BigInteger.ZERO);
                outbound.put("retransmittedPacketsSent", BigInteger.ZERO);
                outbound.put("headerBytesSent", BigInteger.ZERO);
                outbound.put("bytesSent", BigInteger.ZERO);
                outbound.put("totalPacketSendDelay", 0.0);
                String id = "OT" + transceiver.mid + "A" + ssrcs.get(transceiver);
                stats.put(id, new RTCStats(timestampUs, "outbound-rtp", id, outbound));
            }
        }
        return new RTCStatsReport(timestampUs, stats);
    }

    private static RTCStats candidateStats(long timestampUs, String type, String id, String candidate) {
        Matcher matcher = CANDIDATE.matcher(candidate);
        matcher.find();
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("address", matcher.group(2));
        members.put("ip", matcher.group(2));
        members.put("port", Integer.parseInt(matcher.group(3)));
        members.put("protocol", matcher.group(1).toLowerCase());
        members.put("candidateType", matcher.group(4));
        return new RTCStats(timestampUs, type, id, members);
    }

    private RtpTransceiver transceiverForMid(String mid) {
        for (RtpTransceiver transceiver : transceivers) {
            if (mid != null && mid.equals(transceiver.mid)) {
                return transceiver;
            }
        }
        return null;
    }

    /** The m-sections of an SDP, each as its lines starting with the m= line. */
    private static List<String[]> splitSections(String sdp) {
        List<String[]> sections = new ArrayList<>();
        List<String> current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (current != null) {
                    sections.add(current.toArray(new String[0]));
                }
                current = new ArrayList<>();
            }
            if (current != null) {
                current.add(line);
            }
        }
        if (current != null) {
            sections.add(current.toArray(new String[0]));
        }
        return sections;
    }

    private static String attribute(String sdp, String name) {
        Matcher matcher = Pattern.compile("(?m)^a=" + Pattern.quote(name) + ":(\\S+)").matcher(sdp);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static RtpTransceiver.RtpTransceiverDirection direction(String section) {
        for (String line : section.split("\r?\n")) {
            switch (line.trim()) {
                case "a=sendonly":
                    return RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
                case "a=recvonly":
                    return RtpTransceiver.RtpTransceiverDirection.RECV_ONLY;
                case "a=inactive":
                    return RtpTransceiver.RtpTransceiverDirection.INACTIVE;
                default:
                    break;
            }
        }
        return RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
    }

    private static String directionAttribute(RtpTransceiver.RtpTransceiverDirection direction) {
        switch (direction) {
            case SEND_ONLY:
                return "sendonly";
            case RECV_ONLY:
                return "recvonly";
            case INACTIVE:
                return "inactive";
            default:
                return "sendrecv";
        }
    }

    private static boolean sends(RtpTransceiver.RtpTransceiverDirection direction) {
        return direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                || direction == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
    }

    private static boolean receives(RtpTransceiver.RtpTransceiverDirection direction) {
        return direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                || direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY;
    }

    private String randomToken(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return token.toString();
    }

    private String randomFingerprint() {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            hex.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
        }
        return hex.toString();
    }
}
