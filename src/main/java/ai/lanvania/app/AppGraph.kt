/*
 * Builds the backend-facing client objects over one shared base URL, transport and session store,
 * and keeps one such graph for the process. Callers reach it through of; references obtained
 * before an install keep pointing at the earlier graph.
 */
package ai.lanvania.app

import ai.lanvania.app.net.Transport
import ai.lanvania.app.net.UrlConnectionTransport
import ai.lanvania.app.session.Authed
import ai.lanvania.app.session.CountryRefusals
import ai.lanvania.app.session.KeystoreSealer
import ai.lanvania.app.session.Refresher
import ai.lanvania.app.session.SealedFileSessionStore
import ai.lanvania.app.session.SessionStore
import ai.lanvania.app.signin.Exchange
import ai.lanvania.app.signin.Orgs

import android.content.Context

import java.io.File

/**
 * The single assembly point for the shipped client. Everything it holds is built once in the
 * constructor, so the instance is shared across the threads that use it.
 *
 * [install] replaces the process-wide graph, for example to point the same client at another backend.
 * [relay] is the MAVLink relay's WebSocket base.
 */
class AppGraph(val base: String, val transport: Transport, val store: SessionStore, val relay: String = "wss://mavlink.relay.example") {

    val refusals = CountryRefusals()
    /**
     * Property initializers run in declaration order, so each object here is built after the ones
     * it is handed.
     */
    val refresher = Refresher(base, transport, store, refusals)
    val authed = Authed(base, transport, store, refresher, refusals)
    val exchange = Exchange(base, transport, store)
    val orgs = Orgs(authed, refresher, store)

    /** Where sign-in happens: the browser sign-in page of the backend. */
    val signInPage: String get() = "$base/cli/login?factor=google"

    companion object {
        /**
         * Volatile, so a graph set by install or by the locked build is seen by threads that read
         * it outside the lock.
         */
        @Volatile private var instance: AppGraph? = null

        /**
         * The graph to use for the rest of the process. [install] wins if it has run; otherwise the
         * default is built once, under a lock so concurrent callers share one instance.
         */
        fun of(context: Context): AppGraph = instance ?: synchronized(this) {
            // Checked again under the lock, so a caller that waited finds the graph the first
            // caller built and does not build a second one.
            instance ?: AppGraph(
                base = "https://api.backend.example",
                transport = UrlConnectionTransport(),
                store = SealedFileSessionStore(
                    File(context.applicationContext.noBackupFilesDir, "session.sealed"),
                    KeystoreSealer(),
                ),
            ).also { instance = it }
        }

        /** Install a different graph for the process. */
        fun install(graph: AppGraph) { instance = graph }
    }
}
