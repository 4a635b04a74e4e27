/*
 * In-memory fakes for the session and sign-in tests: a store, a transport answering from a lambda,
 * a key lookup holding a plain JCE AES key, and sessions with JWT-shaped access tokens.
 */
package ai.lanvania.app.session

import ai.lanvania.app.net.Reply
import ai.lanvania.app.net.Transport
import java.util.Base64
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/** A session rotated to [refresh], whose access token names [org] in its org_id claim. */
fun session(refresh: String = "r1", org: String = "o1", expires: String = "") = Session(
    "h." + Base64.getUrlEncoder().encodeToString("""{"org_id":"$org","r":"$refresh"}""".toByteArray()) + ".s",
    expires, refresh, "", "u1", "p@x",
)

class MemStore(var session: Session? = null) : SessionStore {
    var unreadable = false
    var failSaves = 0
    override fun read(): Read = if (unreadable) Read.Unavailable else session?.let { Read.Present(it) } ?: Read.Absent
    override fun save(session: Session) {
        if (failSaves-- > 0) error("disk full")
        this.session = session
    }
    override fun clear() { session = null }
}

/** Answers from [answer] (given URL and bearer) and logs each request as "METHOD URL". */
class FakeTransport(private val answer: (url: String, bearer: String?) -> Reply) : Transport {
    val sent = mutableListOf<String>()
    override fun send(method: String, url: String, body: String?, bearer: String?, headers: Map<String, String>): Reply {
        sent += "$method $url"
        return answer(url, bearer)
    }
}

internal class Keys : KeyLookup {
    var key: SecretKey? = null
    var failGet: Exception? = null
    var deletes = 0
    override fun get(): SecretKey? = failGet?.let { failGet = null; throw it } ?: key
    override fun create(): SecretKey = KeyGenerator.getInstance("AES").generateKey().also { key = it }
    override fun delete() { deletes++; key = null }
}
