/*
 * The sealing key kept in the Android Keystore under one alias: an AES key for encrypt and decrypt
 * in GCM with no padding. The key store is loaded on each use, so a Keystore that fails reports it
 * through that call.
 */
package ai.lanvania.app.session

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/** The AES key under [alias] in the "AndroidKeyStore". */
internal class AndroidKeyLookup(private val alias: String) : KeyLookup {

    override fun get(): SecretKey? = keyStore().getKey(alias, null) as? SecretKey

    override fun create(): SecretKey =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER).run {
            init(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build(),
            )
            generateKey()
        }

    override fun delete() = keyStore().deleteEntry(alias)

    private fun keyStore(): KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

    private companion object {
        const val PROVIDER = "AndroidKeyStore"
    }
}
