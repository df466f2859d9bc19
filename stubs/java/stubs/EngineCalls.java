// Stands in for the native engine's side of its JNI calls: the engine stand-in (stubs/engine/kingdom.c) hands every native
// method call it receives here as text, "name(arg, ...)"; tests and the start command read them. With -Dengine.calls.print=true
// each call is also printed as it arrives.
package stubs;

import java.util.ArrayList;
import java.util.List;

public final class EngineCalls {
    private static final List<String> CALLS = new ArrayList<>();

    public static void record(String call) {
        synchronized (CALLS) {
            CALLS.add(call);
            CALLS.notifyAll();
        }
        if (Boolean.getBoolean("engine.calls.print")) {
            System.out.println("engine <- " + call);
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
