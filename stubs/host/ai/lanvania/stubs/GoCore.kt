/*
 * Stands in for the app's Go input core behind zalritec (a native library that drives the MK32
 * board on /dev/ttyHS1): Robolectric shadows for the native methods of Zalritec, Core and
 * InputCore, listed in robolectric.properties. Each core keeps its sticks and buttons, and each
 * nextFrames call waits a little, then gives one step of MAVLink v2 frames: MANUAL_CONTROL (69)
 * from the sticks, and COMMAND_LONG (76) gimbal rates while the camera axis moves, plus one stop
 * when it comes back. After disarm the sticks count again only once they have been centred.
 */
package ai.lanvania.stubs

import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import zalritec.Core
import zalritec.InputCore
import zalritec.Zalritec
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.roundToInt

@Implements(Zalritec::class)
class ShadowZalritec {
    companion object {
        @JvmStatic @Implementation
        fun _init() {}

        @JvmStatic @Implementation
        fun newInputCore(): InputCore = InputCore()

        @JvmStatic @Implementation
        fun open(devicePath: String): Core =
            if (devicePath == Zalritec.BoardPath) Core() else throw Exception("no board at $devicePath")

        /** The capabilities' stick profile as the channels answer: ok, kind, bindings. */
        @JvmStatic @Implementation
        fun profileView(profileJSON: String): String {
            val profile = profileOf(profileJSON) ?: return """{"ok":false}"""
            return JSONObject().put("ok", true).put("kind", profile.optString("kind"))
                .put("bindings", profile.optJSONArray("bindings") ?: JSONArray()).toString()
        }
    }
}

@Implements(Core::class)
class ShadowCore {
    private val sticks = Sticks()

    @Implementation fun close() = sticks.close()

    @Implementation fun disarm() = sticks.disarm()

    @Implementation fun setCapabilities(inputJSON: String) = requireProfile(inputJSON)

    /** Takes a timeout in milliseconds, as Mk32Controls passes it. */
    @Implementation fun nextFrames(buttons: Long): String {
        sticks.axes(DoubleArray(5))
        return sticks.next(buttons, sending = true)
    }

    @Implementation fun stickNeutralFrames(): String = sticks.neutral()

    @Implementation fun gimbalStopFrames(): String = sticks.gimbalStop()

    companion object {
        @JvmStatic @Implementation
        fun __New(): Int = refnum()
    }
}

@Implements(InputCore::class)
class ShadowInputCore {
    private val sticks = Sticks()
    @Volatile private var attached = false

    @Implementation fun attach() { attached = true }

    /** Detached, the core sends nothing and its sticks go back to rest. */
    @Implementation fun detach() {
        attached = false
        sticks.rest()
    }

    @Implementation fun axes(roll: Double, pitch: Double, yaw: Double, throttle: Double, camera: Double) =
        sticks.axes(doubleArrayOf(roll, pitch, yaw, throttle, camera))

    @Implementation fun button(name: String, value: Boolean) = sticks.button(name, value)

    @Implementation fun close() = sticks.close()

    @Implementation fun disarm() = sticks.disarm()

    @Implementation fun rest() = sticks.rest()

    @Implementation fun setCapabilities(inputJSON: String) = requireProfile(inputJSON)

    /** Takes a timeout in milliseconds, as HerelinkControls passes it. */
    @Implementation fun nextFrames(now: Long): String = sticks.next(now, sending = attached)

    @Implementation fun stickNeutralFrames(): String = sticks.neutral()

    @Implementation fun gimbalStopFrames(): String = sticks.gimbalStop()

    companion object {
        @JvmStatic @Implementation
        fun __NewInputCore(): Int = refnum()
    }
}

// Go-side reference numbers are negative in the binding.
private val refnums = AtomicInteger()

private fun refnum(): Int = refnums.decrementAndGet()

/** The capabilities document's "profile" object, or null when it has none or is not JSON. */
private fun profileOf(capabilities: String): JSONObject? =
    runCatching { JSONObject(capabilities).optJSONObject("profile") }.getOrNull()

private fun requireProfile(capabilities: String) {
    if (profileOf(capabilities) == null) throw Exception("no stick profile")
}

/** One core's sticks (roll, pitch, yaw, throttle, camera), buttons, arm latch and frame sequence. */
private class Sticks {
    private val at = DoubleArray(5)
    private var buttons = 0
    private var seq = 0
    private var camMoving = false
    private var closed = false
    private var armed = false

    @Synchronized fun axes(v: DoubleArray) {
        if (!armed) armed = v.all { abs(it) < 0.05 }
        if (armed) v.copyInto(at)
    }

    @Synchronized fun button(name: String, value: Boolean) {
        val i = BUTTONS.indexOf(name)
        if (i < 0) return
        buttons = if (value) buttons or (1 shl i) else buttons and (1 shl i).inv()
    }

    @Synchronized fun rest() = at.fill(0.0)

    @Synchronized fun disarm() {
        armed = false
        rest()
    }

    @Synchronized fun close() { closed = true }

    /** Waits up to [timeoutMs] for the next step, then gives its frames. */
    fun next(timeoutMs: Long, sending: Boolean): String {
        try {
            Thread.sleep(minOf(timeoutMs, 50L).coerceAtLeast(0L))
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        synchronized(this) {
            if (!sending || closed) return step(emptyList(), droppable = true, cam = false, drive = false)
            val cam = at[4] != 0.0
            val frames = mutableListOf(manual(at, buttons))
            // A camera that stops gets one rate-0 command, which must not be dropped.
            val stopping = camMoving && !cam
            if (cam || stopping) frames += gimbal(at[4])
            camMoving = cam
            return step(frames, droppable = !stopping, cam = cam, drive = true)
        }
    }

    @Synchronized fun neutral(): String =
        step(listOf(manual(DoubleArray(5), 0)), droppable = false, cam = false, drive = false)

    @Synchronized fun gimbalStop(): String = step(listOf(gimbal(0.0)), droppable = false, cam = false, drive = false)

    private fun step(frames: List<ByteArray>, droppable: Boolean, cam: Boolean, drive: Boolean): String =
        JSONObject().put("frames", JSONArray(frames.map { Base64.getEncoder().encodeToString(it) }))
            .put("droppable", droppable).put("cam", cam).put("drive", drive).toString()

    /** MANUAL_CONTROL: x pitch, y roll, z throttle (500 at centre), r yaw, buttons, target 1. */
    private fun manual(v: DoubleArray, buttons: Int): ByteArray {
        val p = payload(11)
        p.putShort(scaled(v[1])).putShort(scaled(v[0])).putShort((500 + 500 * v[3]).roundToInt().toShort())
            .putShort(scaled(v[2])).putShort(buttons.toShort()).put(1)
        return frame(69, 243, p.array())
    }

    /** COMMAND_LONG MAV_CMD_DO_GIMBAL_MANAGER_PITCHYAW to system 1: no angles, a pitch rate in deg/s. */
    private fun gimbal(rate: Double): ByteArray {
        val p = payload(33)
        p.putFloat(Float.NaN).putFloat(Float.NaN).putFloat((rate * 90).toFloat())
        repeat(4) { p.putFloat(0f) }
        p.putShort(1000).put(1).put(1).put(0)
        return frame(76, 152, p.array())
    }

    private fun payload(n: Int) = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)

    private fun scaled(v: Double): Short = (v.coerceIn(-1.0, 1.0) * 1000).roundToInt().toShort()

    /** A MAVLink v2 frame from system 255, component 190, with its X.25 CRC over the CRC_EXTRA. */
    private fun frame(id: Int, crcExtra: Int, payload: ByteArray): ByteArray {
        val head = byteArrayOf(
            0xFD.toByte(), payload.size.toByte(), 0, 0, (seq++).toByte(), 0xFF.toByte(), 190.toByte(),
            id.toByte(), (id shr 8).toByte(), (id shr 16).toByte(),
        )
        var crc = 0xFFFF
        for (b in head.copyOfRange(1, head.size) + payload + crcExtra.toByte()) {
            var t = (b.toInt() xor crc) and 0xFF
            t = (t xor (t shl 4)) and 0xFF
            crc = ((crc shr 8) xor (t shl 8) xor (t shl 3) xor (t shr 4)) and 0xFFFF
        }
        return head + payload + byteArrayOf(crc.toByte(), (crc shr 8).toByte())
    }

    private companion object {
        val BUTTONS = listOf("a", "b", "c", "d", "bumper", "home")
    }
}
