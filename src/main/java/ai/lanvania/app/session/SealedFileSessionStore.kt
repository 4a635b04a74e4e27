/*
 * Keeps one session as a sealed file. It turns Sealer answers into Read results and removes files
 * that can never be opened. All three operations synchronize on the store, and clear also destroys
 * the sealer's key, so nothing sealed earlier can be opened afterwards.
 */
package ai.lanvania.app.session

import java.io.File

/**
 * The session, sealed at rest in [file] by [sealer].
 */
class SealedFileSessionStore(private val file: File, private val sealer: Sealer) : SessionStore {

    /** NULL when there is no session or it cannot be read right now. Callers
     *  that need to tell those apart ask [read] instead. */
    override fun current(): Session? = (read() as? Read.Present)?.session

    /**
     * The only place this store reads its file, and so the place where an
     * absent, a destroyed and a momentarily unreadable session are told apart.
     */
    @Synchronized
    override fun read(): Read {
        if (!file.exists()) return Read.Absent
        return when (val opened = sealer.open(file.readBytes())) {
            is Opened.Plain -> {
                // Authentic bytes that are not a session: drop them like a blob
                // that cannot be opened.
                val session = Session.fromJson(String(opened.bytes, Charsets.UTF_8))
                // clear runs inside this synchronized read. The monitor is reentrant, so the call
                // does not block.
                if (session != null) Read.Present(session) else { clear(); Read.Absent }
            }
            // The file can never be opened: strip it, or it costs a doomed
            // Keystore init on every launch.
            Opened.Gone -> { clear(); Read.Absent }
            Opened.Unavailable -> Read.Unavailable
        }
    }

    @Synchronized
    override fun save(session: Session) {
        // Write-then-rename: a crash mid-write must not leave a half-file that
        // wedges the next launch.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(sealer.seal(session.toJson().toByteArray(Charsets.UTF_8)))
        // renameTo returns false rather than throwing. The temporary file is then removed, and
        // error throws IllegalStateException, which Refresher treats as a failed save.
        if (!tmp.renameTo(file)) {
            tmp.delete()
            error("session not saved")
        }
    }

    @Synchronized
    override fun clear() {
        file.delete()
        File(file.parentFile, file.name + ".tmp").delete()
        sealer.destroy()
    }
}
