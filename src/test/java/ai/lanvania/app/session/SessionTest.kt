/* Session's claim reading from the access token and its JSON round trip. */
package ai.lanvania.app.session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionTest {
    @Test fun claimReadsOnlyAThreePartTokenWithABase64JsonPayload() {
        // session() builds a token whose payload has org_id set to o7.
        val token = session(org = "o7").accessToken
        assertEquals("o7", Session.claim(token, "org_id"))
        // A two-part token, an undecodable payload and a missing claim each give null.
        assertNull(Session.claim(token.substringBeforeLast('.'), "org_id"))
        assertNull(Session.claim("h.!!!.s", "org_id"))
        assertNull(Session.claim(token, "sub"))
    }

    @Test fun fromJsonNeedsBothTokensAndRoundTripsToJson() {
        // The JSON round trip preserves the session, and missing fields become empty strings. An
        // empty or missing token, or non-JSON, gives null.
        assertEquals(session(), Session.fromJson(session().toJson()))
        assertEquals(Session("a", "", "r", "", "", ""), Session.fromJson("""{"access_token":"a","refresh_token":"r"}"""))
        assertNull(Session.fromJson("""{"access_token":"a","refresh_token":""}"""))
        assertNull(Session.fromJson("""{"refresh_token":"r"}"""))
        assertNull(Session.fromJson("session"))
    }
}
