/*
 * Binding package entry points; its static block runs Seq.touch then _init, and bound classes call
 * touch so this setup precedes their native calls.
 */
package zalritec;

import go.Seq;

public abstract class Zalritec {
    private Zalritec() {}

    // touch is called from other bound classes to initialize this package.
    public static void touch() {}

    private static native void _init();

    public static final String BoardPath = "/dev/ttyHS1";

    public static native InputCore newInputCore();

    public static native Core open(String devicePath) throws Exception;

    public static native String profileView(String profileJSON);

    static {
        Seq.touch();
        _init();
    }
}
