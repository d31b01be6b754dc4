/*
 * Checks how FirebaseMessagingHelper reports topic tasks to Unity and reads push open info from
 * the launching activity's intent. A topic result can be polled with CheckSubscribeTask or
 * CheckUnsubscribeTask. It is also sent to the game object set by
 * SetUnitySendMessageGameObjectName, and the UnityMessages rule captures it under an
 * "object.method" key.
 */
package com.ixtefen.firebase;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.velvitix.crgame.testing.UnityMessages;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingHelperTest {
    @Rule
    public final UnityMessages messages = new UnityMessages();

    @After
    public void tearDown() {
        // currentActivity is static, so it is cleared after each test to keep one test's activity
        // from reaching the next.
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void topicTasksAreReportedAndCheckedUntilDone() {
        FirebaseMessagingHelper.SetUnitySendMessageGameObjectName("PushObject");
        // No task exists for the topic yet, so the check returns an empty string.
        assertEquals("", FirebaseMessagingHelper.CheckSubscribeTask("news"));

        FirebaseMessagingHelper.SubscribeTopic("news");
        assertEquals("{\"Completed\":true,\"Cancelled\":false,\"Failed\":false}",
                FirebaseMessagingHelper.CheckSubscribeTask("news"));
        // The message to Unity carries the same status with the topic added in front.
        assertEquals("{\"Topic\":\"news\",\"Completed\":true,\"Cancelled\":false,\"Failed\":false}",
                messages.await("PushObject.OnSubscribedTopic", 2000));
        // Once the result has been sent to Unity, the check finds no task for the topic.
        assertEquals("", FirebaseMessagingHelper.CheckSubscribeTask("news"));

        // A topic name with a space fails, and the exception message appears in both the polled
        // status and the message.
        FirebaseMessagingHelper.UnsubscribeTopic("bad topic");
        assertEquals("{\"Completed\":true,\"Cancelled\":false,\"Failed\":true,"
                        + "\"Exception\":\"Invalid topic name: bad topic\"}",
                FirebaseMessagingHelper.CheckUnsubscribeTask("bad topic"));
        assertEquals("{\"Topic\":\"bad topic\",\"Completed\":true,\"Cancelled\":false,\"Failed\":true,"
                        + "\"Exception\":\"Invalid topic name: bad topic\"}",
                messages.await("PushObject.OnUnsubscribedTopic", 2000));
        assertEquals("", FirebaseMessagingHelper.CheckUnsubscribeTask("bad topic"));
    }

    @Test
    public void pushOpenInfoIsConsumedOnce() {
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .putExtra("google.message_id", "m1").putExtra("reward", 5).putExtra("from", "srv");
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class, launch).setup().get();
        // Extras are listed with keys in sorted order and their values as strings, so the integer
        // 5 becomes "5".
        assertEquals("{\"NotificationOpened\":true,\"MessageId\":\"m1\",\"IntentKeys\":"
                        + "[\"from\",\"google.message_id\",\"reward\"],\"IntentValues\":[\"srv\",\"m1\",\"5\"]}",
                FirebaseMessagingHelper.ConsumePushNotificationOpenInfo());
        // The info is consumed, so a second call returns an empty string.
        assertEquals("", FirebaseMessagingHelper.ConsumePushNotificationOpenInfo());

        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("reward", 5)).setup().get();
        // Without google.message_id the launch is not treated as a notification open, and nothing
        // is returned.
        assertEquals("", FirebaseMessagingHelper.ConsumePushNotificationOpenInfo());
    }
}
