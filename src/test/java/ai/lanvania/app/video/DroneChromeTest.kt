/*
 * DroneChrome.bandFor: what the control band says, in which tone, for each link phase.
 */
package ai.lanvania.app.video

import ai.lanvania.app.control.Holder
import ai.lanvania.app.control.LinkView
import ai.lanvania.app.control.Phase
import ai.lanvania.app.control.StickProfile
import ai.lanvania.app.video.DroneChrome.BandSpec
import ai.lanvania.app.video.DroneChrome.Tone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Runs under Robolectric because bandFor takes the application context.
 */
@RunWith(RobolectricTestRunner::class)
class DroneChromeTest {
    /**
     * A non-null kind becomes a stick profile with no mappings; the drone's name is always "Kite".
     */
    private fun band(phase: Phase, holder: Holder? = null, kind: String? = null) = DroneChrome.bandFor(
        RuntimeEnvironment.getApplication(), LinkView(phase, holder), kind?.let { StickProfile(it, emptyMap()) }, "Kite",
    )

    /**
     * Reading shows no band at all. In Held, the detail line follows the profile kind: none,
     * "flown" or "station". In HeldByOther, only the "rc" kind reads "controller" and anything
     * else, including a missing holder, reads "dashboard". A blank or missing name reads
     * "Someone". The last field is true only for Held and NoProfile.
     */
    @Test fun bandForEachPhase() {
        val you = "You have the controls"
        fun other(who: String, on: String) = BandSpec(Tone.Other, "$who has the controls on a $on", "You can watch until they let go.", false)
        val expected = listOf(
            band(Phase.Reading) to null,
            band(Phase.Held) to BandSpec(Tone.Held, you, null, true),
            band(Phase.Held, kind = "flown") to BandSpec(Tone.Held, you, "You fly Kite.", true),
            band(Phase.Held, kind = "station") to BandSpec(Tone.Held, you, "You move the camera of Kite.", true),
            band(Phase.HeldByOther, Holder("u", "Ann", "rc")) to other("Ann", "controller"),
            band(Phase.HeldByOther, Holder("u", "Ann", "web")) to other("Ann", "dashboard"),
            band(Phase.HeldByOther, Holder("u", "", "rc")) to other("Someone", "controller"),
            band(Phase.HeldByOther) to other("Someone", "dashboard"),
            band(Phase.LinkLost) to BandSpec(Tone.Lost, "Control link lost", "Trying to reconnect.", false),
            band(Phase.Taking) to BandSpec(Tone.Neutral, "Taking the controls…", null, false),
            band(Phase.NoProfile) to BandSpec(Tone.Neutral, "No stick map", "This drone has no stick map for your controller.", true),
            band(Phase.NoBoard) to BandSpec(Tone.Neutral, "No controller", "The controller on this device could not be opened.", false),
            band(Phase.NotConnected) to BandSpec(Tone.Neutral, "Not connected", "The drone is not connected for control.", false),
            band(Phase.Refused) to BandSpec(Tone.Neutral, "Control refused", "You are not allowed to fly this drone.", false),
        )
        // Each pair holds the actual value first, so the expected value is passed as `want`.
        expected.forEach { (actual, want) -> assertEquals(want, actual) }
    }
}
