/*
 * Abstracts the encryption of the stored session bytes. Whatever seal produces is what open
 * accepts, and destroy invalidates both.
 */
package ai.lanvania.app.session

/** Seals and opens the stored session bytes. [destroy] discards what sealing
 *  depends on, so nothing sealed before can be opened afterwards. */
public interface Sealer {
    public fun seal(plain: ByteArray): ByteArray

    /** See [Opened]. */
    public fun open(sealed: ByteArray): Opened

    public fun destroy()
}
