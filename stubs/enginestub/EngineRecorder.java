/*
 * Part of the stand-in for libGame, the native game engine (stubs/libGame.c): the engine is not
 * rebuilt here. Every native call that reaches the stand-in is recorded through this class, which
 * prints it as one line and keeps it, so a run shows what reached the engine and tests can read it.
 */
package enginestub;

import java.util.ArrayList;
import java.util.List;

public final class EngineRecorder {

    private static final List<String> CALLS = new ArrayList<String>();

    private EngineRecorder() {
    }

    /** Called by libGame.c for each native call: "Class.method(arguments)". */
    static void record(String call) {
        synchronized (CALLS) {
            CALLS.add(call);
        }
        System.out.println("engine: " + call);
    }

    public static List<String> calls() {
        synchronized (CALLS) {
            return new ArrayList<String>(CALLS);
        }
    }

    public static void clear() {
        synchronized (CALLS) {
            CALLS.clear();
        }
    }
}
