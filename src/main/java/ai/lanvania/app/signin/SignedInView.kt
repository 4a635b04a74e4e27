/*
 * The signed-in screen, built in code: the active organisation's drones (live first, with their
 * count), the organisations with the active one marked, and sign-out after a confirmation. Reads
 * run on one background thread and their results come back to the main looper. The drone list is
 * read when the view is attached and again every REFRESH_MS while it stays attached and the app
 * is started, through MainScheduler and the Cancel it returns.
 */
package ai.lanvania.app.signin

import ai.lanvania.app.AppGraph
import ai.lanvania.app.AppType
import ai.lanvania.app.AuthedDroneListSource
import ai.lanvania.app.Cancel
import ai.lanvania.app.Drone
import ai.lanvania.app.DroneListState
import ai.lanvania.app.MainScheduler
import ai.lanvania.app.R
import ai.lanvania.app.Tokens
import ai.lanvania.app.droneListState
import ai.lanvania.app.liveFirst
import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The drone list, the organisations and sign-out, for a stored session. */
class SignedInView(
    context: Context,
    private val app: AppGraph,
    private val onWatch: (Drone) -> Unit,
    private val onSignOut: () -> Unit,
) : ScrollView(context) {

    /** One thread runs reads, switches and sign-out in order; made on first use, ended on detach. */
    private var io: ExecutorService? = null
    private val main = Handler(Looper.getMainLooper())
    private val scheduler = MainScheduler()
    private val type = AppType.of(context)

    // True from onStart to onStop; a view made while the app runs starts out started.
    private var started = true
    private var attached = false
    // The pending refresh, if any: at most one is ever scheduled.
    private var next: Cancel? = null

    private val count = text(14f, Tokens.TEXT_SOFT)
    private val status = text(16f, Tokens.TEXT_SOFT)
    private val retry = Button(context)
    private val drones = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val orgStatus = text(14f, Tokens.TEXT_SOFT)
    private val orgs = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    init {
        setBackgroundColor(Tokens.GROUND)
        val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val pad = dp(24)
        body.setPadding(pad, pad, pad, pad)
        addView(body)

        body.addView(text(22f, Tokens.TEXT, type.semibold).apply { setText(R.string.drones_title) })
        body.addView(count)
        body.addView(status)
        retry.apply { setText(R.string.try_again); visibility = View.GONE; setOnClickListener { read() } }
        body.addView(retry)
        body.addView(drones)

        body.addView(text(18f, Tokens.TEXT, type.semibold).apply {
            setText(R.string.orgs_title)
            setPadding(0, dp(24), 0, 0)
        })
        body.addView(orgStatus)
        body.addView(orgs)

        body.addView(Button(context).apply { setText(R.string.sign_out); setOnClickListener { confirmSignOut() } })
    }

    /** MainActivity.onStart: read at once and resume the refresh. */
    fun appStarted() {
        started = true
        if (attached) read()
    }

    /** MainActivity.onStop: no refresh while the app is in the background. */
    fun appStopped() {
        started = false
        stop()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        read()
        readOrgs()
    }

    override fun onDetachedFromWindow() {
        attached = false
        stop()
        // Queued work (a sign-out) still finishes; read results are dropped once detached.
        io?.shutdown()
        io = null
        super.onDetachedFromWindow()
    }

    private fun background(work: () -> Unit) =
        (io ?: Executors.newSingleThreadExecutor().also { io = it }).execute(work)

    private fun stop() {
        next?.cancel()
        next = null
    }

    /** Reads the drone list off the main thread; loading shows only while no rows are shown. */
    private fun read() {
        stop()
        if (drones.childCount == 0) {
            status.setText(R.string.drones_loading)
            status.visibility = View.VISIBLE
            retry.visibility = View.GONE
        }
        background {
            val state = droneListState(AuthedDroneListSource(app.authed)::fetch)
            main.post { if (attached) show(state) }
        }
    }

    private fun show(state: DroneListState) {
        drones.removeAllViews()
        status.visibility = View.VISIBLE
        retry.visibility = View.GONE
        when (state) {
            is DroneListState.Loaded -> {
                val n = state.drones.size
                count.text = resources.getQuantityString(R.plurals.drones_count, n, n)
                status.visibility = View.GONE
                liveFirst(state.drones).forEach { drones.addView(row(it)) }
            }
            DroneListState.Empty -> {
                count.setText(R.string.drones_count_none)
                status.setText(R.string.drones_none)
            }
            DroneListState.Failed -> {
                count.text = ""
                status.setText(R.string.drones_failed)
                retry.visibility = View.VISIBLE
            }
            DroneListState.SignedOut -> return onSignOut()
        }
        if (attached && started) {
            stop()
            next = scheduler.after(REFRESH_MS) { read() }
        }
    }

    /** Name, code in the mono face, live or offline; a tap anywhere on the row watches it. */
    private fun row(drone: Drone) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, dp(12), 0, dp(12))
        val watch = OnClickListener { onWatch(drone) }
        setOnClickListener(watch)
        addView(text(16f, Tokens.TEXT, type.medium).apply { text = drone.name },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(text(14f, Tokens.MUTED, type.mono).apply {
            text = drone.code
            setPadding(dp(12), 0, dp(12), 0)
        })
        addView(text(14f, if (drone.live) Tokens.OK else Tokens.MUTED).apply {
            setText(if (drone.live) R.string.drone_live else R.string.drone_offline)
        })
        for (i in 0 until childCount) getChildAt(i).setOnClickListener(watch)
    }

    private fun readOrgs() = background {
        val list = app.orgs.list()
        val active = app.store.current()?.activeOrgId
        main.post { if (attached) showOrgs(list, active) }
    }

    private fun showOrgs(list: List<Org>?, active: String?) {
        orgs.removeAllViews()
        if (list == null) return orgStatus.setText(R.string.orgs_failed)
        orgStatus.text = ""
        for (org in list) {
            val mine = org.id == active
            // The active organisation: a check mark and the accent colour.
            orgs.addView(text(16f, if (mine) Tokens.ACCENT else Tokens.TEXT).apply {
                text = if (mine) "✓ ${org.name}" else org.name
                setPadding(0, dp(10), 0, dp(10))
                setOnClickListener { if (!mine) switchTo(org) }
            })
        }
    }

    private fun switchTo(org: Org) = background {
        val result = app.orgs.switchTo(org)
        main.post {
            // Done and Pending both read again: the list (and the mark) then show where we are.
            if (!attached) return@post
            if (result == Switched.Failed) orgStatus.setText(R.string.orgs_switch_failed) else { read(); readOrgs() }
        }
    }

    private fun confirmSignOut() {
        AlertDialog.Builder(context)
            .setMessage(R.string.sign_out_confirm)
            .setPositiveButton(R.string.sign_out) { _, _ ->
                stop()
                background {
                    app.refresher.signOut()
                    main.post { onSignOut() }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun text(sp: Float, color: Int, face: Typeface = type.regular) = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(color)
        setTypeface(face)
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        /** How often the drone list is read again while shown and the app is started. */
        const val REFRESH_MS = 10_000L
    }
}
