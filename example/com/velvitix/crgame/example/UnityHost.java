package com.velvitix.crgame.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.unity3d.player.AudioVolumeHandler;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.a.a;
import com.unity3d.player.a.b;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Unity's part for the plugins: Robolectric plays Android, an activity is
 * UnityPlayer.currentActivity, and each line of a script is a plugin call made as Unity makes it.
 *
 * <pre>
 *   Class.method arg1 arg2 ...   static call, or instance call after "new Class"
 *   new Class                    makes the instance that later instance calls use
 *   wait 3000                    lets 3 s pass: the device's clock moves on, delayed tasks and due alarms run
 *   grant android.permission.X   the player allows that permission when asked
 *   end                          ends the script (exec:exec never closes standard input)
 *   # comment
 * </pre>
 * Arguments are words (or "quoted text") converted to the parameter types: String (null for
 * the word null), int, long, float, double, boolean, String[] as a,b,c, byte[] as a file's path; an object whose class has
 * a Builder as key=value,key=value for its setters; an interface (a callback Unity implements
 * with AndroidJavaProxy) as any word, which prints each call it gets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNetworkDns.class)
public class UnityHost {
    private static final String[] PACKAGES = {
            "com.ixtefen.android.vodka", "com.ixtefen.gmsdkunity", "com.ixtefen.gmsdkunity.features",
            "com.ixtefen.notification", "com.ixtefen.obtevan", "com.ixtefen.obtevan.network",
            "com.obtevan.webview", "com.pelvavia.network", "com.ixtefen.firebase", "com.velvitix.crgame.example",
    };
    private static final long SETTLE_MS = 100;

    private final Map<String, Object> instances = new HashMap<>();
    private final WebPages pages = new WebPages();
    private static a playerView;
    /** The real time up to which the device's clock has been moved on. */
    private static long deviceTime;

    public static void main(String[] args) {
        System.setProperty("unityhost.script", args.length > 0 ? args[0] : "-");
        Result result = new JUnitCore().run(UnityHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("! " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The player's pieces, as Unity sets them up: its view (16:9 inside the window) and its volume observer
        playerView = new a(activity, new UnityPlayer());
        playerView.a = 16f / 9f;
        activity.setContentView(playerView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, new b(
                new Handler(Looper.getMainLooper()), activity.getSystemService(AudioManager.class),
                new AudioVolumeHandler()));
        String script = System.getProperty("unityhost.script", "-");
        try (BufferedReader reader = new BufferedReader("-".equals(script)
                ? new InputStreamReader(System.in) : new FileReader(script))) {
            String line;
            deviceTime = System.currentTimeMillis();
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.equals("end")) {
                    break;
                }
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                runLine(line);
                settle(SETTLE_MS);
                pages.load(activity.getWindow().getDecorView());
            }
        }
        settle(SETTLE_MS);
    }

    /** A tap on the screen at x, y, as Android hands it to the player's view. */
    public static void touch(float x, float y) {
        long now = SystemClock.uptimeMillis();
        playerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        playerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The music volume set as by the volume keys: Android stores it in Settings.System, which notifies. */
    public static void setMusicVolume(int volume) {
        Activity activity = UnityPlayer.currentActivity;
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        activity.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
    }

    private void runLine(String line) {
        List<String> words = split(line);
        String head = words.get(0);
        try {
            if (head.equals("wait")) {
                settle(Long.parseLong(words.get(1)));
            } else if (head.equals("grant")) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(words.get(1));
            } else if (head.equals("new")) {
                Class<?> type = findClass(words.get(1));
                instances.put(words.get(1), type.getConstructor().newInstance());
            } else {
                int dot = head.lastIndexOf('.');
                call(head.substring(0, dot), head.substring(dot + 1), words.subList(1, words.size()));
            }
        } catch (InvocationTargetException e) {
            System.out.println("! " + head + " threw " + e.getCause());
        } catch (Exception e) {
            System.out.println("! " + line + ": " + e);
        }
    }

    private void call(String className, String methodName, List<String> args) throws Exception {
        Object target = instances.get(className);
        Class<?> type = target != null ? target.getClass() : findClass(className);
        Method best = null;
        Object[] bestArgs = null;
        int bestScore = -1;
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.size()
                    || (target == null && !Modifier.isStatic(method.getModifiers()))) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int score = 0;
            try {
                for (int i = 0; i < types.length; i++) {
                    values[i] = convert(args.get(i), types[i]);
                    if (types[i] != String.class) {
                        score++;
                    }
                }
            } catch (RuntimeException e) {
                continue;
            }
            if (score > bestScore) {
                best = method;
                bestArgs = values;
                bestScore = score;
            }
        }
        if (best == null) {
            throw new NoSuchMethodException(className + "." + methodName + " with " + args.size() + " argument(s)");
        }
        Object result = best.invoke(Modifier.isStatic(best.getModifiers()) ? null : target, bestArgs);
        if (best.getReturnType() != void.class) {
            System.out.println(className + "." + methodName + " => " + show(result));
        }
    }

    private static Object convert(String text, Class<?> type) throws RuntimeException {
        if (type == String.class) return "null".equals(text) ? null : text;
        if (type == int.class || type == Integer.class) return Integer.parseInt(text);
        if (type == long.class || type == Long.class) return Long.parseLong(text);
        if (type == float.class || type == Float.class) return Float.parseFloat(text);
        if (type == double.class || type == Double.class) return Double.parseDouble(text);
        if (type == boolean.class || type == Boolean.class) {
            if (!text.equals("true") && !text.equals("false")) throw new IllegalArgumentException(text);
            return Boolean.parseBoolean(text);
        }
        if (type == String[].class) return text.isEmpty() ? new String[0] : text.split(",");
        if (type == byte[].class) return readFile(text);
        if (type.isInterface()) return printingProxy(type);
        return build(text, type);
    }

    /** A byte[] argument is given as the path of a file holding the bytes. */
    private static byte[] readFile(String path) {
        try {
            return java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** An object made by its Builder from key=value pairs, each given to the setter setKey. */
    private static Object build(String text, Class<?> type) {
        try {
            Class<?> builderType = Class.forName(type.getName() + "$Builder");
            Object builder = builderType.getConstructor().newInstance();
            for (String pair : text.split(",")) {
                int eq = pair.indexOf('=');
                String key = pair.substring(0, eq);
                String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                for (Method method : builderType.getMethods()) {
                    if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                        method.invoke(builder, convert(pair.substring(eq + 1), method.getParameterTypes()[0]));
                        break;
                    }
                }
            }
            return builderType.getMethod("build").invoke(builder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot make " + type.getName() + " from " + text, e);
        }
    }

    /** What Unity's AndroidJavaProxy does for a callback interface; here each call prints a line. */
    private static Object printingProxy(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
            }
            System.out.println(type.getSimpleName() + "." + method.getName() + ": "
                    + (args == null ? "" : show(args.length == 1 ? args[0] : args)));
            return null;
        });
    }

    private static String show(Object value) {
        if (value instanceof Object[]) return Arrays.deepToString((Object[]) value);
        if (value instanceof byte[]) return "byte[" + ((byte[]) value).length + "]";
        if (value instanceof int[]) return Arrays.toString((int[]) value);
        return String.valueOf(value);
    }

    private static Class<?> findClass(String name) throws ClassNotFoundException {
        if (name.contains(".") && !Character.isUpperCase(name.charAt(0))) {
            return Class.forName(name);
        }
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + "." + name.replace('.', '$'));
            } catch (ClassNotFoundException ignored) {
                // next package
            }
        }
        throw new ClassNotFoundException(name);
    }

    /**
     * Lets the main looper and the background threads run for about ms milliseconds: in small steps
     * the device's clock keeps up with real time, so due alarms go off and delayed tasks run in order.
     */
    private static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            DeviceSide.fireDueAlarms();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - deviceTime));
            deviceTime = now;
        } while (System.currentTimeMillis() < end);
    }

    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) words.add(word.toString());
                word.setLength(0);
                any = false;
            } else {
                word.append(c);
                any = true;
            }
        }
        if (any) words.add(word.toString());
        return words;
    }
}
