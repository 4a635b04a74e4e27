/*
 * Performs one authenticated GET of the asset's capabilities and returns the body only on status
 * 200. A missing bearer, any other status or a NoNetwork failure all yield null, so callers treat
 * them alike.
 */
@file:JvmName("TakeReaderKt")

package ai.lanvania.app.control

import ai.lanvania.app.net.NoNetwork
import ai.lanvania.app.net.Transport
import java.net.URLEncoder

/** One `capabilities` GET, or null when it cannot be read now. */
fun capabilitiesOnce(
    base: String,
    transport: Transport,
    bearer: () -> String?,
    assetId: String,
): String? {
    val tok = bearer() ?: return null
    val path = "/api/assets/${URLEncoder.encode(assetId, "UTF-8")}/capabilities"
    return try {
        val r = transport.send("GET", base + path, null, tok)
        if (r.code == 200) r.body else null
    } catch (_: NoNetwork) {
        null
    }
}
