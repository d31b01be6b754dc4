package com.ixtefen.android.vodka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtefen.android.vodka.model.ChannelState;
import com.ixtefen.android.vodka.model.LoginResponseData;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import prototcp.Signalingservice;

@RunWith(RobolectricTestRunner.class)
public class RoomSessionTest {
    @Test
    public void speakingStatusTargetsFollowMutesReceiversAndRejoins() {
        RoomSession session = new RoomSession();
        session.updateLoginContext("me", new LoginResponseData("127.0.0.1", 39010, "tok", new VodkaNetConfigs()));
        session.setChannelState(ChannelState.CHANNEL_STATE_JOINING);
        session.updateMemberList(Signalingservice.ChannelInfo.newBuilder().addAllAccountIds(Arrays.asList("me", "a", "b")).build());
        session.addMemberIfAbsent("c");

        // By default every other member hears this client's speaking status, minus those who muted it.
        assertTrue(session.isSpeakingStatusReceiverAll());
        session.onMutedByMember("b");
        assertEquals(Arrays.asList("a", "c"), session.getSpeakingStatusTargetMemberIds());
        session.onUnmutedByMember("b");
        session.removeMember("a");
        assertEquals(Arrays.asList("b", "c"), session.getSpeakingStatusTargetMemberIds());

        // Chosen receivers count only while they are in the channel.
        session.updateSpeakingStatusReceivers(Arrays.asList("c", "x"), false);
        assertEquals(Collections.singletonList("c"), session.getSpeakingStatusTargetMemberIds());
        session.addMemberIfAbsent("x");
        assertEquals(Arrays.asList("c", "x"), session.getSpeakingStatusTargetMemberIds());

        // A reconnect (JOINED -> JOINING) keeps everything; leaving empties the member list, and the
        // next join starts over with all members as receivers.
        session.setChannelState(ChannelState.CHANNEL_STATE_JOINED);
        session.setChannelState(ChannelState.CHANNEL_STATE_JOINING);
        assertEquals(Arrays.asList("c", "x"), session.getSpeakingStatusTargetMemberIds());
        session.setChannelState(ChannelState.CHANNEL_STATE_IDLE);
        assertTrue(session.getMemberIds().isEmpty());
        session.setChannelState(ChannelState.CHANNEL_STATE_JOINING);
        assertTrue(session.isSpeakingStatusReceiverAll());
        assertTrue(session.getSpeakingStatusReceiverIds().isEmpty());
    }
}
