/*
 * Reports the outcome of one refresh attempt. Ok carries the session that was saved. Ended follows
 * a cleared or empty store. Unavailable leaves the store untouched, so a later call can retry.
 */
package ai.lanvania.app.session

/** What [Refresher.refresh] reports.
 *
 *  Three outcomes, because they call for three different things and collapsing
 *  them would let a transient failure sign the user out. */
public sealed interface Refreshed {
    public data class Ok(val session: Session) : Refreshed
    /** The session is over: none was cached, the server refused it, or the
     *  renewed one could not be kept. Only then is sign-out the answer. */
    public object Ended : Refreshed
    /** We could not find out — no network, a reply other than 200 or 401, or a
     *  store that could not be read. NOT "sign out": the caller keeps the cached
     *  session. The next call tries again. */
    public object Unavailable : Refreshed
}
