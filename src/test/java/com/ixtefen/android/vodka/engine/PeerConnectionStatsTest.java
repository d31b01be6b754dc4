/*
 * Drives PeerConnectionStats against a real WebRTC peer connection under Robolectric, checking
 * when a stats request is skipped, dropped or answered from the last report. It also checks that
 * WebRTCQualityMonitor takes its round trip time and server endpoint from the candidate pair in
 * use. Each test gets a fresh factory and connection from setUp. Stats answers arrive on the
 * signaling thread, so the tests collect them in blocking queues polled with a timeout, and one
 * more getStats call serves as a marker because that thread answers requests in order.
 */
package com.ixtefen.android.vodka.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import com.ixtefen.android.vodka.network.EventReporter;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PeerConnectionStatsTest {
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;

    @Before
    public void setUp() {
        // PeerConnectionFactory must be initialized with the application context before the
        // builder can create a factory.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                .builder(RuntimeEnvironment.getApplication()).createInitializationOptions());
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        // An empty ICE server list is enough, since these tests only ask the connection for stats
        // and never negotiate.
        peerConnection = factory.createPeerConnection(
                new PeerConnection.RTCConfiguration(new ArrayList<>()), new IgnoringObserver());
    }

    @After
    public void tearDown() {
        peerConnection.dispose();
        factory.dispose();
    }

    @Test
    public void thresholdZeroOrExceededSkipsAndAtThresholdCollects() throws Exception {
        AtomicInteger skipped = new AtomicInteger();
        BlockingQueue<RTCStatsReport> delivered = new LinkedBlockingQueue<>();

        // A threshold of 0 skips the request even though no member count has been set.
        new PeerConnectionStats(peerConnection, 0).getStatsSafely(delivered::add, skipped::incrementAndGet);
        PeerConnectionStats stats = new PeerConnectionStats(peerConnection, 8);
        // 9 members against a threshold of 8 is over the limit, so this request is the second
        // skip.
        stats.setMemberCount(9);
        stats.getStatsSafely(delivered::add, skipped::incrementAndGet);
        // The skip callback must have run before getStatsSafely returned, because the count is
        // read here with no wait.
        assertEquals(2, skipped.get());

        // A count equal to the threshold is allowed: the report arrives within 5 seconds and the
        // skip count stays at 2.
        stats.setMemberCount(8);
        stats.getStatsSafely(delivered::add, skipped::incrementAndGet);
        assertTrue(delivered.poll(5, TimeUnit.SECONDS) != null);
        assertEquals(2, skipped.get());
    }

    @Test
    public void closedConnectionGetsNoRequestAndNoSkipCallback() throws Exception {
        // The connection is closed but not disposed, so the marker request below still gets an
        // answer and tearDown can still dispose it.
        peerConnection.close();
        AtomicInteger calls = new AtomicInteger();
        new PeerConnectionStats(peerConnection, 8).getStatsSafely(report -> calls.incrementAndGet(), calls::incrementAndGet);
        // A request would be answered on the signaling thread; one more round trip shows none came.
        CountDownLatch roundTrip = new CountDownLatch(1);
        peerConnection.getStats(report -> roundTrip.countDown());
        assertTrue(roundTrip.await(5, TimeUnit.SECONDS));
        assertEquals(0, calls.get());
    }

    @Test
    public void outstandingRequestServesTheLastReport() throws Exception {
        PeerConnectionStats stats = new PeerConnectionStats(peerConnection, 8);
        BlockingQueue<RTCStatsReport> first = new LinkedBlockingQueue<>();
        // The first request completes normally, and its report is the one later calls must be
        // served while a request is outstanding.
        stats.getStatsSafely(first::add);
        RTCStatsReport lastReport = first.poll(5, TimeUnit.SECONDS);

        // Hold the signaling thread so the next request stays outstanding.
        CountDownLatch release = new CountDownLatch(1);
        peerConnection.getStats(report -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        BlockingQueue<RTCStatsReport> second = new LinkedBlockingQueue<>();
        // This request queues behind the blocked callback, so it stays outstanding until the latch
        // is released.
        stats.getStatsSafely(second::add);
        List<RTCStatsReport> whileOutstanding = new ArrayList<>();
        // While a request is outstanding, a new call is answered synchronously with the cached
        // report; the list already holds exactly that object before any wait.
        stats.getStatsSafely(whileOutstanding::add);
        assertEquals(1, whileOutstanding.size());
        assertSame(lastReport, whileOutstanding.get(0));

        // Unblocking the signaling thread lets the queued request finish, and its report must be a
        // new object rather than the cached one.
        release.countDown();
        assertTrue(second.poll(5, TimeUnit.SECONDS) != lastReport);
    }

    @Test
    public void qualityMonitorTakesRoundTripAndEndpointFromThePairInUse() throws Exception {
        WebRTCEngine engine = new WebRTCEngine(RuntimeEnvironment.getApplication());
        BlockingQueue<Double> roundTrips = new LinkedBlockingQueue<>();
        // The private eventReporter field is replaced by reflection with a subclass that records
        // the round trip value instead of logging it.
        Field reporter = WebRTCEngine.class.getDeclaredField("eventReporter");
        reporter.setAccessible(true);
        reporter.set(engine, new EventReporter(null, null, "", "", "", "", "", "") {
            @Override
            public void logEventVoiceQuality(String channelId, String svrAddress, int retryCount, long upSendBytes,
                    long upSendBytesLost, float upLossLate, double upDelay, double upJitter, double downLossLate,
                    double downDelay, double downJitter, double upRttDelay, double rttDelay, double rttJitter,
                    String clientInfo, String outboundRtpStats) {
                // The monitor passes the current round trip time as the eleventh argument.
                roundTrips.add(downJitter);
            }
        });
        // The pair in use comes first; another pair and its candidate, as ICE gathering leaves
        // them, come after it.
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        // CP-a is succeeded and nominated with a round trip of 0.05 seconds and points at R-a;
        // CP-b is waiting, not nominated and has 0.0, so a monitor that read CP-b would report 0.0
        // and port 6000.
        stats.put("CP-a", stats("candidate-pair", "CP-a", "state", "succeeded", "nominated", true,
                "remoteCandidateId", "R-a", "currentRoundTripTime", 0.05));
        stats.put("R-a", stats("remote-candidate", "R-a", "address", "10.0.0.1", "port", 5000));
        stats.put("CP-b", stats("candidate-pair", "CP-b", "state", "waiting", "nominated", false,
                "remoteCandidateId", "R-b", "currentRoundTripTime", 0.0));
        stats.put("R-b", stats("remote-candidate", "R-b", "address", "10.0.0.2", "port", 6000));

        WebRTCQualityMonitor monitor = new WebRTCQualityMonitor(null, engine, null);
        // parseAndSendQualityData is private, so it is looked up and invoked by reflection with a
        // report that wraps the map and has timestamp 0.
        Method parse = WebRTCQualityMonitor.class.getDeclaredMethod("parseAndSendQualityData", RTCStatsReport.class);
        parse.setAccessible(true);
        parse.invoke(monitor, new RTCStatsReport(0, stats));
        assertEquals(0.05, roundTrips.poll(5, TimeUnit.SECONDS), 1e-9);
        assertEquals("10.0.0.1", monitor.getVoiceServerIp());
        assertEquals(5000, monitor.getVoiceServerPort());
    }

    /**
     * Builds an RTCStats with timestamp 0 from alternating member names and values; names must be
     * Strings, and an odd-length list throws ArrayIndexOutOfBoundsException when reading the last
     * value.
     */
    private static RTCStats stats(String type, String id, Object... membersAndValues) {
        Map<String, Object> members = new LinkedHashMap<>();
        for (int i = 0; i < membersAndValues.length; i += 2) {
            members.put((String) membersAndValues[i], membersAndValues[i + 1]);
        }
        return new RTCStats(0, type, id, members);
    }

    /**
     * createPeerConnection needs an observer, and these tests react to no connection events, so
     * every callback is empty.
     */
    private static class IgnoringObserver implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }
}
