/*
 * The control package's parsing and mapping rules in plain JUnit: ControlRead, StickProfile,
 * RcTokens, frameKind, InstallId, Mk32Controls.step and HerelinkInput's key rules.
 */
package ai.lanvania.app.control

import ai.lanvania.app.net.NoNetwork
import ai.lanvania.app.net.Reply
import ai.lanvania.app.net.Transport
import android.view.KeyEvent
import java.io.File
import java.nio.file.Files
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A JWT-shaped token carrying [payload] (signature not checked by the app). */
internal fun jwt(payload: String) =
    "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + ".s"

class ControlRulesTest {
    /**
     * Each binding string is joined with ", " into a bindings array, so ControlRead.parse gets the
     * object shape it reads, with valid JSON for any number of entries.
     */
    private fun read(vararg bindings: String) = ControlRead.parse("""{"bindings":[${bindings.joinToString()}]}""")
    /**
     * Builds one binding whose control uses the mavlink-tunnel transport. The holders text is
     * spliced in raw as JSON, and only when given, so leaving it out tests a state with no holders
     * key at all.
     */
    private fun tunnel(state: String, holders: String? = null) =
        """{"control":{"transport":"mavlink-tunnel","state":"$state"${holders?.let { ",\"holders\":$it" } ?: ""}}}"""

    @Test fun controlReadParse() {
        assertEquals(ControlRead.UNKNOWN, ControlRead.parse("not json"))
        assertEquals(ControlRead.UNKNOWN, ControlRead.parse("{}"))
        // Non-object entries, objects without a control and a control on another transport are all
        // passed over, so none of them lifts the result above UNKNOWN.
        assertEquals(ControlRead.UNKNOWN, read("1", """{"x":1}""", """{"control":{"transport":"other","state":"held"}}"""))
        // The first mavlink-tunnel binding decides: the held one is read and the later available
        // one is ignored. Inside holders, the bare 7 is skipped while the object becomes a Holder.
        val held = read("2", tunnel("held", """[{"user_id":"u1","name":"Ann","surface":"rc"},7]"""), tunnel("available"))
        assertEquals(ControlRead("held", listOf(Holder("u1", "Ann", "rc"))), held)
        // A held state with no holders key still yields one Holder, with every field empty.
        assertEquals(ControlRead("held", listOf(Holder("", "", ""))), read(tunnel("held")))
        // For an available state the listed holders are discarded: holders comes back empty and
        // available is true.
        val free = read(tunnel("available", """[{"user_id":"u1"}]"""))
        assertTrue(free.available)
        assertEquals(emptyList<Holder>(), free.holders)
        // An unrecognised state such as busy gives UNKNOWN rather than a partial reading.
        assertEquals(ControlRead.UNKNOWN, read(tunnel("busy")))
    }

    @Test fun stickProfileParseAndActions() {
        // Null input, non-JSON, ok false, and ok true with no bindings each fall back to NONE.
        for (bad in listOf(null, "nope", """{"ok":false,"bindings":[]}""", """{"ok":true}""")) {
            assertEquals(StickProfile.NONE, StickProfile.parse(bad))
        }
        // Kind station sets station. Entries that are not objects, or lack either control or
        // action, are skipped. A repeated control replaces the earlier action but keeps its first
        // place in key order, so lx stays first and maps to pan.
        val p = StickProfile.parse(
            """{"ok":true,"kind":"station","bindings":[3,{"control":"a"},{"action":"roll"},
            {"control":"lx","action":"yaw"},{"control":"ly","action":"climb"},{"control":"rx","action":"zeta"},
            {"control":"ry","action":"alpha"},{"control":"lx","action":"pan"},{"control":"rb","action":"climb"}]}""",
        )
        assertTrue(p.station)
        assertEquals(listOf("lx", "ly", "rx", "ry", "rb"), p.bindings.keys.toList())
        assertEquals("pan", p.bindings["lx"])
        // Both ly and rb bind climb, yet climb appears once, and the unbound "none" adds nothing.
        // The expected order is not the order of the controls passed in, so that order must not be
        // assumed.
        assertEquals(listOf("climb", "pan", "zeta", "alpha"), p.actions(listOf("rx", "rb", "lx", "ly", "ry", "none")))
    }

    @Test fun rcTokenLifetimeAndParse() {
        // Two second stamps 10 apart give 10 × 1000 = 10_000 ms, while a 9 s span falls back to
        // DEFAULT_LIFETIME_MS.
        assertEquals(10_000L, RcTokens.lifetimeOf(100, 110))
        assertEquals(RcTokens.DEFAULT_LIFETIME_MS, RcTokens.lifetimeOf(100, 109))
        // The payload's dep becomes deployment, and exp − iat = 130 − 100 = 30 s gives 30_000 ms.
        val t = RcTokens.parse("""{"token":"${jwt("""{"dep":"d1","iat":100,"exp":130}""")}"}""")!!
        assertEquals(30_000L, t.lifetimeMs)
        assertEquals("d1", t.deployment)
        // Without iat the token is still accepted, and only its lifetime falls back to the
        // default.
        assertEquals(RcTokens.DEFAULT_LIFETIME_MS, RcTokens.parse("""{"token":"${jwt("""{"dep":"d","exp":9}""")}"}""")!!.lifetimeMs)
        // Each of these is rejected with null: non-JSON, an empty token, a payload with no dep,
        // and a non-numeric exp.
        for (bad in listOf("x", """{"token":""}""", """{"token":"${jwt("""{"exp":9}""")}"}""",
            """{"token":"${jwt("""{"dep":"d","exp":"soon"}""")}"}""")) assertNull(RcTokens.parse(bad))
    }

    @Test fun mintCodes() {
        // Each request is logged as URL, body and headers. answer is swapped between cases to
        // script the reply.
        val sent = mutableListOf<Triple<String, String?, Map<String, String>>>()
        var answer: () -> Reply = { Reply(200, "") }
        val transport = object : Transport {
            override fun send(method: String, url: String, body: String?, bearer: String?, headers: Map<String, String>): Reply {
                sent += Triple(url, body, headers)
                return answer()
            }
        }
        var bearer: String? = null
        // The bearer supplier reads the local var on each call, so the test can switch between
        // signed out and signed in. The asset id a/1 contains a slash on purpose.
        val tokens = RcTokens("http://h", transport, { bearer }, "inst", "a/1")
        // With no bearer, mint gives Unavailable without sending any request.
        assertEquals(Minted.Unavailable, tokens.mint())
        assertTrue(sent.isEmpty())
        bearer = "b"
        val good = jwt("""{"dep":"d","exp":60}""")
        answer = { Reply(200, """{"token":"$good"}""") }
        val ok = tokens.mint() as Minted.Ok
        assertEquals(good, ok.token.token)
        // The asset id is percent-encoded in the path (a/1 becomes a%2F1). The body names surface
        // rc and the install id, and a first mint sends no extra headers.
        assertEquals(Triple("http://h/api/assets/a%2F1/mavlink-operator-tokens", """{"surface":"rc","install_id":"inst"}""", emptyMap<String, String>()), sent.last())
        // Passing the previous token turns the call into a renewal: ?renew=1 is added and the old
        // token string travels in RENEW_HEADER.
        tokens.mint(ok.token)
        assertEquals("http://h/api/assets/a%2F1/mavlink-operator-tokens?renew=1", sent.last().first)
        assertEquals(mapOf(RcTokens.RENEW_HEADER to good), sent.last().third)
        // A 200 with no token gives Unavailable. 404 becomes Refused(404), while 503 and a thrown
        // NoNetwork both give Unavailable, so only some failures count as refusals.
        answer = { Reply(200, "{}") }
        assertEquals(Minted.Unavailable, tokens.mint())
        answer = { Reply(404, "") }
        assertEquals(Minted.Refused(404), tokens.mint())
        answer = { Reply(503, "") }
        assertEquals(Minted.Unavailable, tokens.mint())
        answer = { throw NoNetwork() }
        assertEquals(Minted.Unavailable, tokens.mint())
    }

    @Test fun frameKinds() {
        // Builds a 10-byte frame led by -3 whose bytes 7, 8 and 9 carry the three id bytes given.
        fun v2(a: Int, b: Int, c: Int) = byteArrayOf(-3, 0, 0, 0, 0, 0, 0, a.toByte(), b.toByte(), c.toByte())
        // With a -3 lead the id spans bytes 7..9. 76,0,0 gives Gimbal and 69,0,0 gives Manual,
        // while 76,0,1 is Other, so the high bytes count too.
        assertEquals(FrameKind.Gimbal, frameKind(v2(76, 0, 0)))
        assertEquals(FrameKind.Manual, frameKind(v2(69, 0, 0)))
        assertEquals(FrameKind.Other, frameKind(v2(76, 0, 1)))
        // With a -2 lead the id is byte 5 alone.
        assertEquals(FrameKind.Manual, frameKind(byteArrayOf(-2, 0, 0, 0, 0, 69)))
        assertEquals(FrameKind.Gimbal, frameKind(byteArrayOf(-2, 0, 0, 0, 0, 76)))
        // A frame too short to hold its id (9 bytes with a -3 lead, 5 bytes with a -2 lead) is
        // classed Other rather than throwing.
        assertEquals(FrameKind.Other, frameKind(v2(76, 0, 0).copyOf(9)))
        assertEquals(FrameKind.Other, frameKind(byteArrayOf(-2, 0, 0, 0, 69)))
    }

    @Test fun installIdKeptOrReplaced() {
        val dir = Files.createTempDirectory("iid").toFile()
        try {
            val file = File(dir, "install_id")
            // An empty directory makes of() mint a fresh id in lowercase UUID form.
            val first = InstallId.of(dir)
            assertTrue(first.matches(Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")))
            // A stored id with surrounding whitespace and a newline is trimmed and kept.
            file.writeText(" 0123abcd-0000-4000-8000-0123456789ab\n")
            assertEquals("0123abcd-0000-4000-8000-0123456789ab", InstallId.of(dir))
            // Uppercase hex fails the format check, so a new id is minted. It is written back
            // exactly, with nothing around it, as the readText comparison shows.
            file.writeText("0123ABCD-0000-4000-8000-0123456789AB")
            val minted = InstallId.of(dir)
            assertNotEquals("0123abcd-0000-4000-8000-0123456789ab", minted)
            assertEquals(minted, file.readText())
        } finally {
            dir.deleteRecursively()
        }
    }

    @Test fun mk32StepDefaults() {
        // Unparseable or empty JSON gives the defaults: no frames, not droppable, cam and drive
        // both true.
        for (json in listOf("bad", "{}")) {
            val s = Mk32Controls.step(json)
            assertTrue(s.frames.isEmpty() && !s.droppable && s.cam && s.drive)
        }
        // Frames are base64. "AQI=" decodes to bytes 1,2, and the invalid "!!" is dropped without
        // spoiling the rest of the step.
        val s = Mk32Controls.step("""{"frames":["AQI=","!!"],"droppable":true,"cam":false,"drive":false}""")
        assertEquals(listOf(listOf<Byte>(1, 2)), s.frames.map { it.toList() })
        assertTrue(s.droppable && !s.cam && !s.drive)
    }

    @Test fun herelinkKeyRules() {
        // KEYCODE_BUTTON_MODE is named "home", and MENU has no button name.
        assertEquals("home", HerelinkInput.buttonFor(KeyEvent.KEYCODE_BUTTON_MODE))
        assertNull(HerelinkInput.buttonFor(KeyEvent.KEYCODE_MENU))
        val l1 = KeyEvent.KEYCODE_BUTTON_L1
        // Whether a key is consumed depends on the device name. From gpio-keys, MENU is consumed
        // but A is not. L1 is consumed from mlx_joystick but not from a device named keyboard.
        assertTrue(HerelinkInput.consumesKey("gpio-keys", KeyEvent.KEYCODE_MENU))
        assertTrue(HerelinkInput.consumesKey("mlx_joystick", l1))
        assertFalse(HerelinkInput.consumesKey("gpio-keys", KeyEvent.KEYCODE_A))
        assertFalse(HerelinkInput.consumesKey("keyboard", l1))
        // L1 reports as button "a". A down with third argument 0 is a press and with 1 gives null,
        // while an up is reported even with 3. ACTION_MULTIPLE and unmapped keys give null.
        assertEquals("a" to true, HerelinkInput.buttonEvent(l1, KeyEvent.ACTION_DOWN, 0))
        assertNull(HerelinkInput.buttonEvent(l1, KeyEvent.ACTION_DOWN, 1))
        assertEquals("a" to false, HerelinkInput.buttonEvent(l1, KeyEvent.ACTION_UP, 3))
        assertNull(HerelinkInput.buttonEvent(l1, KeyEvent.ACTION_MULTIPLE, 0))
        assertNull(HerelinkInput.buttonEvent(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_DOWN, 0))
    }
}
