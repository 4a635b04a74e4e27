/*
 * Jobs 8 to 10 through MainActivity on the stand-in backend: a drone's video from Connecting to
 * Playing and Back, its remote control reaching Held with frames at the relay, and Herelink input.
 */
package ai.lanvania.app.video

import ai.lanvania.app.AppGraph
import ai.lanvania.app.MainActivity
import ai.lanvania.app.R
import ai.lanvania.app.control.HerelinkInput
import ai.lanvania.app.signin.CountryRefusedView
import ai.lanvania.app.signin.SignIn
import ai.lanvania.app.signin.SignedInView
import ai.lanvania.stubs.StandInBackend
import ai.lanvania.stubs.StandInBackend.Companion.OTHER_NAME
import ai.lanvania.stubs.StandInBackend.Companion.PILOT_ID
import ai.lanvania.stubs.StandIns
import android.hardware.input.InputManager
import android.os.Looper.getMainLooper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.InputDeviceBuilder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FlyJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: StandInBackend
    private var run: ActivityController<MainActivity>? = null

    @Before fun signIn() {
        backend = StandIns.start()
        assertEquals(SignIn.Done, AppGraph.of(app).exchange.redeem(backend.pasteCode()))
    }

    @After fun close() {
        run?.pause()?.stop()?.destroy()
        backend.close()
    }

    @Test fun videoGoesFromConnectingToPlayingAndBackEndsIt() {
        val chrome = watch("Kestrel 2")
        val connecting = app.getString(R.string.video_connecting)
        assertTrue(shown(chrome, connecting))
        until { shown(chrome, app.getString(R.string.drone_live)) && !shown(chrome, connecting) }
        assertEquals(1, backend.liveWhep())
        back()
        assertTrue(screen() is SignedInView)
        until { backend.liveWhep() == 0 }
    }

    @Test fun videoRefusedForTheCountryShowsTheRefusal() {
        launch()
        backend.refuseCountry(country = "XX")
        find(screen(), "Kestrel 2")!!.performClick()
        until { screen() is CountryRefusedView }
    }

    @Test fun controlReachesHeldWithFramesAndBackFreesTheTunnel() {
        val chrome = watch("Kestrel 2")
        val held = app.getString(R.string.control_held_you) + " · " + app.getString(R.string.control_you_fly, "Kestrel 2")
        until { band(chrome) == held }
        until { backend.frames(KESTREL).getValue("manual") > 0 }
        assertEquals(listOf(PILOT_ID), backend.holders(KESTREL))
        back()
        until { backend.holders(KESTREL).isEmpty() }
    }

    @Test fun controlBandShowsNoProfileAndAnotherHolder() {
        val heron = watch("Heron")
        until { band(heron) == app.getString(R.string.control_no_profile_title) }
        back()
        backend.holdByOther(KESTREL).use {
            val kestrel = watch("Kestrel 2")
            until { band(kestrel) == app.getString(R.string.control_other_rc, OTHER_NAME) }
        }
    }

    @Test fun herelinkSticksAndKeysReachTheCoreAndRestOnFocusLossAndPause() {
        val joystick = InputDeviceBuilder.newBuilder().setId(PAD).setName(HerelinkInput.JOYSTICK)
            .setSources(InputDevice.SOURCE_JOYSTICK).build()
        shadowOf(app.getSystemService(InputManager::class.java)).addInputDevice(joystick)
        val chrome = watch("Kestrel 2")
        until { band(chrome) == app.getString(R.string.control_held_you) }
        assertNotNull(HerelinkInput.core)
        val activity = run!!.get()
        val key = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1)
        assertTrue(activity.dispatchKeyEvent(key.also { shadowOf(it).setDevice(joystick) }))
        fun cameraMovesThenRests(rest: () -> Unit) {
            // Centred first: the hold disarmed the sticks, and centring arms them again.
            stick(joystick, 0f); stick(joystick, 0.5f)
            val g = frames("gimbal")
            until { frames("gimbal") > g + 3 }
            rest()
            val m = frames("manual")
            until { frames("manual") > m + 5 }
            val stopped = frames("gimbal")
            until { frames("manual") > m + 10 }
            assertEquals(stopped, frames("gimbal"))
        }
        cameraMovesThenRests { activity.onWindowFocusChanged(false) }
        cameraMovesThenRests { run!!.pause().resume() }
    }

    /** A Herelink stick event with the camera axis at [camera]. */
    private fun stick(joystick: InputDevice, camera: Float) {
        val props = MotionEvent.PointerProperties().apply { id = 0 }
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_WHEEL, camera) }
        val e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f,
            PAD, 0, InputDevice.SOURCE_JOYSTICK, 0).also { shadowOf(it).setDevice(joystick) }
        assertTrue(run!!.get().dispatchGenericMotionEvent(e))
    }

    private fun frames(kind: String) = backend.frames(KESTREL).getValue(kind)

    private fun launch() {
        if (run == null) run = Robolectric.buildActivity(MainActivity::class.java).setup()
        until { find(screen(), "Kestrel 2") != null }
    }

    private fun watch(drone: String): DroneChrome {
        launch()
        find(screen(), drone)!!.performClick()
        return (screen() as VideoScreen).getChildAt(0) as DroneChrome
    }

    @Suppress("DEPRECATION")
    private fun back() = run!!.get().onBackPressed()

    private fun screen(): View =
        (run!!.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)

    private fun band(chrome: DroneChrome) = chrome.bandLines?.first?.text?.toString()

    private fun find(v: View, text: String): TextView? = when {
        v is TextView && v.isShown && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    private fun shown(v: View, text: String) = find(v, text) != null

    /** Runs the main looper, 100 ms of its clock at a time, until [cond] holds (20 s at most). */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private companion object {
        const val KESTREL = "drone_7f3a9c"
        const val PAD = 42
    }
}
