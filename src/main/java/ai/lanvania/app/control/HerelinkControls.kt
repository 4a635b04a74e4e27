/*
 * Wraps one InputCore as the Controller and turns its raw frame results into ByteArray lists and a
 * Step through Mk32Controls. open creates the core, tries the capabilities, optionally attaches
 * it, then publishes it into HerelinkInput.slot so key and motion events reach it. close removes
 * the core from the slot before closing it.
 */
package ai.lanvania.app.control

import zalritec.InputCore
import zalritec.Zalritec

/**
 * Real HERELink input mutation over an [InputCore] handle.
 */
internal class HerelinkControls private constructor(private val core: InputCore) : Controller {
    override fun disarm() {
        core.disarm()
    }

    override fun stickNeutralFrames(): List<ByteArray> = Mk32Controls.decode(core.stickNeutralFrames())

    override fun gimbalStopFrames(): List<ByteArray> = Mk32Controls.decode(core.gimbalStopFrames())

    override fun next(timeoutMs: Long): Step = Mk32Controls.step(core.nextFrames(timeoutMs))

    override fun setCapabilities(capabilitiesJson: String): Boolean {
        // Capability failures are reported as false rather than thrown, the same way open records
        // them.
        return try {
            core.setCapabilities(capabilitiesJson)
            true
        } catch (e: Exception) {
            false
        }
    }

    override fun close() {
        // Release this core from the shared slot only if it is still the held one.
        HerelinkInput.slot.release(core)
        core.close()
    }

    companion object {
        /**
         * Construct the input core, apply [capabilitiesJson], optionally attach, and publish it
         * into the shared slot. The returned board reports whether the capabilities applied.
         */
        fun open(capabilitiesJson: String, attached: Boolean): Opened {
            val core = Zalritec.newInputCore()
            var capabilitiesOk = false
            // A capabilities failure does not stop opening. The core is still attached and
            // published, and the board carries capabilitiesOk as false.
            try {
                core.setCapabilities(capabilitiesJson)
                capabilitiesOk = true
            } catch (e: Exception) {
            }
            if (attached) {
                core.attach()
            }
            HerelinkInput.slot.hold(core)
            return Opened.Board(HerelinkControls(core), capabilitiesOk)
        }
    }
}
