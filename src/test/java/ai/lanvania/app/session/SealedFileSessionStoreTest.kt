/*
 * SealedFileSessionStore over KeystoreSealer: what it drops, what it keeps for later, and clear
 * destroying the key.
 */
package ai.lanvania.app.session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class SealedFileSessionStoreTest {
    @get:Rule val dir = TemporaryFolder()

    @Test fun dropsWhatCanNeverOpenKeepsWhatMayOpenLaterAndClearDestroysTheKey() {
        val keys = Keys()
        val sealer = KeystoreSealer(keys)
        val file = File(dir.root, "session.sealed")
        val store = SealedFileSessionStore(file, sealer)
        // The file starts with one sealed session.
        store.save(session())

        // When the key is unreachable, read is Unavailable, but the file is kept and current()
        // still returns the saved session.
        keys.failGet = IllegalStateException("keystore busy")
        assertSame(Read.Unavailable, store.read())
        assertTrue(file.exists())
        assertEquals(session(), store.current())

        // Changing the last byte makes the file unopenable, so it reads as Absent and is deleted.
        file.writeBytes(file.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertSame(Read.Absent, store.read())
        assertFalse(file.exists())

        // A blob that opens but holds no tokens is also Absent and deleted.
        file.writeBytes(sealer.seal("""{"user_id":"u1"}""".toByteArray()))
        assertSame(Read.Absent, store.read())
        assertFalse(file.exists())

        // clear removes both the file and the key.
        store.save(session())
        store.clear()
        assertFalse(file.exists())
        assertNull(keys.key)
    }
}
