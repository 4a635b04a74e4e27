/*
 * Wraps an object held on the Go side of the binding: an instance keeps only its reference number,
 * and each native method acts on that object. Loading the class first runs Zalritec's static
 * setup, so the binding is ready before any native call.
 */
package zalritec;

import go.Seq;

import java.util.Arrays;

public final class Core implements Seq.Proxy {
    static { Zalritec.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Adopts a reference number the binding already issued; the public constructor instead asks
     * __New for a fresh one, and both register it with Seq.
     */
    Core(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public Core() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    public native boolean armed();

    public native void close();

    public native void disarm();

    public native String next(long buttons);

    public native String gimbalStopFrames();

    public native String nextFrames(long buttons);

    public native String releaseFrames();

    public native void reset();

    public native void setCapabilities(String inputJSON) throws Exception;

    public native void setProfile(String profileJSON) throws Exception;

    public native String stickNeutralFrames();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Core)) {
            return false;
        }
        Core that = (Core) o;

        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Core").append("{");
        return b.append("}").toString();
    }
}
