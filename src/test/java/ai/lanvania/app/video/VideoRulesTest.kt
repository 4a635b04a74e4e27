/*
 * The video package's pure rules in plain JUnit: Delay's clock sample, guards and figure, Diag's
 * bounded summaries and SafeLog's refusals.
 */
package ai.lanvania.app.video

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VideoRulesTest {
    @Test fun delaySampleHeaders() {
        // Headers are looked up in the given pairs. The offer starts at 1000 and ends at `end`.
        fun sample(end: Long, vararg h: Pair<String, String>) = Delay.sample(mapOf(*h)::get, 1000, end)
        val time = "X-Lanvania-Server-Time" to "2000000000"
        // The stamp value is trimmed before it is compared. The capture lead of 1500000 ns becomes
        // 1.5.
        assertEquals(
            ClockSample(930.0, 60.0, true, 1.5),
            sample(1100, time, "X-Lanvania-Proxy-Hold-Ms" to "40", "X-Lanvania-Stamp" to " arrival ",
                "X-Lanvania-Capture-Lead-Ns" to "1500000"),
        )
        // A hold that is not a number, or 500 (longer than the 100 ms round trip), is ignored. The
        // full 100 is then used: 2000 − (1100 − 50) = 950, and there is no stamp.
        for (hold in listOf("abc", "500")) {
            assertEquals(ClockSample(950.0, 100.0, false, null), sample(1100, time, "X-Lanvania-Proxy-Hold-Ms" to hold))
        }
        // An end before the start gives a round trip of 0, never a negative one.
        assertEquals(0.0, sample(900, time)!!.rttMs, 0.0)
        // A server time that is fractional, zero or missing yields no sample.
        for (bad in listOf("1.5", "0")) assertNull(sample(1100, "X-Lanvania-Server-Time" to bad))
        assertNull(sample(1100))
    }

    /**
     * Each case is run through both `compute` and `why` at now = 10000, and the reasons show the
     * order of the checks. The stamp is checked before the round trip, so even 999 reports
     * no_stamp. A round trip of 301 is refused while 300 passes. A missing last time or 7999 (2001
     * ms old) is stalled, while 8000 passes. The figure is now − playout + offset: 10000 − 9800 +
     * 500 = 700. That makes 10501 give −1 and −19501 give 30001, both out of range.
     */
    @Test fun delayGuardsInOrder() {
        val ok = ClockSample(500.0, 40.0, true, null)
        fun both(s: ClockSample?, playout: Double?, last: Long?) =
            Delay.compute(s, playout, 10_000, last) to Delay.why(s, playout, 10_000, last)
        val none = DelayFigure(null, null)
        assertEquals(none to "no_clock", both(null, 9800.0, 9000))
        assertEquals(none to "no_stamp", both(ok.copy(arrivalStamped = false, rttMs = 999.0), null, null))
        assertEquals(none to "rtt_301", both(ok.copy(rttMs = 301.0), null, null))
        assertEquals(none to "no_playout", both(ok, null, null))
        assertEquals(none to "stalled", both(ok, 9800.0, null))
        assertEquals(none to "stalled", both(ok, 9800.0, 7999))
        assertEquals(none to "out_of_range", both(ok, 10_501.0, 8000))
        assertEquals(none to "out_of_range", both(ok, -19_501.0, 9000))
        assertEquals(DelayFigure(700, null) to "ok", both(ok.copy(rttMs = 300.0), 9800.0, 9000))
        // The capture lead is added to the second figure: 700 + 1.5 rounds to 702.
        assertEquals(DelayFigure(700, 702), both(ok.copy(captureLeadMs = 1.5), 9800.0, 9000).first)
        assertEquals(DelayFigure(30_000, null), both(ok.copy(captureLeadMs = 1.0), -19_500.0, 9000).first)
        // The constant is subtracted from the estimate, and a result of 0 gives null.
        assertNull(Delay.playoutFromEstimated(2208988800000.0))
        assertEquals(5.0, Delay.playoutFromEstimated(2208988800005.0)!!, 0.0)
    }

    @Test fun diagSummaries() {
        // The "a=" prefix is optional, and the transport is lowercased. An unknown type, a
        // transport other than udp or tcp, or a missing "typ" all give "unknown".
        assertEquals("host udp", Diag.candidateKind("a=candidate:1 1 UDP 2122 10.0.0.1 5000 typ host"))
        assertEquals("relay tcp", Diag.candidateKind("candidate:2 1 tcp 1 10.0.0.2 443 typ relay raddr 0.0.0.0"))
        for (bad in listOf("a=candidate:1 1 udp 1 h 1 typ weird", "a=candidate:1 1 sctp 1 h 1 typ host", "a=candidate:1 1 udp 1 h 1"))
            assertEquals("unknown", Diag.candidateKind(bad))
        val sdp = """
            m=audio 9 UDP/TLS/RTP/SAVPF 111
            a=sendonly
            a=rtpmap:111 opus/48000/2
            m=video 9 UDP/TLS/RTP/SAVPF 96 97 98
            a=candidate:1 1 udp 9 10.0.0.1 5000 typ host
            a=recvonly
            a=rtpmap:96 h264/90000
            a=fmtp:96 packetization-mode=1;profile-level-id=42E01F
            a=rtpmap:97 opus/48000
            a=rtpmap:98 rtx/90000
            a=candidate:2 1 udp 9 10.0.0.2 5000 typ host
            m=application 9 UDP/DTLS/SCTP 99
            a=rtpmap:99 VP8/90000
            a=candidate:3 1 udp 9 10.0.0.3 3478 typ relay
        """.trimIndent()
        // Candidates are counted across every m-section, including the application one.
        assertEquals("host udp=2, relay udp=1", Diag.answerCandidates(sdp))
        assertEquals("none", Diag.answerCandidates("v=0"))
        // Only the video section is read. Its opus entry is dropped, H264 carries its lowercased
        // profile, and VP8 from the application section is left out.
        assertEquals("video=recvonly codecs=H264/42e01f,RTX", Diag.answerVideo(sdp))
        // A video section without a direction line reads sendrecv, and an unrecognised codec
        // leaves "none".
        assertEquals("video=sendrecv codecs=none", Diag.answerVideo("m=video 9\na=rtpmap:96 weird/9"))
        assertEquals("video=none", Diag.answerVideo("m=audio 9"))
        // Counters that are missing or not numbers read 0, and both Int and Long values are taken.
        assertEquals(
            "inbound packets=10 lost=0 bytes=0 frames_in=0 decoded=3 keyframes=0 pli=0 nack=0 codec=video/H264 profile=42e01f decoder=libvpx (sw)",
            Diag.inbound(mapOf("packetsReceived" to 10, "packetsLost" to "x", "framesDecoded" to 3L, "decoderImplementation" to "libvpx (sw)"),
                mapOf("mimeType" to "video/H264", "sdpFmtpLine" to "profile-level-id=42E01F")),
        )
        // With no codec entry, codec reads "?" and profile reads "-". A decoder name containing
        // '/' is shown as "?".
        assertTrue(Diag.inbound(mapOf("decoderImplementation" to "a/b"), null).endsWith("codec=? profile=- decoder=?"))
    }

    /**
     * SafeLog keeps remembered strings globally, so the test forgets "s3cr3t" again before going
     * on. A bearer token or a URL with a query is refused, while a URL without a query, or a '?'
     * with no scheme, passes.
     */
    @Test fun safeLogAllowed() {
        assertTrue(SafeLog.allowed("answer video=recvonly"))
        SafeLog.remember("s3cr3t")
        assertFalse(SafeLog.allowed("got s3cr3t here"))
        SafeLog.forget("s3cr3t")
        assertTrue(SafeLog.allowed("got s3cr3t here"))
        for (line in listOf("Bearer x", "https://h/p?x=1"))
            assertFalse(line, SafeLog.allowed(line))
        assertTrue(SafeLog.allowed("https://h/p"))
        assertTrue(SafeLog.allowed("why? no scheme"))
    }
}
