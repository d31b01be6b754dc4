/*
 * Drives VodkaUnity the way a Unity game does and checks the JSON replies that reach VodkaHandler
 * methods. It runs against a VoiceServer created for each test, which keeps its files in a
 * temporary folder and reports client state through its "list" command. Before each test, a
 * Robolectric activity becomes UnityPlayer's current activity, RECORD_AUDIO is granted and the
 * VodkaSDK singleton is reset, so every test configures and logs in anew. After each test, the
 * channel is left, the server is stopped and the singleton is reset again. Peer plays a second
 * member over the raw framed, encrypted socket protocol, so notifications can be checked from the
 * other side.
 */
package com.ixtefen.android.vodka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.google.protobuf.MessageLite;
import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.LoginResponseData;
import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.network.HttpClient;
import com.ixtefen.android.vodka.utils.EncryptionUtil;
import com.unity3d.player.UnityPlayer;
import com.velvitix.crgame.testing.UnityMessages;
import com.velvitix.crgame.voiceserver.VoiceServer;

import timber.log.Timber;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.audio.JavaAudioDeviceModule;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import protocommon.Common;
import prototcp.Signalingservice;
import prototcp.Signalingservice.ESignaling.Proto;

/** The voice jobs as Unity calls VodkaUnity, against the voice server stand-in started here. */
@RunWith(RobolectricTestRunner.class)
public class VoiceChatTest {
    @Rule
    public UnityMessages unity = new UnityMessages();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VoiceServer server;

    @Before
    public void setUp() throws Exception {
        server = new VoiceServer(0, 0, folder.getRoot());
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The permission is granted on the shadow application, so the SDK sees the microphone
        // permission as held.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        freshGame();
    }

    @After
    public void tearDown() throws Exception {
        // LeaveChannel runs before the server stops, and it also runs after tests that never
        // joined or that already left.
        VodkaUnity.LeaveChannel();
        server.stop();
        freshGame();
    }

    /** A new SDK singleton and no log tree, as in a game that has just started. */
    private static void freshGame() throws Exception {
        // Clears the private static "instance" field by reflection so the next
        // VodkaSDK.getInstance builds a new SDK. uprootAll removes every planted Timber tree.
        Field instance = VodkaSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Timber.uprootAll();
    }

    /**
     * Configures as the given user with the given app secret against this server's HTTP URL, then
     * returns the first OnConfigResult reply, waiting up to 20 seconds for it.
     */
    private String configure(String user, String secret) {
        VodkaUnity.Configure("app1", "key1", user, new VodkaConfig.Builder().setHttpServer(server.httpUrl())
                .setAppKey("k1").setAppSecret(secret).setServerId(1).build());
        return unity.await("VodkaHandler.OnConfigResult", 20000);
    }

    /**
     * Configures as "me" with the correct secret and joins. The join reply must carry code 0 and
     * this channel id, and it must list each given member id.
     */
    private void join(String channel, String... members) {
        assertEquals("{\"resultCode\":0,\"message\":\"Init successful\"}", configure("me", "s1"));
        VodkaUnity.JoinChannel(channel);
        String result = unity.await("VodkaHandler.OnJoinResult", 10000);
        assertTrue(result, result.startsWith("{\"resultCode\":0,\"message\":\"\",\"channelInfo\":{\"channelID\":\"" + channel + "\"}"));
        for (String member : members) {
            assertTrue(result, result.contains("{\"memberID\":\"" + member + "\""));
        }
    }

    /** The next message to Unity by that name that contains the text. */
    private String await(String method, String text) {
        // Replies for the same method that lack the text are dropped, so a test can skip older
        // notifications such as a reply for a previous join.
        for (String message; ; ) {
            if ((message = unity.await("VodkaHandler." + method, 10000)).contains(text)) {
                return message;
            }
        }
    }

    /**
     * Polls the server listing up to 500 times, 10 ms apart (about 5 seconds). Each round runs
     * pending main-looper tasks so work the SDK posts to the main thread can reach the server. The
     * final assert prints the last listing on failure.
     */
    private void awaitServer(String text) throws InterruptedException {
        for (int i = 0; i < 500 && !server.command("list").contains(text); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(server.command("list"), server.command("list").contains(text));
    }

    @Test
    public void loginJoinAndDiagnostics() throws Exception {
        // After a successful join, the server's events.log should mention VodkaAuth, and the
        // diagnostic getters should report the login's signaling address and this member.
        join("room1", "me");
        assertTrue(new String(Files.readAllBytes(new File(folder.getRoot(), "events.log").toPath())).contains("VodkaAuth"));
        assertEquals("me", VodkaUnity.GetCurrentMemberIds());
        assertEquals("127.0.0.1", VodkaUnity.GetVoiceServerIp());
        assertEquals(server.signalingPort(), VodkaUnity.GetVoiceServerPort());
        assertTrue(VodkaUnity.GetAlgorithmInfo(), VodkaUnity.GetAlgorithmInfo().contains("AEC3"));
        assertTrue(VodkaUnity.GetSdkLogContent(5), VodkaUnity.GetSdkLogContent(5).startsWith("vodka_sdk.log"));
        assertFalse(VodkaUnity.dumpThreadStates("t")); // native diagnostics: the code's fallback
    }

    @Test
    public void complexEnvironmentAndCheckAndJoin() {
        configure("me", "s1");
        // Joining with a second argument of 1 leads to AUDIO_NS_ALG 2 in the effective join
        // parameters. The later CheckAndJoinChannel leads to 0.
        VodkaUnity.JoinChannel("room2", 1);
        await("OnJoinResult", "room2");
        assertTrue(String.join(",", VodkaUnity.GetEffectiveJoinRoomParams()).contains("AUDIO_NS_ALG,2"));
        VodkaUnity.CheckAndJoinChannel("room3");
        // The match is on the exact channelID field, so a leftover room2 reply is skipped.
        await("OnJoinResult", "\"channelID\":\"room3\"");
        assertTrue(String.join(",", VodkaUnity.GetEffectiveJoinRoomParams()).contains("AUDIO_NS_ALG,0"));
    }

    @Test
    public void membersJoinSpeakAndLeave() throws Exception {
        try (Peer other = new Peer(server, "other")) {
            // The peer joins first, so "other" must appear in the join reply's member list rather
            // than as a member-change event.
            other.join("room1");
            join("room1", "other", "me");
            // Members already in the channel must arrive only with the join result, so no
            // OnMemberChange may have reached Unity yet.
            assertTrue(unity.all().toString(), unity.all().stream().noneMatch(line -> line.contains("OnMemberChange")));
            assertTrue(VodkaUnity.GetCurrentMemberInfos(), VodkaUnity.GetCurrentMemberInfos().contains("other\tANDROID"));
            // The peer tells "me" it is speaking, and Unity should then get OnMemberChange with
            // eventType 2 for "other".
            other.send(Proto.Proto_SYNC_SPEAKING_STATUS, Signalingservice.SyncSpeakingStatusReq.newBuilder()
                    .setIsSpeaking(true).addChannelMates("me").build());
            await("OnMemberChange", "\"memberID\":\"other\"},\"eventType\":2");
            // Firing the local voice-detector callbacks makes the SDK send OnSpeakingStart to
            // Unity. The server forwards the SDK's speaking status to the peer as
            // OTHER_SYNC_SPEAKING_STATUS.
            speak(true);
            unity.await("VodkaHandler.OnSpeakingStart", 5000);
            // The peer may still hold earlier "not speaking" syncs, so notifications are read
            // until one says speaking. Each read fails after 5 seconds without a matching command.
            while (!Signalingservice.OtherSyncSpeakingStatusNty.parseFrom(
                    other.await(Proto.Proto_OTHER_SYNC_SPEAKING_STATUS).getContent()).getIsSpeaking()) {
                // an earlier "not speaking" sync
            }
            speak(false);
            unity.await("VodkaHandler.OnSpeakingStop", 5000);
            // Once the detector reports silence, the next status the peer gets must be "not
            // speaking".
            assertFalse(Signalingservice.OtherSyncSpeakingStatusNty.parseFrom(
                    other.await(Proto.Proto_OTHER_SYNC_SPEAKING_STATUS).getContent()).getIsSpeaking());
        }
        // Closing the peer's socket must reach Unity as OnMemberChange with eventType 1 for
        // "other".
        await("OnMemberChange", "\"memberID\":\"other\"},\"eventType\":1");
        try (Peer late = new Peer(server, "late")) {
            late.join("room1");
            // A member who joins after "me" arrives as eventType 0, with its platform.
            await("OnMemberChange", "{\"memberID\":\"late\",\"platform\":\"ANDROID\"},\"eventType\":0}");
            assertTrue(VodkaUnity.GetCurrentMemberInfos(), VodkaUnity.GetCurrentMemberInfos().contains("late\tANDROID"));
        }
    }

    @Test
    public void microphoneSpeakerAndPause() throws Exception {
        join("room1", "me");
        // Each control is checked through the server's listing of this client's state. The listing
        // is awaited because the change reaches the server later.
        VodkaUnity.SetReleaseMicWhenMute(true);
        VodkaUnity.MicControl(true);
        awaitServer("microphone open");
        assertTrue(VodkaUnity.isMicrophoneEnabled());
        VodkaUnity.SpeakerControl(false);
        awaitServer("speaker muted");
        assertFalse(VodkaUnity.isSpeakerphoneOn());
        VodkaUnity.SpeakerControl(true);
        VodkaUnity.SetPlayVolume(5);
        // pauseChannel returns 0 at once and reports OnChannelPauseResult separately. While
        // paused, the server must see the microphone closed and the speaker muted, and resuming
        // must bring both back.
        assertEquals(0, VodkaUnity.pauseChannel());
        assertEquals("{\"resultCode\":0,\"message\":\"\"}", unity.await("VodkaHandler.OnChannelPauseResult", 5000));
        awaitServer("microphone closed, speaker muted");
        assertEquals(0, VodkaUnity.resumeChannel());
        assertEquals("{\"resultCode\":0,\"message\":\"\"}", unity.await("VodkaHandler.OnChannelResumeResult", 5000));
        awaitServer("microphone open, speaker on");
    }

    @Test
    public void muteReportAndReceivers() throws Exception {
        try (Peer other = new Peer(server, "other")) {
            other.join("room1");
            join("room1", "other");
            VodkaUnity.SetUserVolume("other", 3);
            // Muting "other" must answer Unity with isMute true and reach the peer as OTHER_MUTE
            // naming "me".
            VodkaUnity.MuteOther(true, new String[] {"other"});
            assertTrue(unity.await("VodkaHandler.OnMuteUserResult", 5000).contains("\"isMute\":true"));
            assertEquals("me", Signalingservice.OtherMuteNfy.parseFrom(other.await(Proto.Proto_OTHER_MUTE).getContent()).getAccountId());
            // A report must reach the reported peer as REPORTED, with "me" as the reporter.
            VodkaUnity.Report("other");
            assertEquals("me", Signalingservice.ReportedNty.parseFrom(other.await(Proto.Proto_REPORTED).getContent()).getReporter());
            // A first argument of false selects the listed receivers instead of all members, so
            // the server must list only "other" as a receiver.
            VodkaUnity.SetVoiceReceivers(false, new String[] {"other"});
            awaitServer("receivers [other]");
        }
    }

    @Test
    public void leaveReconnectAndKick() throws Exception {
        join("room1", "me");
        // A join refused for its empty channel id leaves the joined session as it is.
        VodkaUnity.JoinChannel("");
        assertTrue(unity.await("VodkaHandler.OnJoinResult", 5000).startsWith("{\"resultCode\":" + ErrorCode.INVALID_PARAMETER.getCode()));
        // The refused join must leave the joined session untouched, so resume still returns 0.
        assertEquals(0, VodkaUnity.resumeChannel());
        VodkaUnity.LeaveChannel();
        // OnLeaveChannel carries the id of the channel that was left, as a JSON string.
        assertEquals("\"room1\"", unity.await("VodkaHandler.OnLeaveChannel", 5000));
        VodkaUnity.JoinChannel("room1");
        unity.await("VodkaHandler.OnJoinResult", 10000);
        // After the server's "drop me" command, Unity must get OnStartReconnect and then an
        // OnReconnectResult with code 0.
        server.command("drop me");
        unity.await("VodkaHandler.OnStartReconnect", 10000);
        assertTrue(unity.await("VodkaHandler.OnReconnectResult", 20000).contains("\"resultCode\":0"));
        // The server's "kick me" command must reach Unity as OnKickoff with code 4001.
        server.command("kick me");
        assertEquals("{\"resultCode\":4001,\"message\":\"Account multi login\"}", unity.await("VodkaHandler.OnKickoff", 5000));
    }

    @Test
    public void joinAnswerWithoutSdpFailsAndLeaveClosesTheConnection() throws Exception {
        configure("me", "s1");
        // Reads the SDK's private RoomSession so the login context can point signaling at a socket
        // this test serves itself. The net configs from the real login are kept.
        RoomSession session = (RoomSession) field(VodkaSDK.getInstance(), "roomSession");
        // A signaling server that takes the join but answers it without SDP.
        try (ServerSocket signaling = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            session.updateLoginContext("me", new LoginResponseData("127.0.0.1", signaling.getLocalPort(), "t", session.getLoginNetConfigs()));
            VodkaUnity.JoinChannel("room1");
            // accept waits at most 10 seconds for the SDK to connect.
            signaling.setSoTimeout(10000);
            try (Socket socket = signaling.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // Reads frames by their leading protocol byte until the first SIGNALING frame.
                // Heartbeats are a single byte and are echoed back; any other frame, the INIT, has
                // an int length and a payload that is skipped. More than ten frames before a
                // signaling frame fails the test.
                for (int head, frames = 0; (head = in.read()) != Common.EProtocol.Proto.SIGNALING_VALUE; frames++) {
                    assertTrue("no join", frames < 10);
                    if (head == Common.EProtocol.Proto.HEARTBEAT_VALUE) {
                        out.writeByte(head);
                    } else {
                        in.skipNBytes(in.readInt()); // INIT
                    }
                }
                // Skips the join request's payload. The reply is an encrypted MessageNotify for
                // JOIN_Channel whose JoinChannelResp has a channel id but no SDP. It is framed
                // like the SDK's own frames: a protocol byte, an int length, then the bytes.
                in.skipNBytes(in.readInt()); // the join
                byte[] answer = EncryptionUtil.encrypt(Common.MessageNotify.newBuilder().setCmd(Proto.Proto_JOIN_Channel_VALUE)
                        .setContent(Signalingservice.JoinChannelResp.newBuilder().setChannelId("room1").build().toByteString())
                        .build().toByteArray());
                out.writeByte(Common.EProtocol.Proto.SIGNALING_VALUE);
                out.writeInt(answer.length);
                out.write(answer);
                assertTrue(unity.await("VodkaHandler.OnJoinResult", 10000).startsWith(
                        "{\"resultCode\":" + ErrorCode.JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED.getCode()));

                // Leaving closes the connection that the failed join left open.
                VodkaUnity.LeaveChannel();
                // Reading until end of stream shows that the SDK closed the socket. A read that
                // blocks past the 1 second timeout throws SocketTimeoutException and fails the
                // test.
                socket.setSoTimeout(1000);
                while (in.read() >= 0) {
                    // heartbeats sent before the leave
                }
            }
        }
    }

    @Test
    public void pcmDump() throws Exception {
        join("room1", "me");
        assertTrue(VodkaUnity.isPcmDumpEnabled());
        // Writes a small capture file into the cache directory's vodka_pcm_dump folder, so there
        // is a file to upload.
        File dumps = new File(RuntimeEnvironment.getApplication().getCacheDir(), "vodka_pcm_dump");
        dumps.mkdirs();
        Files.write(new File(dumps, "capture.pcm").toPath(), new byte[] {1, 2, 3});
        assertTrue(VodkaUnity.isPcmDumpFilesExist());
        // The upload must report STARTED and then SUCCESS, and the server stores it as
        // PcmDumpUpload/me.zip. Cancelling after the upload has finished returns false.
        assertTrue(VodkaUnity.uploadPcmDumpFiles());
        assertTrue(unity.await("VodkaHandler.OnPcmDumpUploadStatus", 5000).contains("STARTED"));
        assertTrue(unity.await("VodkaHandler.OnPcmDumpUploadStatus", 5000).contains("SUCCESS"));
        assertTrue(new File(folder.getRoot(), "PcmDumpUpload/me.zip").length() > 0);
        assertFalse(VodkaUnity.cancelPcmDumpUploadFiles());
        assertTrue(VodkaUnity.deletePcmDumpFiles());
        assertFalse(VodkaUnity.isPcmDumpFilesExist());
    }

    @Test
    public void loginRefused() {
        // A wrong app secret must fail the login with INVALID_PARAMETER's code.
        assertTrue(configure("me", "wrong").startsWith("{\"resultCode\":" + ErrorCode.INVALID_PARAMETER.getCode()));
    }

    @Test
    public void callsWhileNotJoinedAndEmptyChannel() {
        // Configured but never joined: pause returns INVALID_STATE, the microphone stays off,
        // muting replies "Channel is not connected", and the member id list is empty.
        configure("me", "s1");
        VodkaUnity.JoinChannel("");
        assertTrue(unity.await("VodkaHandler.OnJoinResult", 5000).startsWith("{\"resultCode\":" + ErrorCode.INVALID_PARAMETER.getCode()));
        assertEquals(ErrorCode.INVALID_STATE.getCode(), VodkaUnity.pauseChannel());
        VodkaUnity.MicControl(true);
        assertFalse(VodkaUnity.isMicrophoneEnabled());
        VodkaUnity.MuteOther(true, new String[] {"other"});
        assertTrue(unity.await("VodkaHandler.OnMuteUserResult", 5000).contains("\"message\":\"Channel is not connected\""));
        assertEquals("", VodkaUnity.GetCurrentMemberIds());
    }

    /** The player speaks: the device's voice detector (whose callbacks the WebRTC stand-in keeps) fires. */
    private static void speak(boolean speaking) throws Exception {
        // Reaches the audio device module inside the SDK's WebRTC engine by reflection. It then
        // calls every configured speaking-state callback with the given state.
        Object adm = field(field(VodkaSDK.getInstance(), "webRTCEngine"), "audioDeviceModule");
        for (Object config : (Object[]) field(adm, "speakerDetectorConfigs")) {
            ((JavaAudioDeviceModule.SpeakingStateCallback) field(config, "callback")).onSpeakingStateChanged(speaking);
        }
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so fields declared in a
        // superclass are not found; setAccessible allows private fields.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** A second member that speaks the wire protocol itself. */
    static class Peer implements AutoCloseable {
        /**
         * The reader thread adds every decrypted non-heartbeat message here, and await takes
         * messages from it.
         */
        final BlockingQueue<Common.MessageNotify> received = new LinkedBlockingQueue<>();
        final Socket socket;
        final DataOutputStream out;

        Peer(VoiceServer server, String accountId) throws Exception {
            // Logs in over HTTP as the given account with the app key and secret to get the
            // signaling address and token. It then connects and sends the token in an encrypted
            // INIT frame before starting the reader.
            LoginResponseData login = new HttpClient(new VodkaConfig.Builder().setHttpServer(server.httpUrl())
                    .setAppKey("k1").setAppSecret("s1").build(), "0.5.4").majorLogin(accountId).data;
            socket = new Socket(login.signalingIP, login.signalingPort);
            out = new DataOutputStream(socket.getOutputStream());
            frame(Common.EProtocol.Proto.INIT_VALUE, login.token.getBytes(StandardCharsets.UTF_8));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            Thread reader = new Thread(() -> {
                try {
                    // Each frame starts with a protocol byte. Heartbeats have no body; any other
                    // frame has an int length and encrypted MessageNotify bytes. The loop ends at
                    // end of stream or on any exception, such as when the socket is closed.
                    for (int head; (head = in.read()) >= 0; ) {
                        if (head != Common.EProtocol.Proto.HEARTBEAT_VALUE) {
                            byte[] data = new byte[in.readInt()];
                            in.readFully(data);
                            received.add(Common.MessageNotify.parseFrom(EncryptionUtil.decrypt(data)));
                        }
                    }
                } catch (Exception ignored) {
                    // closed
                }
            });
            // A daemon thread blocked on an open socket does not keep the JVM from exiting.
            reader.setDaemon(true);
            reader.start();
        }

        void join(String channel) throws Exception {
            // Sends a minimal send-only audio SDP offer, and fails unless the join reply's ret is
            // 0.
            send(Proto.Proto_JOIN_Channel, Signalingservice.JoinChannelReq.newBuilder().setChannelId(channel)
                    .setOffer(Common.RTCSessionDescription.newBuilder().setType(Common.EVoiceService.SDP.SDP_OFFER)
                            .setSdp("v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendonly\r\n")).build());
            assertEquals(0, await(Proto.Proto_JOIN_Channel).getRet());
        }

        void send(Proto cmd, MessageLite message) throws Exception {
            // Requests go out as SIGNALING frames that hold a ProtoReq with the command number and
            // the message bytes. Replies come back as MessageNotify.
            frame(Common.EProtocol.Proto.SIGNALING_VALUE, Common.ProtoReq.newBuilder().setCmd(cmd.getNumber())
                    .setData(message.toByteString()).build().toByteArray());
        }

        Common.MessageNotify await(Proto cmd) throws InterruptedException {
            // Messages for other commands are taken from the queue and lost. The AssertionError
            // comes only once no message at all has arrived for 5 seconds.
            for (Common.MessageNotify m; (m = received.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (m.getCmd() == cmd.getNumber()) {
                    return m;
                }
            }
            throw new AssertionError("no " + cmd);
        }

        private void frame(int protocol, byte[] plain) throws Exception {
            byte[] payload = EncryptionUtil.encrypt(plain);
            // Locking the stream keeps the three writes of one frame together when frames are sent
            // from more than one thread.
            synchronized (out) {
                out.writeByte(protocol);
                out.writeInt(payload.length);
                out.write(payload);
                out.flush();
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the socket also ends the reader thread, because its read then returns -1 or
            // throws.
            socket.close();
        }
    }
}
