/*
 * KeystoreSealer on a plain AES key: opening its own blobs, dropping damaged ones, waiting on an
 * unreachable key, and retiring a permanently invalidated one.
 */
package ai.lanvania.app.session

import android.security.keystore.KeyPermanentlyInvalidatedException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class KeystoreSealerTest {
    private val keys = Keys()
    /**
     * The sealer runs over Keys, whose create makes a plain AES key.
     */
    private val sealer = KeystoreSealer(keys)

    @Test fun opensItsOwnBlobsDropsTheImpossibleAndWaitsOnAnUnreachableKey() {
        val blob = sealer.seal("hi".toByteArray())
        assertArrayEquals("hi".toByteArray(), (sealer.open(blob) as Opened.Plain).bytes)
        // An empty blob, a first byte overwritten with the blob size, and a changed last byte each
        // give Gone instead of throwing.
        assertSame(Opened.Gone, sealer.open(ByteArray(0)))
        assertSame(Opened.Gone, sealer.open(blob.copyOf().also { it[0] = blob.size.toByte() }))
        assertSame(Opened.Gone, sealer.open(blob.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }))
        // Any other failure getting the key gives Unavailable, leaving the blob for a later try.
        keys.failGet = IllegalStateException("keystore busy")
        assertSame(Opened.Unavailable, sealer.open(blob))
    }

    @Test fun sealRetiresAPermanentlyInvalidatedKey() {
        val old = sealer.seal(byteArrayOf(1))
        // An invalidated key on seal is deleted once and replaced. The fresh blob opens, while the
        // old one is Gone.
        keys.failGet = KeyPermanentlyInvalidatedException()
        val fresh = sealer.seal(byteArrayOf(2))
        assertEquals(1, keys.deletes)
        assertArrayEquals(byteArrayOf(2), (sealer.open(fresh) as Opened.Plain).bytes)
        assertSame(Opened.Gone, sealer.open(old))
    }
}
