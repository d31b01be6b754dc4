/*
 * Checks that VodkaUnity.Configure sends each failure back to Unity as a JSON reply on
 * VodkaHandler.OnConfigResult. It tries twice: first with no game activity, then with an activity
 * but a login server address where nothing listens.
 */
package com.ixtefen.android.vodka;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ixtefen.android.vodka.model.VodkaConfig;
import com.unity3d.player.UnityPlayer;
import com.velvitix.crgame.testing.UnityMessages;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class VodkaUnityConfigureTest {
    @Rule
    public final UnityMessages unity = new UnityMessages();

    @Test
    public void configureRepliesWithTheFailure() throws Exception {
        VodkaConfig config = new VodkaConfig.Builder().setAppKey("k1").setAppSecret("s1").setServerId(1)
                .setHttpServer("http://127.0.0.1:" + freePort()).build();

        // With no current activity, Configure answers with result code 4 and does not try to log
        // in.
        UnityPlayer.currentActivity = null;
        VodkaUnity.Configure("app1", "key1", "user1", config);
        assertEquals("{\"resultCode\":4,\"message\":\"Game activity is null\"}", unity.await("VodkaHandler.OnConfigResult", 1000));

        // Nothing listens at the login server: the login fails with MAJOR_LOGIN_FAILED.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        VodkaUnity.Configure("app1", "key1", "user1", config);
        String reply = unity.await("VodkaHandler.OnConfigResult", 20000);
        assertEquals(reply, true, reply.startsWith("{\"resultCode\":1001,\"message\":\"Init failed: "));
    }

    /**
     * Binding to port 0 lets the system pick an unused port, and closing the socket frees it
     * again, so the login URL points at a port with no listener.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
