/*
 * Lays the drone screen out as a black frame. The picture box fills the space between a fixed top
 * line and the control band, and the sticks line floats just above the band. Callers push state in
 * through drone, profile, link and video. Each of these stores what it got and redraws only the
 * part it drives, through renderSticks, renderBand or renderVideo. frame only stamps a time; the
 * live badge, the stall line and the sticks countdown change only when tick is called, so tick
 * must be called repeatedly. applyProfile copies the stick map from pendingProfile into
 * shownProfile, and the sticks line, its columns and the STICKS button all read shownProfile.
 */
package ai.lanvania.app.video

import ai.lanvania.app.AppType
import ai.lanvania.app.Drone
import ai.lanvania.app.FaceSpan
import ai.lanvania.app.R
import ai.lanvania.app.control.Holder
import ai.lanvania.app.control.LinkView
import ai.lanvania.app.control.Phase
import ai.lanvania.app.control.StickColumn
import ai.lanvania.app.control.StickProfile
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The drone screen's chrome over the picture, as a pure view: the picture box
 * (the dim and the status line live inside it), the top line, the sticks line
 * and the control band. Presentation only: nothing here opens a channel or
 * starts anything.
 *
 * The sticks line shows when the link turns Held or NoProfile, or when STICKS
 * is pressed, and hides itself again after [STICKS_SHOWN_MS]; [tick] runs that
 * countdown and the stall line.
 */
class DroneChrome(
    context: Context,
    private val nowMs: () -> Long,
    private val onBack: () -> Unit,
    private val onRetry: () -> Unit,
) : FrameLayout(context) {

    /**
     * Supplies the regular, semibold, extrabold and mono faces that every TextView built below
     * uses; it is declared first so the later initialisers that call text() can read it.
     */
    private val type = AppType.of(context)

    /** The video goes in here. */
    val pictureBox: FrameLayout = FrameLayout(context)

    /**
     * A black layer at 150 of 255 alpha over the video. It is added to the picture box before
     * status, so the status words draw on top of it.
     */
    private val dim = View(context).apply {
        setBackgroundColor(Color.argb(150, 0, 0, 0))
        visibility = GONE
    }

    /**
     * Holds the status words above the retry button, centred in the picture box; renderVideo and
     * wrongDisplay decide whether it shows.
     */
    private val status = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }
    private val statusText: TextView = text(17f, TEXT, type.semibold).apply {
        gravity = Gravity.CENTER
        setPadding(dp(24), 0, dp(24), dp(10))
    }
    /**
     * Shown only for the states in RETRYABLE, and its click goes straight to the caller's onRetry.
     */
    private val retry: TextView = text(16f, TEXT, type.semibold).apply {
        gravity = Gravity.CENTER
        minHeight = dp(48)
        minWidth = dp(140)
        setPadding(dp(22), 0, dp(22), 0)
        background = rounded(SURFACE_ALT, dp(8).toFloat(), LINE)
        setText(R.string.try_again)
        setOnClickListener { onRetry() }
    }

    private val top = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(GROUND_SIDE)
    }
    private val back: TextView = text(14f, TEXT, type.semibold).apply {
        gravity = Gravity.CENTER
        minWidth = dp(92)
        setPadding(dp(10), 0, dp(12), 0)
        background = rounded(SURFACE, dp(6).toFloat(), LINE)
        text = "‹  ${context.getString(R.string.drone_back)}"
        setOnClickListener { onBack() }
    }
    private val name: TextView = text(15f, TEXT, type.semibold).apply {
        isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
    }
    /**
     * Stays hidden until tick sees that a frame has been stamped.
     */
    private val live: TextView = text(12f, DARK_INK, type.extrabold).apply {
        setText(R.string.drone_live); letterSpacing = 0.08f
        setPadding(dp(7), dp(1), dp(7), dp(1))
        background = rounded(OK_FILL, dp(4).toFloat(), null)
        visibility = GONE
    }
    private val code: TextView = text(12f, TEXT_SOFT, type.mono)
    /**
     * Gets the top line's leftover width (weight 1, width 0) and is aligned to the end, so the
     * stall warning sits at the far right.
     */
    private val stall: TextView = text(13f, WARN, type.semibold).apply {
        visibility = GONE; gravity = Gravity.END
    }

    /**
     * A near-opaque strip at 204 of 255 alpha. It starts hidden and is shown only by showSticks.
     */
    private val sticksLine = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Color.argb(204, 6, 6, 10))
        setPadding(dp(12), 0, dp(12), 0)
        visibility = GONE
    }
    /**
     * One vertical box per StickColumn: child 0 is the fixed caption and child 1 is the action
     * words. renderSticks, stickWords and stickWordsSpan all cast child 1 to TextView, so the
     * child order in column() must not change.
     */
    private val columns = StickColumn.values().associateWith { column(it) }

    /**
     * Starts hidden; renderBand shows it only once a link has been given and bandFor returns a
     * spec.
     */
    private val band = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(12), 0, dp(6), 0)
        visibility = GONE
    }
    private val icon = BandIcon(context)
    private val bandTexts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val title: TextView = text(15f, TEXT, type.regular).apply {
        isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
    }
    private val more: TextView = text(13f, TEXT, type.regular).apply {
        isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
    }
    /**
     * The click calls showSticks, which restarts the countdown, so pressing it while the line is
     * already up keeps the line up for a further STICKS_SHOWN_MS.
     */
    private val sticks: TextView = text(13f, DARK_INK, type.semibold).apply {
        gravity = Gravity.CENTER
        minHeight = dp(28)
        setPadding(dp(8), 0, dp(8), 0)
        setText(R.string.control_sticks)
        setOnClickListener { showSticks() }
    }

    /**
     * The name shown in the top line, which is the id when the given name is blank. It is also
     * passed to bandFor for the held sentence.
     */
    private var droneName = ""
    private var phase: Phase? = null
    /**
     * The map the screen actually draws from. pendingProfile is the last map given to profile(),
     * and the two differ only while the link is Held and a new map has arrived.
     */
    private var shownProfile: StickProfile? = null
    private var pendingProfile: StickProfile? = null
    /**
     * The last link given to link(). While it is null, renderBand keeps the band hidden.
     */
    private var view: LinkView? = null
    /**
     * The nowMs time at which the sticks line was last shown, or -1 while it is hidden; tick
     * measures the countdown from it.
     */
    private var sticksSince = -1L
    /**
     * Written by frame and read by tick. Volatile makes a write made on another thread visible to
     * the reader.
     */
    @Volatile
    private var lastFrameMs = -1L
    private var videoState: VideoState = VideoState.Idle

    init {
        setBackgroundColor(Color.BLACK)

        // The margins keep the video clear of the top line (TOP_DP) and of a one-line band
        // (BAND_DP).
        addView(pictureBox, LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT).apply { topMargin = dp(TOP_DP); bottomMargin = dp(BAND_DP) })
        pictureBox.addView(dim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        status.addView(statusText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        status.addView(retry, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)))
        pictureBox.addView(status, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.CENTER))

        top.setPadding(dp(3), 0, dp(12), 0)
        top.addView(back, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(29)))
        // A weight of 0 keeps the name at its own width, so only the stall text stretches.
        top.addView(name, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(10); weight = 0f })
        top.addView(live, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(8) })
        top.addView(code, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(8) })
        top.addView(stall, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            .apply { leftMargin = dp(8) })
        addView(top, LayoutParams(LayoutParams.MATCH_PARENT, dp(TOP_DP), Gravity.TOP))

        // The side columns get weight 1 and the dial gets 0.8. Out of 2.8 parts, the dial gets
        // about 29% of the width and each side about 36%.
        for (column in StickColumn.values()) {
            columns.getValue(column).gravity = when (column) {
                StickColumn.Left -> Gravity.START
                StickColumn.Dial -> Gravity.CENTER_HORIZONTAL
                StickColumn.Right -> Gravity.END
            }
            sticksLine.addView(columns.getValue(column), LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                if (column == StickColumn.Dial) 0.8f else 1f))
        }
        // Its bottom margin starts at the one-line band height; renderBand moves it whenever the
        // band changes height, so the line always sits right on the band.
        addView(sticksLine, LayoutParams(LayoutParams.MATCH_PARENT, dp(STICK_LINE_DP),
            Gravity.BOTTOM).apply { bottomMargin = dp(BAND_DP) })

        bandTexts.addView(title)
        bandTexts.addView(more)
        band.addView(icon, LinearLayout.LayoutParams(dp(18), dp(18)).apply { rightMargin = dp(10) })
        band.addView(bandTexts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        band.addView(sticks, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(28))
            .apply { leftMargin = dp(8) })
        addView(band, LayoutParams(LayoutParams.MATCH_PARENT, dp(BAND_DP), Gravity.BOTTOM))

        // The initial Idle state hides the status, the retry button and the dim.
        renderVideo()
    }

    fun drone(id: String, droneName: String) {
        // A blank name falls back to the id, for example drone("a1", " ") shows "a1". Drone on the
        // next lines still receives the raw name.
        this.droneName = droneName.ifBlank { id }
        name.text = this.droneName
        code.text = Drone(id, droneName).code
        // Redrawn so the held sentence picks up the new name.
        renderBand()
    }

    /** The drone's stick map; null when it has none. While held, a new map waits for the next link change. */
    fun profile(p: StickProfile?) {
        // The new map is always kept. Outside Held it is applied at once; while Held it waits
        // until link() is called with a phase change or a non-Held phase.
        pendingProfile = p
        if (phase != Phase.Held) applyProfile()
    }

    fun link(v: LinkView) {
        // The previous phase is captured before it is overwritten; both the profile rule and the
        // sticks pop-up compare against it.
        val before = phase
        // Only a link that stays Held keeps the map that was shown.
        if (v.phase != Phase.Held || before != Phase.Held) applyProfile()
        // The map is applied before the phase is stored so that showSticks, just below, sees the
        // map that goes with the new phase. A first call to link() always applies it, because the
        // previous phase starts null.
        phase = v.phase; view = v
        when (v.phase) {
            // The sticks pop up once when the link turns Held or NoProfile.
            Phase.Held, Phase.NoProfile -> if (before != v.phase) showSticks()
            else -> hideSticks()
        }
        // Drawn after view is set. The renderBand inside applyProfile still saw the old link, so
        // this second pass is the one that sticks.
        renderBand()
    }

    fun video(s: VideoState) {
        // A new or idle stream has shown no frame yet, so the live and stall lines start over.
        if (s == VideoState.Connecting || s == VideoState.Idle) lastFrameMs = -1
        // Other states keep the last frame time, so a Playing to LinkLost change still counts the
        // stall from the last real frame.
        videoState = s
        renderVideo()
    }

    /** A frame was shown. */
    fun frame() { lastFrameMs = nowMs() }

    /** Runs the two clocks: sticks self-hiding, and the stall line. */
    fun tick() {
        // Read once so that both checks use the same instant.
        val now = nowMs()
        // For example, shown at 1000 and ticked at 6000: 5000 ≥ 5000, so the line hides.
        if (sticksSince >= 0 && now - sticksSince >= STICKS_SHOWN_MS) hideSticks()
        // Copied once because frame may write the field between the checks below.
        val last = lastFrameMs
        // Live only once a frame has arrived.
        live.visibility = if (last >= 0) VISIBLE else GONE
        // For example, a last frame at 10000: a tick at 12999 keeps the stall line hidden, while a
        // tick at 13500 shows it with 3 seconds, since the division truncates.
        if (last < 0 || now - last < STALL_MS) {
            stall.visibility = GONE
        } else {
            stall.text = context.getString(R.string.drone_stall, ((now - last) / 1000).toInt())
            stall.visibility = VISIBLE
        }
    }

    /** Shows the sticks line; no-op without a profile. */
    private fun showSticks() {
        // Without a map there is nothing to show, so neither the pop-up from link() nor the STICKS
        // click does anything.
        if (shownProfile == null) return
        // The countdown restarts on every call.
        sticksSince = nowMs()
        sticksLine.visibility = VISIBLE
    }

    private fun hideSticks() {
        // Setting -1 stops tick from trying to hide the line again.
        sticksSince = -1L
        sticksLine.visibility = GONE
    }

    /**
     * Read-only views of the chrome's state, for code outside this class.
     */
    val sticksShown: Boolean get() = sticksLine.visibility == VISIBLE
    internal val stickLineView: View get() = sticksLine

    /** The band's words, when the band shows — title, then the sentence under it. */
    val bandLines: Pair<TextView, TextView?>?
        get() = if (band.visibility == VISIBLE) title to more.takeIf { it.visibility == VISIBLE } else null

    /** The words under one stick column. */
    fun stickWords(c: StickColumn): String = (columns.getValue(c).getChildAt(1) as TextView).text.toString()

    /** The laid-out horizontal span of a column's words, in this view's coordinates; 0 to 0 before layout. */
    fun stickWordsSpan(c: StickColumn): Pair<Int, Int> {
        // The cell and words used in the position sum below.
        val cell = columns.getValue(c)
        val words = cell.getChildAt(1) as TextView
        // The text has no layout until it has been measured and laid out, hence the 0 to 0 result.
        val layout = words.layout ?: return 0 to 0
        val left = sticksLine.left + cell.left + words.left + words.totalPaddingLeft -
            words.scrollX + layout.getLineLeft(0).toInt()
        return left to left + layout.getLineWidth(0).toInt()
    }

    /**
     * The text keeps its last string after it is hidden, so visibility decides whether there is a
     * stall line.
     */
    val stallWords: String?
        get() = stall.text.toString().takeIf { stall.visibility == VISIBLE }

    // ---- lines ----

    private fun applyProfile() {
        // Promotes the waiting map to the shown one, then redraws both the columns and the band
        // that depend on it.
        shownProfile = pendingProfile
        renderSticks()
        renderBand()
    }

    /**
     * Fills child 1 of each column from the shown map.
     */
    private fun renderSticks() {
        val profile = shownProfile
        // With no map the line is hidden and the columns keep their old words.
        if (profile == null) { hideSticks(); return }
        for (column in StickColumn.values()) {
            val words = columns.getValue(column).getChildAt(1) as TextView
            val actions = profile.actions(column.controls)
            // A column with no actions in the map gets the not-used wording instead of empty text.
            if (actions.isEmpty()) {
                words.setText(R.string.stick_not_used)
                words.setTextColor(MUTED)
                // An unused stick reads muted and italic.
                words.setTypeface(type.regular, Typeface.ITALIC)
            } else {
                // Several actions are joined with " · ", in the order the map returns them; an
                // action actionWord does not know shows as its raw string.
                words.text = actions.joinToString(" · ") { actionWord(context, it) }
                words.setTextColor(TEXT)
                // Resets the italic and muted look that an earlier unused pass may have set.
                words.setTypeface(type.semibold)
            }
        }
    }

    /**
     * The band redraws from the last link, the shown map and the drone name.
     */
    private fun renderBand() {
        // No link yet, or a Reading or Stopped phase, gives null and hides the band.
        val spec = view?.let { bandFor(context, it, shownProfile, droneName) }
        if (spec == null) { band.visibility = GONE; return }
        band.visibility = VISIBLE
        title.text = spec.title

        // Two lines when a non-held title has a sentence under it; the held line keeps both on one.
        val twoLine = spec.tone != Tone.Held && spec.more != null
        // Held puts the sentence on the title line. For example, LinkLost with its sentence takes
        // two lines at 52 dp, while Taking, which has no sentence, stays at 34 dp.
        if (spec.tone == Tone.Held) {
            title.text = heldLine(spec.title, spec.more, type.semibold)
            more.visibility = GONE
        } else {
            // Other tones show the title in the semibold face on its own line.
            title.text = SpannableString(spec.title)
                .apply { setSpan(FaceSpan(type.semibold), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
            more.text = spec.more ?: ""
            more.visibility = if (spec.more != null) VISIBLE else GONE
        }
        // Resizing goes through the layout params and sets them back so the frame lays the band
        // out again.
        val margins = band.layoutParams as LayoutParams
        margins.height = dp(if (twoLine) TWO_LINE_DP else BAND_DP)
        band.layoutParams = margins
        val lineParams = sticksLine.layoutParams as LayoutParams
        // The sticks line's bottom margin follows the band height, in pixels, so the line sits on
        // the band at 34 dp or 52 dp alike.
        lineParams.bottomMargin = margins.height
        sticksLine.layoutParams = lineParams

        // Each tone has one fill and one ink; the icon, both text lines and the STICKS button all
        // use that ink.
        val (fill, ink) = when (spec.tone) {
            Tone.Held -> OK_FILL to DARK_INK
            Tone.Other -> AMBER_BG to AMBER_TEXT
            Tone.Lost -> RED_BG to RED_TEXT
            Tone.Neutral -> SURFACE_ALT to TEXT
        }
        band.setBackgroundColor(fill)
        title.setTextColor(ink)
        more.setTextColor(ink)
        icon.set(spec.tone, ink)

        // The button needs both the spec's sticks flag (only Held and NoProfile set it) and a
        // shown map.
        sticks.visibility = if (spec.sticks && shownProfile != null) VISIBLE else GONE
        sticks.setTextColor(ink)
        // A transparent button with a 1 dp outline in the band ink at 115 of 255 alpha.
        sticks.background = rounded(0, dp(6).toFloat(), Color.argb(115, Color.red(ink),
            Color.green(ink), Color.blue(ink)))
    }

    private fun renderVideo() {
        // Idle and Playing have no words, so the status block hides while the picture shows.
        val word = when (videoState) {
            VideoState.Idle, VideoState.Playing -> null
            VideoState.Connecting -> R.string.video_connecting
            VideoState.NoVideo -> R.string.video_no_video
            VideoState.LinkLost -> R.string.video_link_lost
            VideoState.CouldNotConnect -> R.string.video_could_not_connect
            VideoState.NotAllowed -> R.string.video_not_allowed
            VideoState.Busy -> R.string.video_busy
        }
        status.visibility = if (word == null) GONE else VISIBLE
        // With no words the old text stays in statusText but is hidden.
        word?.let { statusText.setText(it) }
        // Connecting and NotAllowed show their words with no retry button.
        retry.visibility = if (videoState in RETRYABLE) VISIBLE else GONE
        // A lost link dims the picture.
        dim.visibility = if (videoState == VideoState.LinkLost) VISIBLE else GONE
    }

    /** Shows the wrong-display message, without a retry. */
    fun wrongDisplay() {
        // Overrides the status until the next video() call, which recomputes it from videoState
        // and leaves the dim as it was.
        status.visibility = VISIBLE
        statusText.setText(R.string.video_wrong_display)
        retry.visibility = GONE
    }

    // ---- helpers ----

    private fun column(c: StickColumn): LinearLayout {
        // The caption in child 0 is fixed for the column; the words in child 1 start empty until
        // renderSticks fills them.
        val box = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val line = text(10.5f, MUTED).apply { letterSpacing = 0.08f; isSingleLine = true; setAllCaps(true) }
        line.setText(when (c) {
            StickColumn.Left -> R.string.stick_left
            StickColumn.Dial -> R.string.stick_ld1
            StickColumn.Right -> R.string.stick_right
        })
        box.addView(line, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        val action = text(16f, TEXT, type.semibold).apply { isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END }
        box.addView(action, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        return box
    }

    /**
     * Sizes are in sp. Turning off font padding keeps fixed-height boxes such as the 28 dp button
     * tight around the text.
     */
    private fun text(sp: Float, color: Int, face: Typeface = type.regular) = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(color)
        includeFontPadding = false
        setTypeface(face)
    }

    /**
     * Rounds to the nearest pixel. For example, at a density of 2.625, dp(33) is 86.625 + 0.5 =
     * 87.125, which becomes 87.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * A null stroke means no outline; otherwise the outline is 1 dp wide.
     */
    private fun rounded(fill: Int, radius: Float, stroke: Int?) = GradientDrawable().apply {
        setColor(fill); cornerRadius = radius
        if (stroke != null) setStroke(dp(1), stroke)
    }

    /** The band's glyph as a path: check / lock / broken link / ring. */
    private class BandIcon(context: Context) : View(context) {
        /**
         * Defaults to the neutral ring in TEXT until set() is first called.
         */
        private var tone: Tone = Tone.Neutral
        private var color = TEXT
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Invalidating makes onDraw run again with the new tone and colour.
         */
        fun set(t: Tone, c: Int) { tone = t; color = c; invalidate() }
        override fun onDraw(canvas: Canvas) {
            // Shapes are drawn on a 20-unit grid scaled by the width only, which suits the square
            // 18 by 18 dp size given to the icon. For example, 36 px gives u = 1.8.
            val u = width / 20f
            p.color = color; p.strokeCap = Paint.Cap.ROUND; p.strokeJoin = Paint.Join.ROUND
            when (tone) {
                Tone.Held -> {
                    p.style = Paint.Style.FILL
                    canvas.drawCircle(10 * u, 10 * u, 9 * u, p)
                    // The check is stroked in OK_FILL, the Held band's own fill, so on that band
                    // it looks cut out of the solid circle.
                    p.color = OK_FILL; p.style = Paint.Style.STROKE; p.strokeWidth = 2.4f * u
                    canvas.drawPath(Path().apply {
                        moveTo(5.5f * u, 10.5f * u); lineTo(8.5f * u, 13.5f * u); lineTo(14.5f * u, 6.5f * u)
                    }, p)
                }
                Tone.Other -> {
                    p.style = Paint.Style.FILL
                    // The lock body, with the shackle drawn below as the upper half of a ring
                    // (start 180, sweep 180).
                    canvas.drawRoundRect(RectF(4 * u, 9 * u, 16 * u, 18 * u), 1.5f * u, 1.5f * u, p)
                    p.style = Paint.Style.STROKE; p.strokeWidth = 2 * u
                    canvas.drawArc(RectF(6.5f * u, 3 * u, 13.5f * u, 10 * u), 180f, 180f, false, p)
                }
                Tone.Lost -> {
                    p.style = Paint.Style.STROKE; p.strokeWidth = 2 * u
                    // Two half-rings facing away from each other, plus two short strokes, form the
                    // broken chain.
                    canvas.drawArc(RectF(1.5f * u, 4.5f * u, 9 * u, 12 * u), 120f, 180f, false, p)
                    canvas.drawArc(RectF(11 * u, 8 * u, 18.5f * u, 15.5f * u), 300f, 180f, false, p)
                    canvas.drawLine(11 * u, 2.5f * u, 11 * u, 5.5f * u, p)
                    canvas.drawLine(9 * u, 14.5f * u, 9 * u, 17.5f * u, p)
                }
                Tone.Neutral -> { p.style = Paint.Style.STROKE; p.strokeWidth = 2 * u
                    canvas.drawCircle(10 * u, 10 * u, 7 * u, p) }
            }
        }
    }

    /** The control band's tone. */
    enum class Tone { Held, Other, Lost, Neutral }

    /**
     * The sticks flag only allows the STICKS button; renderBand also requires a shown map before
     * showing it.
     */
    data class BandSpec(val tone: Tone, val title: String, val more: String?, val sticks: Boolean)

    /**
     * Sizes are in dp and times in milliseconds of nowMs.
     */
    companion object {
        const val TOP_DP = 33
        const val BAND_DP = 34
        const val TWO_LINE_DP = 52
        const val STICK_LINE_DP = 46
        /** A gap between frames this long shows the stall line. */
        const val STALL_MS = 3_000L
        /** The sticks line hides itself after this long. */
        const val STICKS_SHOWN_MS = 5_000L
        const val TICK_MS = 250L

        /**
         * Failure states where the retry button shows.
         */
        private val RETRYABLE = setOf(VideoState.LinkLost, VideoState.CouldNotConnect,
            VideoState.Busy, VideoState.NoVideo)

        val GROUND_SIDE = Color.rgb(6, 6, 10)
        val SURFACE = Color.rgb(16, 16, 21)
        val SURFACE_ALT = Color.rgb(29, 29, 34)
        val LINE = Color.rgb(42, 42, 50)
        val TEXT = Color.rgb(236, 236, 239)
        val TEXT_SOFT = Color.rgb(164, 164, 172)
        val MUTED = Color.rgb(110, 110, 120)
        val OK_FILL = Color.rgb(122, 166, 146)
        val WARN = Color.rgb(179, 135, 61)
        /** Ink on the OK fill. */
        val DARK_INK = Color.rgb(13, 13, 14)
        /** Text on the held-by-someone-else band. */
        val AMBER_TEXT = Color.rgb(240, 217, 168)
        val AMBER_BG = Color.rgb(58, 48, 16)
        /** Text on the link-lost band. */
        val RED_TEXT = Color.rgb(246, 222, 222)
        val RED_BG = Color.rgb(81, 35, 37)

        /** The held state in the strong face, then the sentence after it a size smaller. */
        fun heldLine(state: String, sentence: String?, strong: Typeface): CharSequence {
            // For example, "Held" and "You fly X" become "Held · You fly X", with the strong face
            // on characters 0 to 4.
            val full = if (sentence == null) state else "$state · $sentence"
            return SpannableString(full).apply {
                setSpan(FaceSpan(strong), 0, state.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The smaller size covers everything from the end of the state, the separator
                // included. 0.8333 is about five sixths, so a 15 sp title gives about 12.5 sp.
                if (sentence != null) setSpan(RelativeSizeSpan(0.8333333f), state.length, length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        /** What the band says for a link phase; null hides the band. */
        fun bandFor(
            context: Context,
            v: LinkView,
            profile: StickProfile?,
            droneName: String,
        ): BandSpec? {
            // The when has no else, so every Phase must have a branch here.
            return when (v.phase) {
                Phase.Reading, Phase.Stopped -> null
                // A Held link without a map has no sentence, so heldLine shows only the state.
                Phase.Held -> BandSpec(
                    Tone.Held,
                    context.getString(R.string.control_held_you),
                    // A station profile moves the camera; any other flies.
                    profile?.let {
                        context.getString(
                            if (it.station) R.string.control_you_move_camera
                            else R.string.control_you_fly,
                            droneName,
                        )
                    },
                    true,
                )
                // The sticks flag is false, so the STICKS button never shows while someone else
                // holds the controls.
                Phase.HeldByOther -> BandSpec(
                    Tone.Other,
                    otherLine(context, v.holder),
                    context.getString(R.string.control_other_more),
                    false,
                )
                Phase.LinkLost -> BandSpec(
                    Tone.Lost,
                    context.getString(R.string.control_lost_title),
                    context.getString(R.string.control_lost_more),
                    false,
                )
                // Has no sentence, so the band stays one line.
                Phase.Taking -> BandSpec(Tone.Neutral, context.getString(R.string.control_taking), null, false)
                // One of only two phases, with Held, whose spec allows the STICKS button.
                Phase.NoProfile -> BandSpec(
                    Tone.Neutral,
                    context.getString(R.string.control_no_profile_title),
                    context.getString(R.string.control_no_profile),
                    true,
                )
                Phase.NoBoard -> BandSpec(
                    Tone.Neutral,
                    context.getString(R.string.control_no_board_title),
                    context.getString(R.string.control_no_board),
                    false,
                )
                Phase.NotConnected -> BandSpec(
                    Tone.Neutral,
                    context.getString(R.string.control_not_connected_title),
                    context.getString(R.string.control_not_connected),
                    false,
                )
                Phase.Refused -> BandSpec(
                    Tone.Neutral,
                    context.getString(R.string.control_refused_title),
                    context.getString(R.string.control_refused),
                    false,
                )
            }
        }

        /** Who holds the controls, by name when known, on a controller or a dashboard. */
        fun otherLine(context: Context, h: Holder?): String {
            // An empty or missing name counts as unknown.
            val name = h?.name ?: ""
            // Is true only when there is a holder and it is on a controller; a null holder reads
            // as someone on a dashboard.
            val rc = h?.onController == true
            return when {
                name.isNotEmpty() && rc -> context.getString(R.string.control_other_rc, name)
                name.isNotEmpty() -> context.getString(R.string.control_other_dashboard, name)
                rc -> context.getString(R.string.control_other_someone_rc)
                else -> context.getString(R.string.control_other_someone_dashboard)
            }
        }

        /** One action's word for the sticks line; an unknown action shows as it is. */
        fun actionWord(context: Context, action: String): String = context.getString(when (action) {
            "pitch" -> R.string.action_pitch
            "roll" -> R.string.action_roll
            "yaw" -> R.string.action_yaw
            "climb" -> R.string.action_climb
            "zoom" -> R.string.action_zoom
            "tilt" -> R.string.action_tilt
            "pan" -> R.string.action_pan
            "zoom_level" -> R.string.action_zoom_level
            else -> return action
        })
    }
}
