/*
 * Readies the stand-ins in one call, for the start and the tests: starts a StandInBackend
 * (the backend and the MAVLink relay on 127.0.0.1), installs the StandInKeyStore provider, and
 * installs an AppGraph pointed at that backend and relay, built as AppGraph.of builds the shipped
 * one. The caller closes the backend it gets back.
 */
package ai.lanvania.stubs

import ai.lanvania.app.AppGraph
import ai.lanvania.app.net.UrlConnectionTransport
import ai.lanvania.app.session.KeystoreSealer
import ai.lanvania.app.session.SealedFileSessionStore
import org.robolectric.RuntimeEnvironment
import java.io.File

object StandIns {
    fun start(): StandInBackend {
        val backend = StandInBackend().start()
        StandInKeyStore.install()
        AppGraph.install(
            AppGraph(
                backend.base,
                UrlConnectionTransport(),
                SealedFileSessionStore(
                    File(RuntimeEnvironment.getApplication().noBackupFilesDir, "session.sealed"),
                    KeystoreSealer(),
                ),
                backend.relay,
            ),
        )
        return backend
    }
}
