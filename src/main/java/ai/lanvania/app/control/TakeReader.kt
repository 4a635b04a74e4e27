/*
 * Performs the Take read: one capabilities GET, a staleness check, then delivery of the profile
 * and loading into the controller. Missing capabilities or a stop during the read give
 * Unavailable. Otherwise the controller's acceptance decides between Ok and NoProfile.
 */
package ai.lanvania.app.control

import ai.lanvania.app.net.NoNetwork
import ai.lanvania.app.net.Transport
import java.net.URLEncoder

/**
 * The Take leg: reads `capabilities`, then, unless a stop landed meanwhile,
 * hands on the stick profile and loads the capabilities into the controller.
 */
class TakeReader(
    private val base: String,
    private val transport: Transport,
    private val bearer: () -> String?,
    private val assetId: String,
    private val controller: Controller,
    /** On HERELink no stick profile is parsed; [onProfile] gets null. */
    private val herelink: Boolean,
    private val profileView: (String) -> String,
    private val onProfile: (StickProfile?) -> Unit,
    /** True once a Stop landed mid-read: this read's result is stale. */
    private val stopped: () -> Boolean,
) : TakeProfile {
    override fun read(): TakeRead {
        val caps = capabilitiesOnce(base, transport, bearer, assetId)
            ?: return TakeRead.Unavailable
        // This check comes after the network call, so a stop that lands during the GET leaves
        // onProfile and the controller untouched.
        if (stopped()) return TakeRead.Unavailable
        // Profile before the capabilities are set.
        onProfile(if (herelink) null else StickProfile.parse(profileView(caps)))
        return if (controller.setCapabilities(caps)) TakeRead.Ok else TakeRead.NoProfile
    }
}

/**
 * One `capabilities` GET, or null when it cannot be read now.
 *
 * Performs one authenticated GET of the asset's capabilities and returns the body only on status
 * 200. A missing bearer, any other status or a NoNetwork failure all yield null, so callers treat
 * them alike.
 */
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
