package ai.lanvania.app;

/**
 * Build-time configuration.
 */
public final class BuildConfig {

    public static final String APPLICATION_ID = "ai.lanvania.app";

    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;

    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "0.0.4";

    /** Base URL of the HTTP API. */
    public static final String LANVANIA_BASE = "https://api.vendor.example";

    /** The MAVLink WebSocket endpoint. */
    public static final String MAVLINK_WS = "wss://mavlink.vendor.example";
}
