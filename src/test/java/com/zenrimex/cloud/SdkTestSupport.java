package com.zenrimex.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What the SDK facade tests share: recording callbacks, the looper, login and the engine's notify entry. */
final class SdkTestSupport {

    /**
     * Shared by every recorder and emptied only by login, so it holds calls from all callbacks in
     * the order they arrived.
     */
    static final List<Object[]> calls = new ArrayList<>();

    /** A callback that records each call as {method name, arguments...}. */
    static <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Object methods are answered here and not recorded, so printing a proxy or using it
            // as a map key adds nothing to calls.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : type.getName();
            }
            // Slot 0 holds the method name, so a call without arguments, which the proxy gets with
            // args null, becomes a one-element array.
            Object[] call = new Object[args == null ? 1 : args.length + 1];
            call[0] = method.getName();
            if (args != null) {
                System.arraycopy(args, 0, call, 1, args.length);
            }
            calls.add(call);
            // Always null, so a recorded interface may only declare void or reference returns; a
            // primitive return would fail on unboxing.
            return null;
        }));
    }

    /**
     * The newest call of that name, or null if none has been recorded since the last clear.
     */
    static Object[] last(String method) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i)[0].equals(method)) {
                return calls.get(i);
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JCClient client() {
        return JCClient.create(RuntimeEnvironment.getApplication(), "key", recorder(JCClientCallback.class), null);
    }

    static void logout() {
        client().logout();
        idle();
    }

    /** Logs in afresh as user (the first login creates the account), then clears the record. */
    static JCClient login(String user) {
        // A login while logged in is avoided, so each test starts from a fresh login.
        if (client().getState() == JCClient.STATE_LOGINED) {
            logout();
        }
        client().login(user, "pw", null);
        idle();
        // Cleared after idling, so the login's own callbacks are not left in the record.
        calls.clear();
        return client();
    }

    /** What a peer causes reaches the client as the engine delivers it: {key, value, ...}. */
    static void deliver(String name, Object... keyValues) throws Exception {
        JSONObject info = new JSONObject();
        // Read two at a time: keys must be Strings, and an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            info.put((String) keyValues[i], keyValues[i + 1]);
        }
        deliver(name, info);
    }

    static void deliver(String name, JSONObject info) throws Exception {
        // Looked up by name at run time, so renaming the engine method fails only when a test
        // runs; invoke on null needs it to be static.
        Method notified = MtcEngine.class.getDeclaredMethod("notified", String.class, int.class, String.class);
        notified.setAccessible(true);
        notified.invoke(null, name, 0, info.toString());
        idle();
    }

    /** An incoming call item waits 100 ms on the wall clock before it is added. */
    static void waitIncoming() throws InterruptedException {
        // Both clocks must move: the sleep covers the wall-clock wait and idleFor runs the
        // looper's delayed post.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
