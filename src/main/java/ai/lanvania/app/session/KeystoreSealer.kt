/*
 * Encrypts session bytes with AES-GCM under a key from a KeyLookup, and sorts every failure to
 * decrypt into a three-way result. seal gets or creates the key and lets the cipher choose the IV.
 * It then writes the IV and its length ahead of the ciphertext. open parses that layout before
 * touching the key, then decrypts and authenticates. A key is retired when seal finds it
 * permanently invalidated, or when destroy is called.
 */
package ai.lanvania.app.session

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-GCM under a key from [keys]. Seals `[u8 iv_len][iv][ciphertext+tag]`.
 *
 * Opening is deliberately tri-state, because the two failure modes need
 * OPPOSITE handling:
 *
 *  - The blob can PROVABLY never be opened (malformed, failed authentication,
 *    or its key permanently invalidated): [Opened.Gone], and the caller may
 *    drop it.
 *  - The key could not be fetched, or opening failed for any other reason:
 *    [Opened.Unavailable], and the caller keeps its cached state.
 */
internal class KeystoreSealer(private val keys: KeyLookup) : Sealer {
    constructor(alias: String = "lanvania-session") : this(
        AndroidKeyLookup(alias),
    )

    override fun seal(plain: ByteArray): ByteArray {
        val cipher =
            try {
                // When get returns null there is no key yet, so the first seal creates one. No IV
                // is passed, so the cipher generates it and seal reads it back from cipher.iv.
                cipherFor(Cipher.ENCRYPT_MODE, keys.get() ?: keys.create(), null)
            } catch (e: Exception) {
                // Sealing must self-heal too: a permanently invalidated key is
                // retired and the seal retried under a fresh one.
                if (!permanentlyInvalid(e)) throw e
                keys.delete()
                cipherFor(Cipher.ENCRYPT_MODE, keys.create(), null)
            }
        val iv = cipher.iv
        // Layout example, with a 12-byte IV and 5 plaintext bytes: 1 length byte + 12 IV bytes + 5
        // ciphertext bytes + 16 tag bytes = 34 bytes.
        return byteArrayOf(iv.size.toByte()) + iv + cipher.doFinal(plain)
    }

    override fun open(sealed: ByteArray): Opened {
        // A blob this build could not have written is PROVABLE destruction, and
        // a cheap one to spot, so don't first hand it to the Keystore.
        val ivLen = sealed.firstOrNull()?.toInt() ?: return Opened.Gone
        // The length byte is signed, so values from 0x80 up read as negative and are rejected. At
        // least one byte must follow the IV, and anything too short to hold the tag fails
        // authentication below.
        if (ivLen <= 0 || sealed.size <= 1 + ivLen) return Opened.Gone

        val key = (try { keys.get() } catch (_: Exception) { null }) ?: return Opened.Unavailable
        return try {
            val iv = sealed.copyOfRange(1, 1 + ivLen)
            val bytes = cipherFor(Cipher.DECRYPT_MODE, key, iv).doFinal(sealed, 1 + ivLen, sealed.size - (1 + ivLen))
            Opened.Plain(bytes)
        } catch (_: AEADBadTagException) {
            // Decrypted and did not verify: this is not our ciphertext under this
            // key — truncated, or written under another key.
            Opened.Gone
        } catch (e: Exception) {
            if (permanentlyInvalid(e)) Opened.Gone else Opened.Unavailable
        }
    }

    override fun destroy() {
        try {
            keys.delete()
        } catch (_: Exception) {
        }
    }

    private fun cipherFor(mode: Int, key: SecretKey, iv: ByteArray?): Cipher {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        if (iv == null) cipher.init(mode, key) else cipher.init(mode, key, GCMParameterSpec(128, iv))
        return cipher
    }

    /**
     * Matched by exact class name, so only that class counts as permanent, and its subclasses do
     * not.
     */
    private fun permanentlyInvalid(e: Exception) =
        e.javaClass.name == "android.security.keystore.KeyPermanentlyInvalidatedException"
}
