/*
 * Stand-in for WebRTC's Logging (the library's native engine can't load on the host JVM): the
 * stand-in writes no log of its own, so the severity is only taken.
 */
package org.webrtc;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private Logging() {}

    public static void enableLogToDebugOutput(Severity logSeverity) {}
}
