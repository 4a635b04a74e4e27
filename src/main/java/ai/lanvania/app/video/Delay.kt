/*
 * Turns clock-ping responses into Cristian clock samples and combines one with a playout time to
 * estimate video delay. `sample` reads server time, proxy hold, stamp mode and capture lead from
 * response headers. `compute` yields a `DelayFigure`, or two nulls when any guard fails. `why`
 * names the first guard that fails, in the same order. `playoutFromEstimated` gives `compute` its
 * Unix-epoch playout time.
 */
package ai.lanvania.app.video

object Delay {
    private const val NTP_UNIX_OFFSET_MS = 2208988800000.0
    private const val MAX_DELAY_MS = 30_000.0
    const val MAX_RTT_MS = 300.0
    private const val STALL_MS = 2000L

    /**
     * Accepts only 1 to 19 digits after trimming, so signs, decimals, blanks and zero yield null;
     * "1500000" gives 1.5 ms.
     */
    private fun nsToMs(v: String?): Double? {
        if (v == null) return null
        val s = v.trim()
        if (!s.matches(Regex("^[0-9]{1,19}$"))) return null
        val ns = s.toDouble()
        return if (ns > 0) ns / 1e6 else null
    }

    fun sample(header: (String) -> String?, requestStartMs: Long, responseEndMs: Long): ClockSample? {
        val enc = nsToMs(header("X-Lanvania-Server-Time")) ?: return null
        val holdRaw = header("X-Lanvania-Proxy-Hold-Ms")?.trim()
        // A missing or non-digit hold counts as zero.
        val hold = if (holdRaw != null && holdRaw.matches(Regex("^[0-9]{1,9}$"))) holdRaw.toLong() else 0L
        // With a request at 1000, a response at 1100 and a hold of 40, s is 1040, rtt is 60 and
        // the offset is the server time minus 1070. A hold longer than the whole exchange is
        // ignored.
        val s = if (hold <= (responseEndMs - requestStartMs)) requestStartMs + hold else requestStartMs
        // Clamps to zero when the response end precedes s.
        val rtt = maxOf(0L, responseEndMs - s).toDouble()
        return ClockSample(
            offsetMs = enc - (s + rtt / 2),
            rttMs = rtt,
            arrivalStamped = header("X-Lanvania-Stamp")?.trim() == "arrival",
            captureLeadMs = nsToMs(header("X-Lanvania-Capture-Lead-Ns")),
        )
    }

    fun compute(
        sample: ClockSample?,
        playoutMs: Double?,
        nowMs: Long,
        lastDecodedMs: Long?,
    ): DelayFigure {
        // A sample that is not arrival-stamped, has an RTT over `MAX_RTT_MS`, or meets a decoder
        // idle beyond `STALL_MS` gives no figure.
        if (sample == null || !sample.arrivalStamped || sample.rttMs > MAX_RTT_MS ||
            playoutMs == null || lastDecodedMs == null ||
            (nowMs - lastDecodedMs) > STALL_MS
        ) return DelayFigure(null, null)
        // Maps the current time to the server clock and subtracts playout: now 10000, offset 500,
        // playout 9800 gives 700 ms.
        val core = nowMs + sample.offsetMs - playoutMs
        if (core < 0 || core > MAX_DELAY_MS) return DelayFigure(null, null)
        // The camera figure is dropped above `MAX_DELAY_MS` while the cloud figure is still
        // reported.
        val lead = sample.captureLeadMs?.let { it + core }
        return DelayFigure(
            cloudMs = Math.round(core),
            cameraMs = lead?.takeIf { it <= MAX_DELAY_MS }?.let { Math.round(it) },
        )
    }

    fun why(sample: ClockSample?, playoutMs: Double?, nowMs: Long, lastDecodedMs: Long?): String = when {
        sample == null -> "no_clock"
        !sample.arrivalStamped -> "no_stamp"
        sample.rttMs > MAX_RTT_MS -> "rtt_${Math.round(sample.rttMs)}"
        playoutMs == null -> "no_playout"
        lastDecodedMs == null || (nowMs - lastDecodedMs) > STALL_MS -> "stalled"
        // Reuses `compute` so the range check cannot drift from it.
        compute(sample, playoutMs, nowMs, lastDecodedMs).cloudMs == null -> "out_of_range"
        else -> "ok"
    }

    /** Estimated playout time on the NTP epoch → Unix-epoch ms; null when absent or not past the offset. */
    fun playoutFromEstimated(estimated: Double?): Double? =
        if (estimated == null || !(estimated > NTP_UNIX_OFFSET_MS)) null else estimated - NTP_UNIX_OFFSET_MS
}
