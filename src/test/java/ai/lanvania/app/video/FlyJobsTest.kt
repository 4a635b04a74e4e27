/*
 * Jobs 8 to 10 through MainActivity on the stand-in backend: a drone's video from Connecting to
 * Playing and Back, its remote control reaching Held with frames at the relay, and Herelink input.
 */
package ai.lanvania.app.video

import ai.lanvania.app.AppJobs
import ai.lanvania.app.R
import ai.lanvania.app.control.HerelinkInput
import ai.lanvania.app.signin.CountryRefusedView
import ai.lanvania.app.signin.SignedInView
import ai.lanvania.stubs.StandInBackend.Companion.OTHER_NAME
import ai.lanvania.stubs.StandInBackend.Companion.PILOT_ID
import android.hardware.input.InputManager
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.InputDeviceBuilder

/**
 * Helpers such as backend, run, launch, until and s come from AppJobs.
 */
@RunWith(RobolectricTestRunner::class)
class FlyJobsTest : AppJobs() {
    /**
     * JUnit makes a fresh instance for each test, so the app launches at most once per test.
     */
    private var launched = false

    @Before fun signedIn() = signIn()

    /**
     * The backend must count exactly one live WHEP session while playing, and back must bring it
     * down to zero once the signed-in view returns.
     */
    @Test fun videoGoesFromConnectingToPlayingAndBackEndsIt() {
        val chrome = watch("Kestrel 2")
        val connecting = s(R.string.video_connecting)
        assertTrue(shown(connecting))
        until(STEP) { shown(s(R.string.drone_live)) && !shown(connecting) }
        assertEquals(1, backend.liveWhep())
        back()
        assertTrue(screen() is SignedInView)
        until(STEP) { backend.liveWhep() == 0 }
    }

    /**
     * The refusal is set after the list is showing but before the drone is opened.
     */
    @Test fun videoRefusedForTheCountryShowsTheRefusal() {
        list()
        backend.refuseCountry(country = "XX")
        click("Kestrel 2")
        until(STEP) { screen() is CountryRefusedView }
    }

    /**
     * The held band joins the title and the "you fly" detail with " · ". Manual frames at the
     * backend show that control input reaches the relay. The holders list must name only the
     * pilot, and must empty after back.
     */
    @Test fun controlReachesHeldWithFramesAndBackFreesTheTunnel() {
        val chrome = watch("Kestrel 2")
        val held = s(R.string.control_held_you) + " · " + s(R.string.control_you_fly, "Kestrel 2")
        until(STEP) { band(chrome) == held }
        until(STEP) { backend.frames(KESTREL).getValue("manual") > 0 }
        assertEquals(listOf(PILOT_ID), backend.holders(KESTREL))
        back()
        until(STEP) { backend.holders(KESTREL).isEmpty() }
    }

    /**
     * Heron has no stick map. The other hold is closed by `use`, so it ends when the block
     * finishes.
     */
    @Test fun controlBandShowsNoProfileAndAnotherHolder() {
        val heron = watch("Heron")
        until(STEP) { band(heron) == s(R.string.control_no_profile_title) }
        back()
        backend.holdByOther(KESTREL).use {
            val kestrel = watch("Kestrel 2")
            until(STEP) { band(kestrel) == s(R.string.control_other_rc, OTHER_NAME) }
        }
    }

    /**
     * The joystick is registered with the input manager before the drone opens. Here the band is
     * compared with the held title alone.
     */
    @Test fun herelinkSticksAndKeysReachTheCoreAndRestOnFocusLossAndPause() {
        val joystick = InputDeviceBuilder.newBuilder().setId(PAD).setName(HerelinkInput.JOYSTICK)
            .setSources(InputDevice.SOURCE_JOYSTICK).build()
        shadowOf(context.getSystemService(InputManager::class.java)).addInputDevice(joystick)
        val chrome = watch("Kestrel 2")
        until(STEP) { band(chrome) == s(R.string.control_held_you) }
        assertNotNull(HerelinkInput.core)
        val activity = run.get()
        // An L1 press from the joystick must be consumed by the activity.
        val key = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1)
        assertTrue(activity.dispatchKeyEvent(key.also { shadowOf(it).setDevice(joystick) }))
        // The helper moves the camera axis and waits for gimbal frames to grow by more than 3,
        // then calls `rest`. It lets five manual frames pass so the rest takes effect, records the
        // gimbal count, and checks that count stays fixed over five more manual frames. The manual
        // stream keeps flowing, so the hold is still active while the camera stops.
        fun cameraMovesThenRests(rest: () -> Unit) {
            // Centred first: the hold disarmed the sticks, and centring arms them again.
            stick(joystick, 0f); stick(joystick, 0.5f)
            val g = frames("gimbal")
            until(STEP) { frames("gimbal") > g + 3 }
            rest()
            val m = frames("manual")
            until(STEP) { frames("manual") > m + 5 }
            val stopped = frames("gimbal")
            until(STEP) { frames("manual") > m + 10 }
            assertEquals(stopped, frames("gimbal"))
        }
        cameraMovesThenRests { activity.onWindowFocusChanged(false) }
        cameraMovesThenRests { run.pause().resume() }
    }

    /** A Herelink stick event with the camera axis at [camera]. */
    private fun stick(joystick: InputDevice, camera: Float) {
        // Builds one pointer with only AXIS_WHEEL set, device id PAD and the joystick source. The
        // shadow then ties the event to the registered device, so the app sees Herelink input.
        val props = MotionEvent.PointerProperties().apply { id = 0 }
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_WHEEL, camera) }
        val e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f,
            PAD, 0, InputDevice.SOURCE_JOYSTICK, 0).also { shadowOf(it).setDevice(joystick) }
        assertTrue(run.get().dispatchGenericMotionEvent(e))
    }

    /**
     * `getValue` throws if the backend has no count for that kind.
     */
    private fun frames(kind: String) = backend.frames(KESTREL).getValue(kind)

    /** Launched once, on the drone list. */
    private fun list() {
        // The launch happens only once, but the wait for the list runs on every call.
        if (!launched) launch().also { launched = true }
        until(STEP) { shown("Kestrel 2") }
    }

    private fun watch(drone: String): DroneChrome {
        list()
        click(drone)
        // The cast fails unless the screen is a VideoScreen whose first child is the chrome.
        return (screen() as VideoScreen).getChildAt(0) as DroneChrome
    }

    @Suppress("DEPRECATION")
    private fun back() = run.get().onBackPressed()

    /**
     * Gives null while no band is showing.
     */
    private fun band(chrome: DroneChrome) = chrome.bandLines?.first?.text?.toString()

    private companion object {
        // This is the backend id whose frames and holders the tests read for Kestrel 2. PAD is the
        // device id given to both the joystick and its events.
        const val KESTREL = "drone_7f3a9c"
        const val PAD = 42
        // The video's loops run on the looper's clock: waits move it this much a pass.
        const val STEP = 100L
    }
}
