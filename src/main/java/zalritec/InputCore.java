/*
 * Holds a reference number to an input object on the Go side; every method except the Object
 * overrides is a native call on it. Instances come from the public constructor or from
 * Zalritec.newInputCore, and loading the class runs Zalritec's setup first.
 */
package zalritec;

import go.Seq;

import java.util.Arrays;

public final class InputCore implements Seq.Proxy {
    static { Zalritec.touch(); }

    private final int refnum;

    /**
     * Records one more Go-side reference for this proxy through Seq and returns the same number it
     * holds.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public InputCore() { this.refnum = __NewInputCore(); Seq.trackGoRef(refnum, this); }

    InputCore(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    private static native int __NewInputCore();

    public native boolean armed();

    public native void attach();

    public native void axes(double roll, double pitch, double yaw, double throttle, double camera);

    public native void button(String name, boolean value);

    public native void close();

    public native void detach();

    public native void disarm();

    public native String gimbalStopFrames();

    public native String nextFrames(long now);

    public native String releaseFrames();

    public native void rest();

    /**
     * Takes its input as a JSON string and reports failure by throwing, so callers must catch it.
     */
    public native void setCapabilities(String inputJSON) throws Exception;

    public native String stickNeutralFrames();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof InputCore)) {
            return false;
        }
        InputCore that = (InputCore) o;

        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("InputCore").append("{");
        return b.append("}").toString();
    }
}
