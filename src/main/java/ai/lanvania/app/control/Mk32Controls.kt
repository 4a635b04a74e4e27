/*
 * Wraps a Core handle as a Controller. open creates the core and installs the capabilities. Each
 * frame-producing call returns core JSON whose base64 "frames" array decode turns into byte
 * arrays, and next also reads the drop and flush flags into a Step.
 */
package ai.lanvania.app.control

import zalritec.Core
import zalritec.Zalritec
import okio.ByteString.Companion.decodeBase64
import org.json.JSONObject

/** [Controller] over mk32-core. */
class Mk32Controls private constructor(private val core: Core) : Controller {
    override fun disarm() = core.disarm()
    override fun stickNeutralFrames() = decode(core.stickNeutralFrames())
    override fun gimbalStopFrames() = decode(core.gimbalStopFrames())
    override fun next(timeoutMs: Long): Step = step(core.nextFrames(timeoutMs))
    override fun setCapabilities(capabilitiesJson: String): Boolean =
        runCatching { core.setCapabilities(capabilitiesJson) }.isSuccess

    override fun close() = core.close()

    companion object {
        fun open(capabilitiesJson: String): Opened {
            val core = try {
                Zalritec.open(Zalritec.BoardPath)
            } catch (_: Exception) {
                return Opened.BoardError
            }
            // A rejected profile does not close the core; the board is still returned, with
            // profileOk false.
            val profileOk = runCatching { core.setCapabilities(capabilitiesJson) }.isSuccess
            return Opened.Board(Mk32Controls(core), profileOk)
        }

        /** Core's JSON → [Step]; malformed JSON gives no frames and the defaults. */
        fun step(json: String): Step {
            // For {"frames":[],"cam":false} this yields no frames, droppable false, cam false
            // and drive true.
            val obj = runCatching { JSONObject(json) }.getOrNull()
            return Step(
                frames = decode(json),
                droppable = obj?.optBoolean("droppable", false) ?: false,
                cam = obj?.optBoolean("cam", true) ?: true,
                drive = obj?.optBoolean("drive", true) ?: true,
            )
        }

        fun decode(json: String): List<ByteArray> {
            // Unparseable JSON and a missing "frames" key both give an empty list.
            val arr = runCatching { JSONObject(json).optJSONArray("frames") }.getOrNull()
                ?: return emptyList()
            // Entries that fail base64 decoding are skipped by mapNotNull.
            return (0 until arr.length()).mapNotNull { i -> arr.getString(i).decodeBase64()?.toByteArray() }
        }
    }
}
