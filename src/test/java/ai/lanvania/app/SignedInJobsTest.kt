/*
 * Jobs 3 to 7 through MainActivity on the stand-in backend: the drone list and its refresh, a
 * lapsed session, the org switch, sign-out, a country refusal and the renewal on a 401.
 */
package ai.lanvania.app

import ai.lanvania.app.session.Read
import ai.lanvania.app.signin.CountryRefusedView
import ai.lanvania.app.signin.SignInView
import ai.lanvania.app.signin.SignedInView
import ai.lanvania.app.video.VideoScreen
import android.app.AlertDialog
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignedInJobsTest : AppJobs() {

    private fun signedIn() {
        signIn()
        launch()
        until { shown("Kestrel 2") && shown("Coastal Ops") }
    }

    private fun refreshTime() = idle(SignedInView.REFRESH_MS)

    /** The server makes [org] the pilot's active one; the next session refresh brings it. */
    private fun moveTo(org: String) {
        app.authed.call("POST", "/orgs/$org/switch")
        backend.expireAccess()
    }

    @Test fun theDroneListShowsLiveFirstWithItsCountAndATapOpensTheVideo() {
        signedIn()
        assertTrue(shown(context.resources.getQuantityString(R.plurals.drones_count, 3, 3)))
        val live = s(R.string.drone_live)
        assertEquals(
            listOf("Heron", "D-81D0", live, "Kestrel 2", "D-3A9C", live, "Osprey", "D-4B17", s(R.string.drone_offline)),
            texts().dropWhile { it != "Heron" }.take(9),
        )
        click("Kestrel 2")
        assertTrue(screen() is VideoScreen)
    }

    @Test fun aLapsedSessionLandsOnSignInWithTheNotice() {
        signIn()
        // Signed out on the server only: the session kept here no longer works.
        val kept = app.store.current()!!
        app.refresher.signOut()
        app.store.save(kept)
        launch()
        until { shown(s(R.string.signin_signed_out)) }
        assertTrue(screen() is SignInView)
    }

    @Test fun theListRefreshesWhileTheAppIsStarted() {
        signedIn()
        moveTo("org_coast")
        refreshTime()
        until { shown("Tern") }
        run.pause().stop()
        // Stopped: no refresh is pending.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        moveTo("org_ridge")
        // Started again: read at once.
        run.start()
        until { shown("Kestrel 2") }
    }

    @Test fun switchingTheOrgShowsItsDronesAndMarksIt() {
        signedIn()
        assertTrue(shown("✓ Ridge Survey"))
        click("Coastal Ops")
        until { shown("✓ Coastal Ops") && shown("Tern") }
        assertFalse(shown("Kestrel 2"))
    }

    @Test fun failedSwitchesAndReadsShowTheirWordsAndTryAgainReads() {
        signedIn()
        wire.down = true
        click("Coastal Ops")
        until { shown(s(R.string.orgs_switch_failed)) }
        refreshTime()
        until { shown(s(R.string.drones_failed)) }
        wire.down = false
        click(s(R.string.try_again))
        until { shown("Kestrel 2") }
    }

    @Test fun signOutAfterConfirmationLandsOnSignIn() {
        signedIn()
        click(s(R.string.sign_out))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(s(R.string.sign_out_confirm), shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { screen() is SignInView }
        assertEquals(Read.Absent, app.store.read())
    }

    @Test fun aCountryRefusalShowsItsViewWhoseButtonSignsOut() {
        signedIn()
        // Seen by the session refresh that the next list read needs.
        backend.refuseCountry(country = "XX")
        backend.expireAccess()
        refreshTime()
        until { screen() is CountryRefusedView }
        assertTrue(shown(s(R.string.signin_refused_country)))
        click(s(R.string.sign_out))
        until { screen() is SignInView }
        assertEquals(Read.Absent, app.store.read())
    }

    @Test fun a401RenewsTheSessionOnce() {
        signIn()
        val old = app.store.current()!!.refreshToken
        backend.rejectNextBearer()
        launch()
        until { shown("Kestrel 2") && shown("✓ Ridge Survey") }
        assertEquals(1, wire.paths.count { it == "/cli/token/refresh" })
        assertNotEquals(old, app.store.current()!!.refreshToken)
    }
}
