/*
 * HerelinkInput's device rules on real Android events: stick motion counts only from the joystick
 * node with joystick source bits, and MENU from gpio-keys is consumed with no button.
 */
package ai.lanvania.app.control

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    @Test fun deviceRules() {
        val js = InputDevice.SOURCE_JOYSTICK
        assertEquals(
            listOf(true, false, false, false),
            listOf(motion("mlx_joystick", js), motion("gpio-keys", js), motion("mlx_joystick", InputDevice.SOURCE_GAMEPAD),
                motion(null, js)).map(HerelinkInput::motion),
        )
        // MENU has no button, yet key() still consumes it.
        val menu = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)
        assertTrue(HerelinkInput.key(menu.also { shadowOf(it).setDevice(ShadowInputDevice.makeInputDeviceNamed("gpio-keys")) }))
    }
}
