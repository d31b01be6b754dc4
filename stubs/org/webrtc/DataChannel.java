// Stand-in for WebRTC's native engine (plain Java, no media).
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * Opens when ICE connects against a remote description with a data section. There is no
 * transport behind it: send() accepts messages while open and they reach no peer.
 */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmits = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    private final Executor callbackThread;
    private Observer observer;
    private State state = State.CONNECTING;
    private boolean disposed;

    protected DataChannel(Executor callbackThread) {
        this.callbackThread = callbackThread;
    }

    public synchronized void registerObserver(Observer observer) {
        checkNotDisposed();
        this.observer = observer;
    }

    public synchronized void unregisterObserver() {
        checkNotDisposed();
        observer = null;
    }

    public synchronized State state() {
        checkNotDisposed();
        return state;
    }

    public synchronized boolean send(Buffer buffer) {
        checkNotDisposed();
        return state == State.OPEN;
    }

    public synchronized void close() {
        checkNotDisposed();
        if (state == State.CLOSING || state == State.CLOSED) {
            return;
        }
        setState(State.CLOSING);
        setState(State.CLOSED);
    }

    public synchronized void dispose() {
        checkNotDisposed();
        disposed = true;
        observer = null;
    }

    /** Called when the transport under the channel comes up. */
    synchronized void open() {
        if (!disposed && state == State.CONNECTING) {
            setState(State.OPEN);
        }
    }

    private void setState(State newState) {
        state = newState;
        Observer current = observer;
        if (current != null) {
            callbackThread.execute(() -> {
                // Nothing is delivered once the observer is gone.
                synchronized (this) {
                    if (observer != current) {
                        return;
                    }
                }
                current.onStateChange();
            });
        }
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("DataChannel has been disposed.");
        }
    }
}
