/*
 * Pins two SignalingState flags: JOINED reports both ready and joined, while CLOSED reports
 * neither, so a closed session never counts as ready.
 */
package com.ixtefen.android.vodka.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignalingStateTest {
    @Test
    public void closedIsNeitherReadyNorJoined() {
        assertTrue(SignalingState.JOINED.isReady());
        assertTrue(SignalingState.JOINED.isJoined());
        assertFalse(SignalingState.CLOSED.isReady());
        assertFalse(SignalingState.CLOSED.isJoined());
    }
}
