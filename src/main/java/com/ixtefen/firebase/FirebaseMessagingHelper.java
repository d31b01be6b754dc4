/*
 * Bridges Unity to Firebase Cloud Messaging: topic subscribe and unsubscribe requests start here,
 * are tracked per topic in static maps, and report their outcomes to a named Unity GameObject as
 * JSON. SetUnitySendMessageGameObjectName must be called before a subscription completes, because
 * the completion callbacks send to that name. The Check methods let Unity poll a still-tracked
 * task, and ConsumePushNotificationOpenInfo reports, once, the notification that launched the
 * current activity. Gson writes the nested classes' field names as they are and leaves out null
 * fields.
 */
package com.ixtefen.firebase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class FirebaseMessagingHelper {

    private static final String MESSAGE_ID_KEY = "google.message_id";
    private static String _UnitySendMessageGameObjectName;
    /**
     * One pending task per topic; a new request for the same topic replaces the earlier entry.
     */
    private static HashMap<String, Task<Void>> _SubscribeTasks = new HashMap<>();
    private static HashMap<String, Task<Void>> _UnsubscribeTasks = new HashMap<>();

    public static void SetUnitySendMessageGameObjectName(String name) {
        _UnitySendMessageGameObjectName = name;
    }

    public static String CheckSubscribeTask(String topic) {
        Task<Void> task = _SubscribeTasks.get(topic);

        // Returns "" both when the topic was never requested and after its completion callback has
        // removed the entry.
        if (task == null) return "";

        TopicResult result = new TopicResult();
        result.Completed = task.isComplete();
        result.Cancelled = task.isCanceled();
        // Failed requires completion, so a running task reports Completed and Failed as false;
        // Topic is never set here and is left out of the JSON.
        result.Failed = task.isComplete() && !task.isSuccessful();
        if (task.getException() != null) {
            result.Exception = task.getException().getMessage();
        }

        return new Gson().toJson(result);
    }

    public static String CheckUnsubscribeTask(String topic) {
        Task<Void> task = _UnsubscribeTasks.get(topic);

        if (task == null) return "";

        TopicResult result = new TopicResult();
        result.Completed = task.isComplete();
        result.Cancelled = task.isCanceled();
        result.Failed = task.isComplete() && !task.isSuccessful();
        if (task.getException() != null) {
            result.Exception = task.getException().getMessage();
        }

        return new Gson().toJson(result);
    }

    public static void SubscribeTopic(String topic) {
        Task<Void> task = FirebaseMessaging.getInstance().subscribeToTopic(topic);
        _SubscribeTasks.put(topic, task);

        task.continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                // Removes the entry only if it still holds this task, so after a repeat
                // SubscribeTopic for the topic the newer task stays tracked.
                if (_SubscribeTasks.get(topic) == task) _SubscribeTasks.remove(topic);

                TopicResult result = new TopicResult();
                result.Topic = topic;
                result.Completed = task.isComplete();
                result.Cancelled = task.isCanceled();
                // The continuation runs only after completion, so a cancelled or errored task is
                // reported as Failed.
                result.Failed = !task.isSuccessful();
                if (task.getException() != null) {
                    result.Exception = task.getException().getMessage();
                }

                // Unity receives the result through the OnSubscribedTopic method of the configured
                // GameObject.
                UnityPlayer.UnitySendMessage(_UnitySendMessageGameObjectName, "OnSubscribedTopic", new Gson().toJson(result));

                return null;
            }
        });
    }

    public static void UnsubscribeTopic(String topic) {
        Task<Void> task = FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        _UnsubscribeTasks.put(topic, task);

        task.continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                // Same identity check as for subscriptions, so an older completion never drops a
                // newer unsubscribe task.
                if (_UnsubscribeTasks.get(topic) == task) _UnsubscribeTasks.remove(topic);

                TopicResult result = new TopicResult();
                result.Topic = topic;
                result.Completed = task.isComplete();
                result.Cancelled = task.isCanceled();
                result.Failed = !task.isSuccessful();
                if (task.getException() != null) {
                    result.Exception = task.getException().getMessage();
                }

                UnityPlayer.UnitySendMessage(_UnitySendMessageGameObjectName, "OnUnsubscribedTopic", new Gson().toJson(result));

                return null;
            }
        });
    }

    public static String ConsumePushNotificationOpenInfo() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return "";
        }

        Intent intent = activity.getIntent();
        if (intent == null) {
            return "";
        }

        String messageId = intent.getStringExtra(MESSAGE_ID_KEY);
        // Only intents carrying a message id count as opened from a notification; anything else
        // returns "".
        if (messageId == null || messageId.isEmpty()) {
            return "";
        }

        PushNotificationOpenInfo info = new PushNotificationOpenInfo();
        info.NotificationOpened = true;
        info.MessageId = messageId;

        Bundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty()) {
            ArrayList<String> keys = new ArrayList<>(extras.keySet());
            // Sorting gives a stable order, and IntentValues[i] belongs to IntentKeys[i].
            Collections.sort(keys);

            info.IntentKeys = new String[keys.size()];
            info.IntentValues = new String[keys.size()];
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                Object value = extras.get(key);
                info.IntentKeys[i] = key;
                // Values are flattened with String.valueOf, and a null value becomes "".
                info.IntentValues[i] = value == null ? "" : String.valueOf(value);
            }
        } else {
            info.IntentKeys = new String[0];
            info.IntentValues = new String[0];
        }

        // Removing the message id after the extras were read makes the next call on the same
        // intent return "", so each open is reported once; the id still appears among this
        // result's keys.
        intent.removeExtra(MESSAGE_ID_KEY);

        return new Gson().toJson(info);
    }

    private static class PushNotificationOpenInfo {
        public boolean NotificationOpened;
        public String MessageId;
        public String[] IntentKeys;
        public String[] IntentValues;
    }

    private static class TopicResult {
        public String Topic;
        public boolean Completed;
        public boolean Cancelled;
        public boolean Failed;
        public String Exception;
    }
}
