// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, whose topic subscriptions live on Google's
// servers. Not Firebase: it keeps this device's topic subscriptions in memory, with just the members the
// plugins call. Each call completes its Task (the served play-services-tasks) at once: a topic name
// outside [a-zA-Z0-9-_.~%] fails with IllegalArgumentException, any other succeeds.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]+");
    private static FirebaseMessaging instance;

    private final Set<String> topics = new HashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return update(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return update(topic, false);
    }

    private Task<Void> update(String topic, boolean subscribe) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            source.setException(new IllegalArgumentException("Invalid topic name: " + topic));
            return source.getTask();
        }
        synchronized (topics) {
            if (subscribe) {
                topics.add(topic);
            } else {
                topics.remove(topic);
            }
        }
        source.setResult(null);
        return source.getTask();
    }
}
