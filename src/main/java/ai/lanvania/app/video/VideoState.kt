/*
 * Lists the states VideoSession reports for a play, from Idle through connecting and playing to
 * its failure outcomes.
 */
package ai.lanvania.app.video

/**
 * The lifecycle of exactly one play, in the words the screen speaks.
 */
enum class VideoState {
    Idle,

    Connecting,

    Playing,

    /** Connected but no frame arriving. Returns to Playing once frames resume. */
    NoVideo,

    /** The link dropped after the peer had connected. */
    LinkLost,

    /** One generic outcome, not the server's reason. */
    CouldNotConnect,

    NotAllowed,

    Busy,
}
