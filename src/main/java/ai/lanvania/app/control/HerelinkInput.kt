/*
 * Routes Android key and motion events from the HERELink's two input devices into whichever
 * InputCore is currently held in the shared slot. key filters by device name, and motion also
 * checks the joystick source bits, before the event is translated. When no core is held, a
 * matching event is still reported as consumed, but nothing is forwarded. HerelinkControls.open
 * and close keep the slot current.
 */
package ai.lanvania.app.control

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import zalritec.InputCore

/**
 * Android key/motion event → InputCore bridge for the HERELink controller.
 * Sticks come from the `mlx_joystick` node; buttons from it and from `gpio-keys`.
 */
object HerelinkInput {
    const val JOYSTICK = "mlx_joystick"
    const val KEYS = "gpio-keys"

    /**
     * Slot holding the live input core; a reopen overwrites it, so the active
     * core is the most recent one.
     */
    val slot = CoreSlot<InputCore>()

    /** The live core, or null when none is held. */
    val core: InputCore? get() = slot.get()

    /**
     * True when [name] is the HERELink `mlx_joystick` node and [sources] carries
     * the joystick source bits.
     */
    fun isJoystick(name: String?, sources: Int): Boolean =
        name == JOYSTICK &&
            (sources and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK

    /**
     * True for the HERELink's `mlx_joystick` or its `gpio-keys` device.
     */
    fun isHerelinkDevice(name: String?): Boolean = name == JOYSTICK || name == KEYS

    /**
     * Key code → button name, or null for unmapped keys.
     */
    fun buttonFor(keyCode: Int): String? = when (keyCode) {
        // Only these six key codes map to buttons. Every other code, MENU included, yields null.
        KeyEvent.KEYCODE_BUTTON_SELECT -> "bumper"
        KeyEvent.KEYCODE_BUTTON_MODE -> "home"
        KeyEvent.KEYCODE_BUTTON_L1 -> "a"
        KeyEvent.KEYCODE_BUTTON_L2 -> "b"
        KeyEvent.KEYCODE_BUTTON_R1 -> "c"
        KeyEvent.KEYCODE_BUTTON_R2 -> "d"
        else -> null
    }

    /**
     * True when a key event from [deviceName] must be consumed: a mapped button or
     * MENU on a HERELink device.
     */
    fun consumesKey(deviceName: String?, keyCode: Int): Boolean =
        isHerelinkDevice(deviceName) &&
            (buttonFor(keyCode) != null || keyCode == KeyEvent.KEYCODE_MENU)

    /**
     * Forward a consumed key event to the live core as a button press or release.
     * Returns whether the event was consumed.
     */
    fun key(e: KeyEvent): Boolean {
        // Keys from other devices, and unmapped keys other than MENU, are left to the system by
        // returning false.
        if (!consumesKey(e.device?.name, e.keyCode)) return false
        // MENU and ignored actions are still consumed but produce no button call. Example: MENU
        // has no button name, so buttonEvent returns null and key returns true.
        val (name, pressed) = buttonEvent(e.keyCode, e.action, e.repeatCount) ?: return true
        core?.button(name, pressed)
        return true
    }

    /**
     * The key-event → (button, pressed) transform. ACTION_DOWN fires only on the
     * initial press (`repeatCount == 0`), so auto-repeat is ignored; ACTION_UP
     * always releases; any other action yields null.
     */
    fun buttonEvent(keyCode: Int, action: Int, repeatCount: Int): Pair<String, Boolean>? {
        val name = buttonFor(keyCode) ?: return null
        return when (action) {
            // Example: holding L1 sends DOWN with repeatCount 0, then 1, 2 and so on; only the
            // first yields ("a", true).
            KeyEvent.ACTION_DOWN -> if (repeatCount == 0) Pair(name, true) else null
            KeyEvent.ACTION_UP -> Pair(name, false)
            else -> null
        }
    }

    /**
     * Forward the joystick axes of a HERELink motion event to the live core.
     * Returns whether the event came from the HERELink joystick.
     */
    fun motion(e: MotionEvent): Boolean {
        val device = e.device ?: return false
        // Both the joystick node name and all of the SOURCE_JOYSTICK bits are required, so motion
        // from gpio-keys never passes.
        if (!isJoystick(device.name, e.source)) return false
        // The five axis values are passed positionally in X, Y, Z, RZ, WHEEL order.
        core?.axes(
            e.getAxisValue(MotionEvent.AXIS_X).toDouble(),
            e.getAxisValue(MotionEvent.AXIS_Y).toDouble(),
            e.getAxisValue(MotionEvent.AXIS_Z).toDouble(),
            e.getAxisValue(MotionEvent.AXIS_RZ).toDouble(),
            e.getAxisValue(MotionEvent.AXIS_WHEEL).toDouble(),
        )
        // Returns true whenever the event came from the joystick, even if no core is held.
        return true
    }
}
