package ai.lanvania.app.video

/** Result of the WHEP hop. Distinguish each so the UI can give the right cue. */
sealed class OfferResult {
    /** The 2xx answer carries SDP. [resource] is that session's own URL (e.g. .../live/whep/<sessionId>);
     *  DELETE it to release the slot on teardown. [clock] is the clock sample taken for the round trip,
     *  or null when none could be taken. */
    data class Answered(val sdp: String, val resource: String, val clock: ClockSample?) : OfferResult()

    /** No bearer, or 401/403/404 — no grant or dead source. */
    object NotAllowed : OfferResult()

    /** 429/503 — the server is throttling. [retryAfterSeconds] is its Retry-After, if any. */
    data class Busy(val retryAfterSeconds: Int?) : OfferResult()

    /** Network/server outage, or an answer that could not be accepted. */
    object CouldNotConnect : OfferResult()
}
