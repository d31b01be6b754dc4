// Stand-in for the game's TCP signaling server (part of the voice server stand-in, see VoiceServer):
// frames of [protocol byte][int32 length][AES payload], a bare heartbeat byte, channels and members kept
// for real, notifications relayed between the members of a channel, SDP answers made from the offers.
package com.velvitix.crgame.voiceserver;

import com.google.protobuf.ByteString;
import com.ixtefen.android.vodka.utils.EncryptionUtil;
import com.ixtefen.android.vodka.utils.SdpCompressionUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import protocommon.Common;
import prototcp.Signalingservice;
import prototcp.Signalingservice.ESignaling.Proto;

import static prototcp.Signalingservice.ESignaling.Proto.*;

class SignalingServer {
    private static final int HEARTBEAT = Common.EProtocol.Proto.HEARTBEAT_VALUE;
    private static final int SIGNALING = Common.EProtocol.Proto.SIGNALING_VALUE;
    private static final int ACCOUNT = Common.EProtocol.Proto.ACCOUNT_VALUE;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final VoiceServer server;
    private final ServerSocket serverSocket;
    private final Set<Member> connections = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Member>> channels = new LinkedHashMap<>(); // guarded by itself

    SignalingServer(VoiceServer server, int port) throws IOException {
        this.server = server;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Member member = new Member(serverSocket.accept());
                    connections.add(member);
                    Thread thread = new Thread(member, "voice-signaling-connection");
                    thread.setDaemon(true);
                    thread.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "voice-signaling-accept");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        connections.forEach(Member::close);
    }

    String list() {
        synchronized (channels) {
            return "channels " + channels.keySet().stream()
                    .map(id -> id + " " + channels.get(id).values().stream().map(Member::toString).toList()).toList();
        }
    }

    int drop(String accountId) {
        List<Member> found = find(accountId);
        found.forEach(Member::close);
        return found.size();
    }

    int kick(String accountId, int code) {
        List<Member> found = find(accountId);
        found.forEach(m -> m.send(ACCOUNT, code, 0, ByteString.EMPTY));
        return found.size();
    }

    private List<Member> find(String accountId) {
        return connections.stream().filter(m -> accountId.equals(m.accountId)).toList();
    }

    /** One client connection; after a join, also that account's place in its channel. */
    private class Member implements Runnable {
        private final Socket socket;
        private final DataOutputStream out;
        private final String ufrag = randomText(8);
        private final String pwd = randomText(24);
        private final String fingerprint = fingerprint();
        private volatile Common.RTCSessionDescription lastOffer;
        private volatile String accountId;
        private String platform = "";
        private String channelId;
        private volatile boolean microphoneOpen;
        private volatile boolean speakerMuted;
        private volatile List<String> receivers = List.of();
        private volatile boolean receiveAll = true;

        Member(Socket socket) throws IOException {
            this.socket = socket;
            socket.setSoTimeout(15_000); // a client sends a heartbeat every few seconds
            out = new DataOutputStream(socket.getOutputStream());
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                for (int head; (head = in.read()) >= 0; ) {
                    if (head == HEARTBEAT) {
                        sendHeartbeat();
                        continue;
                    }
                    int length = in.readInt();
                    if (length <= 0 || length > 10 * 1024 * 1024) {
                        throw new IOException("bad frame length " + length);
                    }
                    byte[] data = new byte[length];
                    in.readFully(data);
                    byte[] plain = EncryptionUtil.decrypt(data);
                    if (head == Common.EProtocol.Proto.INIT_VALUE) {
                        String[] session = server.sessions.get(new String(plain, StandardCharsets.UTF_8));
                        if (session == null) {
                            VoiceServer.log("INIT with an unknown token: closing");
                            return;
                        }
                        accountId = session[0];
                        platform = session[1];
                        VoiceServer.log(accountId + " connected");
                        sendHeartbeat();
                    } else if (head == SIGNALING && accountId != null) {
                        Common.ProtoReq req = Common.ProtoReq.parseFrom(plain);
                        handle(Proto.forNumber(req.getCmd()), req.getData());
                    } else {
                        VoiceServer.log("unexpected frame " + head + (accountId == null ? " before INIT" : ""));
                    }
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    VoiceServer.log((accountId != null ? accountId : "connection") + ": " + e);
                }
            } finally {
                close();
                connections.remove(this);
                leave();
                VoiceServer.log((accountId != null ? accountId : "connection") + " disconnected");
            }
        }

        private void handle(Proto cmd, ByteString data) throws Exception {
            if (cmd == null) {
                VoiceServer.log(accountId + ": unknown command");
                return;
            }
            switch (cmd) {
                case Proto_JOIN_Channel:
                    join(Signalingservice.JoinChannelReq.parseFrom(data));
                    break;
                case Proto_TRICKLE: {
                    // Answered with this server's own candidate for the same m-line.
                    Common.ICECandidateInit theirs = Signalingservice.TrickleReq.parseFrom(data).getIceCandidateInit();
                    send(SIGNALING, Proto_TRICKLE_VALUE, 0, trickle(theirs.getSdpMid(), theirs.getSdpMLineIndex()));
                    break;
                }
                case Proto_UPDATE_SDP: {
                    lastOffer = Signalingservice.UpdateSDPReq.parseFrom(data).getOffer();
                    send(SIGNALING, Proto_UPDATE_SDP_VALUE, 0, Signalingservice.UpdateSDPResp.newBuilder()
                            .setAnswer(describe(lastOffer, others(), Common.EVoiceService.SDP.SDP_ANSWER)).build().toByteString());
                    break;
                }
                case Proto_SERVER_UPDATE_SDP:
                    VoiceServer.log(accountId + " answered a server offer");
                    break;
                case Proto_CHANGE_MICROPHONE_STATUS:
                    microphoneOpen = Signalingservice.ChangeMicrophoneStatusReq.parseFrom(data).getIsOpen();
                    VoiceServer.log(accountId + " microphone " + (microphoneOpen ? "open" : "closed"));
                    break;
                case Proto_CHANGE_SPEAKER_MUTE_STATUS:
                    speakerMuted = Signalingservice.ChangeSpeakerMuteStatusReq.parseFrom(data).getIsMute();
                    VoiceServer.log(accountId + " speaker " + (speakerMuted ? "muted" : "on"));
                    break;
                case Proto_SET_RECEIVER: {
                    Signalingservice.SetReceiverReq req = Signalingservice.SetReceiverReq.parseFrom(data);
                    receivers = req.getAccountIdsList();
                    receiveAll = req.getIsAll();
                    VoiceServer.log(accountId + " voice receivers " + (receiveAll ? "all" : receivers));
                    break;
                }
                case Proto_SYNC_SPEAKING_STATUS: {
                    Signalingservice.SyncSpeakingStatusReq req = Signalingservice.SyncSpeakingStatusReq.parseFrom(data);
                    ByteString nty = Signalingservice.OtherSyncSpeakingStatusNty.newBuilder()
                            .setAccountId(accountId).setIsSpeaking(req.getIsSpeaking()).build().toByteString();
                    relay(req.getChannelMatesList(), Proto_OTHER_SYNC_SPEAKING_STATUS_VALUE, nty);
                    break;
                }
                case Proto_MUTE:
                    relay(Signalingservice.ChannelMuteReq.parseFrom(data).getAccountIdsList(), Proto_OTHER_MUTE_VALUE,
                            Signalingservice.OtherMuteNfy.newBuilder().setAccountId(accountId).build().toByteString());
                    break;
                case Proto_UNMUTE:
                    relay(Signalingservice.ChannelUnMuteReq.parseFrom(data).getAccountIdsList(), Proto_OTHER_UNMUTE_VALUE,
                            Signalingservice.OtherUnMuteNfy.newBuilder().setAccountId(accountId).build().toByteString());
                    break;
                case Proto_REPORT:
                    relay(Signalingservice.ChannelReportReq.parseFrom(data).getAccountIdsList(), Proto_REPORTED_VALUE,
                            Signalingservice.ReportedNty.newBuilder().setReporter(accountId).build().toByteString());
                    break;
                case Proto_REPORT_METRICS: {
                    Signalingservice.ReportMetricsReq m = Signalingservice.ReportMetricsReq.parseFrom(data);
                    VoiceServer.log(accountId + " metrics delay=" + m.getDelay() + " dropRate=" + m.getDropRate()
                            + " jitter=" + m.getJitter() + " ping=" + m.getPing());
                    break;
                }
                default:
                    VoiceServer.log(accountId + ": unexpected command " + cmd);
            }
        }

        private void join(Signalingservice.JoinChannelReq req) throws Exception {
            Signalingservice.JoinChannelResp.Builder resp = Signalingservice.JoinChannelResp.newBuilder()
                    .setChannelId(req.getChannelId());
            if (req.getChannelId().isEmpty()) {
                send(SIGNALING, Proto_JOIN_Channel_VALUE, 1, resp.build().toByteString());
                return;
            }
            leave();
            Member replaced;
            List<Member> others;
            synchronized (channels) {
                Map<String, Member> members = channels.computeIfAbsent(req.getChannelId(), id -> new LinkedHashMap<>());
                replaced = members.put(accountId, this);
                if (replaced != null) {
                    replaced.channelId = null; // the same account again (a reconnect): no leave, no join
                }
                channelId = req.getChannelId();
                others = new ArrayList<>(members.values());
                others.remove(this);
                Signalingservice.ChannelInfo.Builder info = Signalingservice.ChannelInfo.newBuilder();
                members.values().forEach(m -> info.addAccountIds(m.accountId).putPlatforms(m.accountId, m.platform));
                resp.setChannelInfo(info);
            }
            if (replaced != null) {
                replaced.close();
            }
            List<String> otherIds = others.stream().map(m -> m.accountId).toList();
            lastOffer = req.getOffer();
            resp.setAnswer(describe(lastOffer, otherIds, Common.EVoiceService.SDP.SDP_ANSWER));
            send(SIGNALING, Proto_JOIN_Channel_VALUE, 0, resp.build().toByteString());
            send(SIGNALING, Proto_TRICKLE_VALUE, 0, trickle("0", 0));
            VoiceServer.log(accountId + " joined " + req.getChannelId() + " with " + otherIds);
            if (replaced == null) {
                ByteString nty = Signalingservice.OtherJoinChannelNty.newBuilder()
                        .setAccountId(accountId).setPlatform(platform).build().toByteString();
                others.forEach(m -> m.send(SIGNALING, Proto_OTHER_JOIN_Channel_VALUE, 0, nty));
                others.forEach(Member::renegotiate);
            }
        }

        /** Leaves the channel (a leave, a new join, or a closed connection); the others are told. */
        private void leave() {
            List<Member> others;
            String left;
            synchronized (channels) {
                Map<String, Member> members = channelId == null ? null : channels.get(channelId);
                if (members == null || members.get(accountId) != this) {
                    return;
                }
                members.remove(accountId);
                if (members.isEmpty()) {
                    channels.remove(channelId);
                }
                others = new ArrayList<>(members.values());
                left = channelId;
                channelId = null;
            }
            VoiceServer.log(accountId + " left " + left);
            ByteString nty = Signalingservice.OtherLeaveChannelNty.newBuilder().setAccountId(accountId)
                    .setReason(Signalingservice.ESignaling.LeaveReason.LeaveReason_LEAVE).build().toByteString();
            others.forEach(m -> m.send(SIGNALING, Proto_OTHER_LEAVE_Channel_VALUE, 0, nty));
            others.forEach(Member::renegotiate);
        }

        /** A server offer (cmd 15) with the streams of the channel's other members as they are now. */
        private void renegotiate() {
            Common.RTCSessionDescription offer = lastOffer;
            if (offer != null) {
                send(SIGNALING, Proto_SERVER_UPDATE_SDP_VALUE, 0, Signalingservice.UpdateSDPReq.newBuilder()
                        .setOffer(describe(offer, others(), Common.EVoiceService.SDP.SDP_OFFER)).build().toByteString());
            }
        }

        /** Sends the notification to those of the account ids that are in this member's channel. */
        private void relay(List<String> accountIds, int cmd, ByteString content) {
            List<Member> targets = new ArrayList<>();
            synchronized (channels) {
                Map<String, Member> members = channelId == null ? null : channels.get(channelId);
                for (String id : accountIds) {
                    Member m = members == null ? null : members.get(id);
                    if (m != null && m != this) {
                        targets.add(m);
                    }
                }
            }
            VoiceServer.log(accountId + " -> " + Proto.forNumber(cmd) + " to " + targets.stream().map(m -> m.accountId).toList());
            targets.forEach(m -> m.send(SIGNALING, cmd, 0, content));
        }

        private ByteString trickle(String sdpMid, int sdpMLineIndex) {
            return Signalingservice.TrickleReq.newBuilder().setIceCandidateInit(Common.ICECandidateInit.newBuilder()
                    .setCandidate(candidate()).setSdpMid(sdpMid).setSdpMLineIndex(sdpMLineIndex)
                    .setUsernameFragment(ufrag)).build().toByteString();
        }

        /** Host candidate naming this server; the signaling port stands in for a media port. */
        private String candidate() {
            return "candidate:1 1 udp 2130706431 127.0.0.1 " + port() + " typ host";
        }

        /** The account ids of the other members of this member's channel. */
        private List<String> others() {
            List<String> others = new ArrayList<>();
            synchronized (channels) {
                Map<String, Member> members = channelId == null ? null : channels.get(channelId);
                if (members != null) {
                    members.keySet().stream().filter(id -> !id.equals(accountId)).forEach(others::add);
                }
            }
            return others;
        }

        /**
         * An answer to the client's offer, or a server offer for the same m-sections: the client's
         * directions reversed, codecs and mids kept, this server's ICE credentials, DTLS role and
         * candidate; each section the server sends on carries the stream of one other member
         * (server-sfu-sid-<account id>).
         */
        private Common.RTCSessionDescription describe(Common.RTCSessionDescription offer, List<String> others,
                                                      Common.EVoiceService.SDP type) {
            // Each call starts a new random session id at version 2. An updated server offer
            // therefore neither keeps the earlier o= session id nor raises its version, which SDP
            // offer/answer requires of a changed description in the same session.
            StringBuilder sdp = new StringBuilder("v=0\r\no=- " + Math.abs(RANDOM.nextLong())
                    + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
            int section = -1;
            int slot = 0;
            for (String line : SdpCompressionUtil.decodeSessionDescription(offer).split("\r?\n")) {
                if (line.startsWith("m=")) {
                    section++;
                    String[] parts = line.split(" ", 3);
                    sdp.append(parts[0]).append(" 9 ").append(parts.length > 2 ? parts[2] : "").append("\r\n")
                            .append("c=IN IP4 127.0.0.1\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd)
                            .append("\r\na=fingerprint:sha-256 ").append(fingerprint)
                            .append(type == Common.EVoiceService.SDP.SDP_OFFER ? "\r\na=setup:actpass\r\n" : "\r\na=setup:passive\r\n");
                    if (section == 0) {
                        sdp.append("a=").append(candidate()).append("\r\n");
                    }
                } else if (line.equals("a=sendonly")) {
                    sdp.append("a=recvonly\r\n");
                } else if (line.equals("a=recvonly")) {
                    sdp.append("a=sendonly\r\n");
                    if (slot < others.size()) {
                        sdp.append("a=msid:server-sfu-sid-").append(others.get(slot++)).append(" audio").append(slot).append("\r\n");
                    }
                } else if (section < 0 ? line.startsWith("a=group:") || line.startsWith("a=msid-semantic")
                        : line.matches("a=(mid|rtpmap|fmtp|rtcp-fb|extmap|rtcp-mux|sctp-port|max-message-size|sendrecv|inactive).*")) {
                    sdp.append(line).append("\r\n");
                }
            }
            return SdpCompressionUtil.buildSessionDescription(type, sdp.toString(), offer.getSdpIsCompressed());
        }

        private void sendHeartbeat() throws IOException {
            synchronized (out) {
                out.writeByte(HEARTBEAT);
                out.flush();
            }
        }

        /** [protocol][length][AES(MessageNotify)]; a failed write closes this connection. */
        void send(int protocol, int cmd, int ret, ByteString content) {
            try {
                byte[] payload = EncryptionUtil.encrypt(Common.MessageNotify.newBuilder().setProtocol(protocol)
                        .setCmd(cmd).setRet(ret).setContent(content).build().toByteArray());
                synchronized (out) {
                    out.writeByte(protocol);
                    out.writeInt(payload.length);
                    out.write(payload);
                    out.flush();
                }
            } catch (Exception e) {
                close();
            }
        }

        @Override
        public String toString() {
            return accountId + " (" + platform + ", microphone " + (microphoneOpen ? "open" : "closed") + ", speaker "
                    + (speakerMuted ? "muted" : "on") + ", receivers " + (receiveAll ? "all" : receivers) + ")";
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The result is 32 random bytes as colon-separated hex pairs, the length of a SHA-256 digest,
     * but it is the hash of no certificate. An SDP fingerprint names the hash of the certificate
     * used in the DTLS handshake, so no handshake could be checked against this one.
     */
    private static String fingerprint() {
        StringBuilder fingerprint = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            fingerprint.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        }
        return fingerprint.toString();
    }

    private static String randomText(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return text.toString();
    }
}
