/*
 * Hosts every screen in one FrameLayout and decides which screen shows. start() reads the durable
 * store to pick sign-in or the drone list, and watch() wires a VideoBearer, a shared socket
 * factory and a per-asset RcController factory into a VideoScreen. The `watching` flag is shared
 * by start, watch and Back. Pedestal input goes through HerelinkInput, and the device listener is
 * live only between onStart and onStop. The refusal callback is installed in onCreate and cleared
 * in onDestroy.
 */
package ai.lanvania.app

import ai.lanvania.app.control.HerelinkInput
import ai.lanvania.app.control.InstallId
import ai.lanvania.app.control.OkHttpRcSockets
import ai.lanvania.app.control.RcController
import ai.lanvania.app.session.Read
import ai.lanvania.app.session.VideoBearer
import ai.lanvania.app.signin.CountryRefusedView
import ai.lanvania.app.signin.SignInView
import ai.lanvania.app.signin.SignedInView
import ai.lanvania.app.video.SafeLog
import ai.lanvania.app.video.VideoScreen

import android.app.Activity
import android.hardware.input.InputManager
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

/** The app's single activity: it swaps screens in ONE root frame — sign-in, the signed-in
 *  drone list, and a drone's live video. */
class MainActivity : Activity() {
    /**
     * Set in onCreate; every swap goes through show(), which leaves exactly one child, so
     * getChildAt(0) in onStart and onStop is always the current screen.
     */
    private lateinit var root: FrameLayout

    // True while a drone's video is on screen; Back then returns to the drone list.
    private var watching = false

    // React to the pedestal itself: take input the moment a Herelink joystick attaches,
    // and surrender it the moment the LAST one leaves.
    private val devices = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(id: Int) {
            // A device that is already gone yields null here, and nothing is attached.
            val device = InputDevice.getDevice(id) ?: return
            if (HerelinkInput.isJoystick(device.name, device.sources)) {
                HerelinkInput.core?.attach()
            }
        }

        // "Gone" is asked of the system, not assumed from the event: of several attached
        // pedestals, only the last one leaving may hand the input back.
        override fun onInputDeviceRemoved(id: Int) {
            // The removed id is never inspected; the decision rests only on which devices remain.
            if (!herelinkAttached()) HerelinkInput.core?.detach()
        }

        // Changes to a device are ignored; only arrival and departure move input ownership.
        override fun onInputDeviceChanged(id: Int) = Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this)
        setContentView(root)
        val app = AppGraph.of(this)
        // A country refusal ends the session from WHEREVER the app is: show the refusal, and on
        // dismissal sign out off the main thread, then land back on start().
        // Posted: the refusal may arrive on a transport thread.
        app.refusals.onRefused = { refusal ->
            runOnUiThread {
                show(
                    CountryRefusedView(this, refusal) {
                        // start() touches views, so it is posted back to the UI thread once
                        // signOut returns, and it then re-reads the store.
                        Thread {
                            app.refresher.signOut()
                            runOnUiThread { start(null) }
                        }.start()
                    },
                )
            }
        }
        // A non-null bench screen skips start() entirely, so `watching` stays false and Back
        // finishes as usual.
        val bench = BenchEntry.screenFor(this, intent)
        if (bench != null) show(bench) else start(null)
    }

    /** The durable session decides where we land: a session in the store → signed in; none → the
     *  sign-in screen; a broken store → sign-in again. [notice] is a string resource shown on the
     *  sign-in screen; null renders no notice. */
    private fun start(notice: Int?) {
        // Cleared on every landing so Back from the list or sign-in reaches the platform.
        watching = false
        val app = AppGraph.of(this)
        when (val read = app.store.read()) {
            is Read.Present ->
                show(
                    SignedInView(this, app, onWatch = ::watch, onSignOut = { start(R.string.signin_signed_out) }),
                )
            Read.Absent -> show(SignInView(this, app, notice) { start(null) })
            // Both sign-in branches call start(null) on success, which re-reads the store and
            // lands on the signed-in view.
            Read.Unavailable -> show(SignInView(this, app, null) { start(null) }) // fresh login replaces the broken blob
        }
    }

    /** Opens the live video of [drone], with RC controls built per asset by the video screen. */
    private fun watch(drone: Drone) {
        val app = AppGraph.of(this)
        // Each token the bearer hands out is seen by SafeLog, which then keeps it out of the log.
        val bearer = VideoBearer(app.store, app.refresher, seen = SafeLog::remember)
        // Falls back to an empty id when the store read is not Present.
        val userId = (app.store.read() as? Read.Present)?.session?.userId.orEmpty()
        // Android excludes noBackupFilesDir from backup, so the id lives only on this device.
        val install = InstallId.of(noBackupFilesDir)
        val sockets = OkHttpRcSockets(app.relay)
        // The controls lambda is invoked by VideoScreen once per asset. Every RcController it
        // builds shares this bearer and socket factory, and each asks herelinkAttached() afresh
        // when it runs. The trailing lambda returns to start(null).
        val screen = VideoScreen(
            this,
            app.base,
            bearer,
            controls = { asset, onView, onProfile ->
                RcController(
                    app.base,
                    app.transport,
                    bearer,
                    userId,
                    install,
                    asset,
                    sockets,
                    onView,
                    SafeLog::d,
                    { herelinkAttached() },
                    onProfile,
                )
            },
        ) { start(null) }
        screen.show(drone.id, drone.name)
        show(screen)
        // Set only after the screen is in place, so Back during watching always lands on start().
        watching = true
    }

    /** True iff SOME attached input device is a Herelink joystick — asked of the system. One stick
     *  of several leaving must not look like losing the pedestal. */
    private fun herelinkAttached(): Boolean {
        // Scans a fresh id list each call; ids whose device is already gone are skipped.
        for (id in InputDevice.getDeviceIds()) {
            val device = InputDevice.getDevice(id) ?: continue
            if (HerelinkInput.isJoystick(device.name, device.sources)) return true
        }
        return false
    }

    override fun onStart() {
        // Only a SignedInView receives lifecycle notice; other screens are left alone.
        super.onStart()
        (root.getChildAt(0) as? SignedInView)?.appStarted()
        // Visible-only subscription: registered in onStart, removed in onStop.
        (getSystemService(INPUT_SERVICE) as? InputManager)?.registerInputDeviceListener(devices, null)
    }

    override fun onStop() {
        (root.getChildAt(0) as? SignedInView)?.appStopped()
        (getSystemService(INPUT_SERVICE) as? InputManager)?.unregisterInputDeviceListener(devices)
        super.onStop()
    }

    // Losing window focus returns the sticks to rest.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Gaining focus does nothing; the sticks stay at rest until new motion arrives.
        if (!hasFocus) HerelinkInput.core?.rest()
    }

    // Leaving a non-neutral stick held on pause would keep flying at the last values.
    override fun onPause() {
        // Runs before super.onPause so the sticks are at rest before the pause proceeds.
        HerelinkInput.core?.rest()
        super.onPause()
    }

    // Consume only the events HerelinkInput maps, so others reach the platform.
    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean =
        HerelinkInput.motion(ev) || super.dispatchGenericMotionEvent(ev)

    /**
     * Same rule as motion: keys that HerelinkInput does not take fall through to the platform.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        HerelinkInput.key(event) || super.dispatchKeyEvent(event)

    // Back from a drone's video returns to the drone list instead of finishing the activity;
    // elsewhere `watching` is false and the platform's Back applies.
    @Deprecated("Back from a drone's video returns to the drone list; elsewhere the platform's Back.")
    override fun onBackPressed() {
        if (watching) start(null) else super.onBackPressed()
    }

    override fun onDestroy() {
        // Do not call into the gone activity if a refusal lands now.
        AppGraph.of(this).refusals.onRefused = null
        super.onDestroy()
    }

    fun show(screen: View) {
        // Replacing all children keeps one screen at a time, so a previous screen is detached
        // before the next fills the frame.
        root.removeAllViews()
        root.addView(
            screen,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
    }
}
