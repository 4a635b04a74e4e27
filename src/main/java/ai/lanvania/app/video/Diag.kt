/*
 * Builds short diagnostic strings from a remote answer SDP and from stats maps. `candidateKind`
 * reduces one candidate line to its type and protocol, and `answerCandidates` counts those kinds.
 * `answerVideo` summarises the first video section. `inbound` formats decode counters and reports
 * codec, profile and decoder. Each value passes an allow list or a strict pattern, and anything
 * else becomes "?", "unknown" or 0, so the outputs draw on a bounded vocabulary. No function keeps
 * state.
 */
package ai.lanvania.app.video

/**
 * Client diag signal: only bounded, secret-free dimension summaries (remote ICE candidate kinds,
 * answer-SDP video preamble, `stats()` decode counters) — never raw SDP, IPs, IDs, URLs, or
 * stats dumps.
 *
 * Read-only: inputs are the remote answer SDP / received stats counters.
 */
object Diag {
    private val DIRECTIONS = listOf("sendonly", "recvonly", "sendrecv", "inactive")
    /**
     * Rtpmap names are uppercased before lookup; other codecs are left out of the summary.
     */
    private val CODECS = setOf("H264", "H265", "VP8", "VP9", "AV1", "RTX", "RED", "ULPFEC", "FLEXFEC-03")
    /**
     * `word` compares these exactly, so case matters.
     */
    private val MIME_TYPES = setOf("video/H264", "video/H265", "video/VP8", "video/VP9", "video/AV1")
    val CANDIDATE_TYPES = setOf("host", "srflx", "prflx", "relay")
    val PROTOCOLS = setOf("udp", "tcp")
    // ICE candidate-pair states and DTLS transport states.
    val PAIR_STATES = setOf("frozen", "waiting", "in-progress", "inprogress", "failed", "succeeded")
    val DTLS_STATES = setOf("new", "connecting", "connected", "closed", "failed")
    // Network transport types.
    val NETWORK_TYPES = setOf("wifi", "ethernet", "cellular", "vpn", "bluetooth", "wimax", "unknown")

    /** bounded safe descriptor of one a=candidate: — type + protocol only. */
    fun candidateKind(sdp: String): String {
        // The third token is the transport and the value after "typ" is the candidate type, so
        // "UDP" with "typ host" becomes "host udp".
        val tok = sdp.removePrefix("a=").trim().split(Regex("\\s+"))
        val typIndex = tok.indexOf("typ")
        val t = if (typIndex >= 0) tok.getOrNull(typIndex + 1) else null
        val proto = tok.getOrNull(2)?.lowercase()?.takeIf { it in PROTOCOLS }
        // Any missing field or unlisted type collapses to "unknown".
        return if (t != null && proto != null && CANDIDATE_TYPES.contains(t)) "$t $proto" else "unknown"
    }

    /** "host udp=12, relay udp=1" — sorted to be stable across snapshots. */
    fun answerCandidates(sdp: String): String {
        val counts = sdp.lineSequence().map { it.trim() }
            .filter { it.startsWith("a=candidate:") }
            .map { candidateKind(it) }
            .groupingBy { it }.eachCount()
        if (counts.isEmpty()) return "none"
        // Sorting by kind keeps equal counts identical between calls.
        return counts.entries.sortedBy { it.key }.joinToString(", ") { "${it.key}=${it.value}" }
    }

    /** Video shape only — direction + codec+profile. Never IPs, ICE ufrag/pwd, or fingerprints. */
    fun answerVideo(sdp: String): String {
        val lines = sdp.lines().map { it.trim() }
        val mi = lines.indexOfFirst { it.startsWith("m=video") }
        if (mi < 0) return "video=none"
        // The section runs from the first m=video line to the next m= line or the end of the SDP;
        // later video sections are ignored.
        val rest = lines.drop(mi + 1)
        val end = rest.indexOfFirst { it.startsWith("m=") }
        val mLines = lines.subList(mi, if (end < 0) lines.size else mi + 1 + end)
        // Without a direction attribute the section reports sendrecv.
        val dir = mLines.firstOrNull { it in DIRECTIONS.map { d -> "a=$d" } }?.removePrefix("a=") ?: "sendrecv"
        val codecByPt = mutableMapOf<String, String>()
        val profileByPt = mutableMapOf<String, String>()
        for (l in mLines) {
            // The name must be followed by "/" to match.
            Regex("^a=rtpmap:(\\d+) ([A-Za-z0-9-]+)/").find(l)?.let {
                val name = it.groupValues[2].uppercase()
                if (CODECS.contains(name)) codecByPt[it.groupValues[1]] = name
            }
            // Only a six-hex-digit profile-level-id is taken, lowercased.
            Regex("^a=fmtp:(\\d+) .*profile-level-id=([0-9a-fA-F]{6})").find(l)?.let {
                profileByPt[it.groupValues[1]] = it.groupValues[2].lowercase()
            }
        }
        // Payload types appear in the order their rtpmap lines occur, each as "H264/" plus its
        // profile when one was found.
        val codecs = codecByPt.entries.joinToString(",") { (pt, name) ->
            profileByPt[pt]?.let { "$name/$it" } ?: name
        }
        return "video=$dir codecs=${if (codecs.isEmpty()) "none" else codecs}"
    }

    /**
     * A missing or non-numeric value reads as 0.
     */
    private fun Map<String, Any?>.longV(k: String): Long = (get(k) as? Number)?.toLong() ?: 0

    /**
     * Bounded decode counters plus codec, H.264 profile and decoder name.
     * Same key set on every call.
     */
    fun inbound(m: Map<String, Any?>, codec: Map<String, Any?>?): String {
        // A null codec map or an unlisted MIME type yields "?".
        val codecName = word(codec?.get("mimeType"), MIME_TYPES)
        val profile = (codec?.get("sdpFmtpLine") as? String)
            ?.let { Regex("profile-level-id=([0-9a-fA-F]{6})").find(it)?.groupValues?.get(1)?.lowercase() }
            ?: "-"
        // Names longer than 48 characters or with other characters become "?".
        val decoder = (m["decoderImplementation"] as? String)
            ?.takeIf { it.matches(Regex("^[A-Za-z0-9 ._()-]{1,48}$")) } ?: "?"
        return "inbound packets=${m.longV("packetsReceived")} lost=${m.longV("packetsLost")}" +
            " bytes=${m.longV("bytesReceived")} frames_in=${m.longV("framesReceived")}" +
            " decoded=${m.longV("framesDecoded")} keyframes=${m.longV("keyFramesDecoded")}" +
            " pli=${m.longV("pliCount")} nack=${m.longV("nackCount")}" +
            " codec=$codecName profile=$profile decoder=$decoder"
    }

    fun word(v: Any?, allowed: Set<String>): String {
        val s = v as? String
        return if (s != null && allowed.contains(s)) s else "?"
    }
}
