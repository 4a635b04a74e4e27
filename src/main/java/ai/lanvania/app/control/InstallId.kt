/*
 * Returns the install id stored in a file in the given directory when it matches the canonical
 * lowercase UUID pattern. Otherwise it mints a new id and writes it. The method is synchronized,
 * so concurrent first calls in one process cannot mint two ids.
 */
package ai.lanvania.app.control

import java.io.File
import java.util.UUID

/**
 * Per-install identity, minted once and persisted in the `install_id` file.
 *
 * Canonical 8-4-4-4-12 lowercase hex; a stored value that doesn't match is
 * replaced by a freshly minted one.
 */
object InstallId {
    private val canonical =
        Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    /** The persisted install id under [dir], minted on first use. */
    @Synchronized
    fun of(dir: File): String {
        val file = File(dir, "install_id")
        val stored = try {
            // Trimming drops surrounding whitespace such as a trailing newline, and read errors
            // count as no stored id.
            file.takeIf { it.exists() }?.readText()?.trim()
        } catch (e: Exception) {
            null
        }
        if (stored != null && canonical.matches(stored)) return stored
        // randomUUID() is lowercase 8-4-4-4-12 hex; lowercased defensively anyway.
        val minted = UUID.randomUUID().toString().lowercase()
        file.writeText(minted)
        return minted
    }
}
