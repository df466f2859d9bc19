// Stands in for the native engine's side of its JNI calls: the engine stand-in (stubs/engine/kingdom.c) hands every native
// method call it receives here as text, "name(arg, ...)"; tests and the start command read them. With -Dengine.calls.print=true
// each call is also printed as it arrives. A test can play the engine's answer to a call (the engine calling Java back
// from inside that call, e.g. jni_AuthWebViewRedirectResult within mcWebViewRedirect) with answer(prefix, runnable).
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EngineCalls {
    private static final List<String> CALLS = new ArrayList<>();
    private static final Map<String, Runnable> ANSWERS = new LinkedHashMap<>();

    public static void record(String call) {
        List<Runnable> answers = new ArrayList<>();
        synchronized (CALLS) {
            CALLS.add(call);
            CALLS.notifyAll();
            for (Map.Entry<String, Runnable> a : ANSWERS.entrySet()) {
                if (call.startsWith(a.getKey())) answers.add(a.getValue());
            }
        }
        if (Boolean.getBoolean("engine.calls.print")) {
            System.out.println("engine <- " + call);
        }
        for (Runnable answer : answers) {
            answer.run();
        }
    }

    // Runs answer (on the calling thread, before the call returns) for each later call that starts with prefix, until clear().
    public static void answer(String prefix, Runnable answer) {
        synchronized (CALLS) {
            ANSWERS.put(prefix, answer);
        }
    }

    public static List<String> calls() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }

    public static void clear() {
        synchronized (CALLS) {
            CALLS.clear();
            ANSWERS.clear();
        }
    }

    // Waits up to ms for a recorded call starting with prefix; true once there is one.
    public static boolean waitFor(String prefix, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (CALLS) {
            while (true) {
                for (String call : CALLS) {
                    if (call.startsWith(prefix)) {
                        return true;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                CALLS.wait(left);
            }
        }
    }
}
