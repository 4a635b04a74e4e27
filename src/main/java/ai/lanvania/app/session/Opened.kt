/*
 * Gives the three answers a sealer can return: the plaintext, a blob that can never be read, or a
 * key that cannot be reached right now. SealedFileSessionStore maps these to Present, to clearing
 * the file, or to Read.Unavailable.
 */
package ai.lanvania.app.session

/**
 * What the sealer says when asked to open a blob. THREE answers, not two,
 * because the two ways it can fail need OPPOSITE handling and conflating them
 * either traps the user or signs them out.
 */
public sealed interface Opened {
    public class Plain(public val bytes: ByteArray) : Opened
    /** The blob can PROVABLY never be opened: malformed, failed authentication,
     *  or its key permanently invalidated. Dropping it loses nothing. */
    public object Gone : Opened
    /** The Keystore is just not answering right now. Dropping HERE would sign
     *  the user out over a transient, so [KeystoreSealer] says THIS, and the
     *  store keeps the cached state. */
    public object Unavailable : Opened
}
