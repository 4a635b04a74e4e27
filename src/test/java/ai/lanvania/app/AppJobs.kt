/*
 * The ground the job tests stand on: each test gets the stand-in backend and a fresh AppGraph on it
 * whose transport is a Wire, launches MainActivity, finds views by their text, clicks them, and
 * idles the main looper until the screen shows what it should.
 */
package ai.lanvania.app

import ai.lanvania.app.net.Reply
import ai.lanvania.app.net.Transport
import ai.lanvania.app.signin.SignIn
import ai.lanvania.stubs.StandInBackend
import ai.lanvania.stubs.StandIns
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.URL
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue

abstract class AppJobs {
    lateinit var backend: StandInBackend
    lateinit var wire: Wire
    lateinit var app: AppGraph
    lateinit var run: ActivityController<MainActivity>
    private val runs = mutableListOf<ActivityController<MainActivity>>()
    val context get() = RuntimeEnvironment.getApplication()

    @Before fun up() {
        backend = StandIns.start()
        val g = AppGraph.of(context)
        wire = Wire(g.transport)
        app = AppGraph(g.base, wire, g.store, g.relay).also(AppGraph::install)
    }

    @After fun down() {
        runs.forEach { it.pause().stop().destroy() }
        backend.close()
    }

    fun launch() {
        run = Robolectric.buildActivity(MainActivity::class.java).setup().also { runs += it }
        idle()
    }

    fun signIn() = assertEquals(SignIn.Done, app.exchange.redeem(backend.pasteCode()))

    fun s(id: Int, vararg args: Any): String = context.getString(id, *args)

    /** The one screen MainActivity shows. */
    fun screen(): View = (run.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)

    private fun views(v: View = run.get().window.decorView): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun shownViews() = views().filter { it.isShown }

    /** The visible texts, top to bottom. */
    fun texts() = shownViews().mapNotNull { (it as? TextView)?.text?.toString() }

    fun shown(text: String) = text in texts()

    /** Clicks the last view showing [text]: a button comes after a title with the same words. */
    fun click(text: String) {
        shownViews().last { (it as? TextView)?.text?.toString() == text }.performClick()
        idle()
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles the looper, moving its clock [stepMs] a pass, until [what] holds (20 s at most). */
    fun until(stepMs: Long = 0, what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            idle(stepMs)
            if (what()) return
            assertTrue("timed out; shown: ${texts()}", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Stands between the app and the stand-in backend: logs each request's path, takes the network
     * away while [down], and hands the drone list back reversed, so the live-first order is the app's.
     */
    class Wire(private val real: Transport) : Transport {
        val paths = ConcurrentLinkedQueue<String>()
        @Volatile var down = false

        override fun send(method: String, url: String, body: String?, bearer: String?, headers: Map<String, String>): Reply {
            paths.add(URL(url).path)
            // Nothing listens on port 1 of the loopback: the connection is refused.
            val r = real.send(method, if (down) "http://127.0.0.1:1/" else url, body, bearer, headers)
            if (!url.endsWith("/operable") || r.code != 200) return r
            val a = JSONObject(r.body).getJSONArray("drones")
            return r.copy(body = JSONObject().put("drones", JSONArray((a.length() - 1 downTo 0).map(a::get))).toString())
        }
    }
}
