package com.velvitix.crgame.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the lines that the UnityPlayer stand-in prints for each UnitySendMessage
 * ("GameObject.Method: message") while a test runs, and waits for one while the main looper and the
 * background threads run.
 */
public class UnityMessages extends ExternalResource {
    private final List<String> lines = new ArrayList<>();
    private PrintStream original;

    @Override
    protected void before() {
        original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                original.write(b);
                synchronized (lines) {
                    if (b == '\n') {
                        lines.add(bytes.toString(StandardCharsets.UTF_8));
                        bytes.reset();
                    } else {
                        bytes.write(b);
                    }
                }
            }
        }, true));
    }

    @Override
    protected void after() {
        System.setOut(original);
    }

    /** The message part of the first line from gameObjectDotMethod ("GMSDKHandler.OnLogin") not yet taken. */
    public String await(String gameObjectDotMethod, long timeoutMs) {
        String prefix = gameObjectDotMethod + ": ";
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            synchronized (lines) {
                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i).startsWith(prefix)) {
                        return lines.remove(i).substring(prefix.length());
                    }
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + gameObjectDotMethod + " within " + timeoutMs + " ms; got " + all());
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Every line printed so far and not taken. */
    public List<String> all() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }
}
