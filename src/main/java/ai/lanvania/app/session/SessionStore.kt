/*
 * Defines the single-session cache. current and read each default to the other, so an
 * implementation must override at least one of them.
 */
package ai.lanvania.app.session

/** The cached session, one at a time. */
public interface SessionStore {
    public fun current(): Session? = (read() as? Read.Present)?.session

    /** See [Read]. */
    public fun read(): Read =
        current()?.let { Read.Present(it) } ?: Read.Absent

    public fun save(session: Session)

    public fun clear()
}
