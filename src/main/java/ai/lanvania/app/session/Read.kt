/*
 * Reports the cached session's state. Present carries the session, while Absent and Unavailable
 * carry nothing and differ only in what the caller should do.
 */
package ai.lanvania.app.session

/** The state of the cached session. Three-way on purpose: "no session yet" and
 *  "a session, but its storage is momentarily unavailable" must not look the same
 *  to a caller that is about to ask the user to sign in again. */
public sealed interface Read {
    public class Present(public val session: Session) : Read
    public object Absent : Read
    public object Unavailable : Read
}
