/*
 * Jobs 1 and 2 through MainActivity on the stand-in backend: the stored session picks the landing
 * screen, and a code from the login page signs in, while bad codes, no network and a refused
 * country each show their words.
 */
package ai.lanvania.app

import ai.lanvania.app.signin.SignInView
import ai.lanvania.app.signin.SignedInView
import android.widget.EditText
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL
import java.security.KeyStore

@RunWith(RobolectricTestRunner::class)
class SignInJobsTest : AppJobs() {

    private fun submit(code: String) {
        shownViews().filterIsInstance<EditText>().single().setText(code)
        click(s(R.string.signin_submit))
    }

    @Test fun theStoredSessionPicksTheLandingScreen() {
        launch()
        assertTrue(screen() is SignInView)
        signIn()
        launch()
        assertTrue(screen() is SignedInView)
        // The sealing key is gone: the store can't be read.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("lanvania-session")
        launch()
        assertTrue(screen() is SignInView)
    }

    @Test fun theCodeFromTheLoginPageSignsIn() {
        launch()
        assertTrue(shown(s(R.string.signin_step_open, app.signInPage)))
        submit(Regex("paste-code\">([^<]+)<").find(URL(app.signInPage).readText())!!.groupValues[1])
        until { shown("Kestrel 2") }
    }

    @Test fun failedSignInsShowTheirWords() {
        launch()
        val used = backend.pasteCode().also { app.exchange.redeem(it) }
        for (code in listOf("ABCD-EFGH-JKLM", used, "", "A".repeat(129))) {
            submit(code)
            until { shown(s(R.string.signin_wrong_code)) }
        }
        backend.refuseCountry(country = "XX")
        submit(backend.pasteCode())
        until { shown(s(R.string.signin_refused_country)) }
        backend.refuseCountry(country = null)
        submit(backend.pasteCode())
        until { shown(s(R.string.signin_refused_country_unknown)) }
        wire.down = true
        submit(backend.pasteCode())
        until { shown(s(R.string.signin_no_network)) }
    }
}
