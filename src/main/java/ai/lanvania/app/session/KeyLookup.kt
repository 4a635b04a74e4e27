/*
 * Finds, creates and deletes the one secret key that KeystoreSealer seals the session under.
 */
package ai.lanvania.app.session

import javax.crypto.SecretKey

/** The sealing key: [get] is null when there is none yet. */
internal interface KeyLookup {
    fun get(): SecretKey?
    fun create(): SecretKey
    fun delete()
}
