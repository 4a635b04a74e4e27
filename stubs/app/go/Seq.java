/*
 * Stand-in for go.Seq, the runtime of the gomobile Java binding (its native half can't load on the
 * host JVM). It keeps the binding's reference bookkeeping plainly: for each reference number, the
 * Java proxy that holds it and how many extra Go references were taken. The natives of the bound
 * classes are supplied elsewhere.
 */
package go;

import java.util.HashMap;
import java.util.Map;

public class Seq {
    private static final Map<Integer, GoObject> tracked = new HashMap<>();
    private static final Map<Integer, Integer> goRefs = new HashMap<>();

    private Seq() {}

    // Called by the bound packages so the binding is set up first; there is nothing to set up here.
    public static void touch() {}

    // One more reference to refnum is handed to the Go side.
    public static synchronized void incGoRef(int refnum, GoObject obj) {
        tracked.put(refnum, obj);
        goRefs.merge(refnum, 1, Integer::sum);
    }

    // A Java proxy now holds refnum.
    public static synchronized void trackGoRef(int refnum, GoObject obj) {
        tracked.put(refnum, obj);
        goRefs.putIfAbsent(refnum, 0);
    }

    public interface GoObject {
        int incRefnum();
    }

    public interface Proxy extends GoObject {}
}
