/*
 * HerelinkInput's device rules on real Android events: stick motion counts only from the joystick
 * node with joystick source bits, keys only from the HERELink devices.
 */
package ai.lanvania.app.control

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInputDevice

@RunWith(RobolectricTestRunner::class)
class HerelinkMotionTest {
    private fun motion(device: String?, source: Int) = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0f, 0f, 0).apply {
        this.source = source
        device?.let { shadowOf(this).setDevice(ShadowInputDevice.makeInputDeviceNamed(it)) }
    }

    private fun key(device: String, code: Int) = KeyEvent(KeyEvent.ACTION_DOWN, code).apply {
        shadowOf(this).setDevice(ShadowInputDevice.makeInputDeviceNamed(device))
    }

    @Test fun deviceRules() {
        val js = InputDevice.SOURCE_JOYSTICK
        assertEquals(
            listOf(true, false, false, false),
            listOf(motion("mlx_joystick", js), motion("gpio-keys", js), motion("mlx_joystick", InputDevice.SOURCE_GAMEPAD),
                motion(null, js)).map(HerelinkInput::motion),
        )
        assertEquals(
            listOf(true, false),
            listOf(key("gpio-keys", KeyEvent.KEYCODE_MENU), key("keyboard", KeyEvent.KEYCODE_BUTTON_L1)).map(HerelinkInput::key),
        )
    }
}
