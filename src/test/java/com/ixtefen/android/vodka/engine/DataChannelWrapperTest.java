/*
 * Tests DataChannelWrapper's ping and pong over a fake DataChannel that records sent buffers and
 * hands delivered messages to the registered observer. A frame holds a type byte (1 for ping, 2
 * for pong), an int length, that many account bytes, a long sequence and a long send time in ms.
 * The wrapper pings with its bound account, takes an echo of its own latest ping as ping time, and
 * answers other accounts' pings with a pong. A pong of its latest sequence becomes a delay, which
 * is reported with the ping time through MetricsReporter.
 */
package com.ixtefen.android.vodka.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.DataChannel;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DataChannelWrapperTest {
    private final Channel channel = new Channel();
    /**
     * The reporter's bound account "acct" is the id the wrapper writes into its pings.
     */
    private final Reporter reporter = new Reporter("acct");
    private DataChannelWrapper wrapper;

    @Before
    public void setUp() {
        // As WebRTCEngine.createDataChannel does; the long interval leaves one ping in the test.
        wrapper = new DataChannelWrapper(channel, new WebRTCEngine(RuntimeEnvironment.getApplication()),
                reporter, 60_000);
        wrapper.start();
    }

    @After
    public void tearDown() {
        wrapper.stop();
    }

    @Test
    public void ownPingGivesPingAndPongGivesHalfRoundTripAsDelay() throws Exception {
        Channel unbound = new Channel();
        // This wrapper's reporter has an empty account, and the last check expects it never to
        // send a ping.
        DataChannelWrapper idle = new DataChannelWrapper(unbound, null, new Reporter(""), 60_000);
        idle.start();
        long before = System.currentTimeMillis();
        ByteBuffer sent = channel.sent.poll(8, TimeUnit.SECONDS);
        assertNotNull("first ping after 3 s", sent);
        ByteBuffer ping = sent.duplicate();
        // Checks the layout byte by byte: type 1, length 4, "acct", sequence 2, a send time read
        // between the two clock reads, and nothing left over.
        assertEquals(1, ping.get());
        assertEquals(4, ping.getInt());
        byte[] account = new byte[4];
        ping.get(account);
        assertEquals("acct", new String(account, StandardCharsets.UTF_8));
        assertEquals(2L, ping.getLong());
        long sendTime = ping.getLong();
        assertTrue(sendTime >= before && sendTime <= System.currentTimeMillis());
        assertEquals(0, ping.remaining());

        // The ping echoed back unchanged is our own: ping time, no reply.
        channel.deliver(sent.duplicate());
        // The immediate echo gives one report and a ping value under 2.
        assertEquals(1, reporter.reports.size());
        assertTrue(wrapper.getPing() >= 0 && wrapper.getPing() < 2);

        // Worked number: a copy of the latest ping whose send time is 8000 ms old gives a ping
        // near 8.0. A pong of the same age gives a delay near 4.0, half of that. The third report
        // holds the delay in slot 0 and the round trip in slot 3.
        channel.deliver(frame(1, "acct", 2, System.currentTimeMillis() - 8000));
        assertEquals(8.0, wrapper.getPing(), 1.0);
        channel.deliver(frame(2, "acct", 2, System.currentTimeMillis() - 8000));
        assertEquals(4.0, wrapper.getDelay(), 1.0);
        float[] last = reporter.reports.get(2);
        assertEquals(4.0, last[0], 1.0);
        assertEquals(8.0, last[3], 1.0);
        // Neither the own ping nor the pong may trigger anything being sent back.
        assertNull(channel.sent.poll());
        assertNull("no ping before an account is bound", unbound.sent.poll(300, TimeUnit.MILLISECONDS));
        idle.stop();
    }

    @Test
    public void otherPingIsEchoedAsPongAndBadFramesAreIgnored() throws Exception {
        // Another account's ping with sequence 99 must come back as the same bytes with only the
        // type byte changed to 2.
        ByteBuffer other = frame(1, "other", 99, 1234);
        channel.deliver(other.duplicate());
        ByteBuffer pong = channel.sent.poll(1, TimeUnit.SECONDS);
        assertNotNull(pong);
        byte[] expected = new byte[other.remaining()];
        other.get(expected);
        expected[0] = 2;
        byte[] actual = new byte[pong.remaining()];
        pong.duplicate().get(actual);
        assertArrayEquals(expected, actual);

        channel.deliver(frame(1, "acct", 7, 0)); // own ping, not the latest seq
        channel.deliver(frame(2, "acct", 7, 0)); // pong, not the latest seq
        channel.deliver(frame(2, "other", 1, 0)); // another account's pong with our latest seq
        // A truncated frame and an empty buffer must both be ignored.
        channel.deliver(ByteBuffer.wrap(new byte[] {1, 0, 0}));
        channel.deliver(ByteBuffer.wrap(new byte[0]));
        ByteBuffer negative = frame(1, "other", 1, 0);
        // Overwriting the length at byte 1 gives a negative length here; later, a length of 5 runs
        // past the 4 account bytes. Type 3 is not a known type.
        negative.putInt(1, -1);
        channel.deliver(negative);
        ByteBuffer tooLong = frame(2, "acct", 1, 0);
        tooLong.putInt(1, 5);
        channel.deliver(tooLong);
        channel.deliver(frame(3, "acct", 1, 0));
        // None of these frames may cause a reply or a report. With the 60 second interval, the
        // only buffer allowed out is the one scheduled ping.
        Thread.sleep(100);
        for (ByteBuffer b : channel.sent) {
            assertEquals("only the scheduled ping may go out", 1, b.get(0));
        }
        assertTrue(reporter.reports.isEmpty());
    }

    private static ByteBuffer frame(int type, String account, long seq, long sendTime) {
        byte[] id = account.getBytes(StandardCharsets.UTF_8);
        // The 21 fixed bytes are 1 type byte, 4 length bytes, 8 sequence bytes and 8 time bytes,
        // plus the account bytes. flip readies the buffer for reading from position 0.
        ByteBuffer b = ByteBuffer.allocate(21 + id.length);
        b.put((byte) type).putInt(id.length).put(id).putLong(seq).putLong(sendTime).flip();
        return b;
    }

    private static final class Channel extends DataChannel {
        final BlockingQueue<ByteBuffer> sent = new LinkedBlockingQueue<>();
        private volatile Observer observer;

        Channel() {
            super(Runnable::run);
        }

        @Override
        public synchronized void registerObserver(Observer observer) {
            super.registerObserver(observer);
            this.observer = observer;
        }

        @Override
        public synchronized boolean send(Buffer buffer) {
            sent.add(buffer.data);
            return true;
        }

        void deliver(ByteBuffer data) {
            // Delivers the data as a binary message.
            observer.onMessage(new Buffer(data, true));
        }
    }

    /**
     * Records every reportMetrics call as delay, loss rate, jitter and round trip, in that order.
     * Reports are always enabled; event reports are never enabled.
     */
    private static final class Reporter implements MetricsReporter {
        final List<float[]> reports = new CopyOnWriteArrayList<>();
        private final String accountId;

        Reporter(String accountId) {
            this.accountId = accountId;
        }

        @Override
        public boolean isReportEnabled() {
            return true;
        }

        @Override
        public boolean isEventReportEnabled() {
            return false;
        }

        @Override
        public String getBindAccountId() {
            return accountId;
        }

        @Override
        public void reportMetrics(float delay, float packetLossRate, float jitter, float rtt) {
            reports.add(new float[] {delay, packetLossRate, jitter, rtt});
        }
    }
}
