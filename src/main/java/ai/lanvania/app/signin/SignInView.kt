/*
 * Lays out sign-in instructions, a code field, a submit button and a status line, and on submit
 * hands the typed code to graph.exchange on a single background thread. The result is posted back
 * to the main looper. There the button is re-enabled, and either onSignedIn runs or messageFor
 * picks the status text. The optional notice stays in the status line until the first submit.
 */
package ai.lanvania.app.signin

import ai.lanvania.app.AppGraph
import ai.lanvania.app.R
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.Executors

/**
 * The sign-in gate: instructions, a code field and a submit button.
 *
 * The submit button is disabled while the exchange is in flight.
 */
class SignInView(
    context: Context,
    private val graph: AppGraph,
    notice: Int?,
    private val onSignedIn: () -> Unit,
) : LinearLayout(context) {

    /**
     * A single thread runs redemptions one at a time in submit order, though the disabled button
     * already stops a second submit while one is in flight.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Views may only be touched on the main thread, so results from io come back through this
     * handler.
     */
    private val main = Handler(Looper.getMainLooper())

    private val code = EditText(context)
    private val submit = Button(context)
    private val message = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val pad = (24 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)

        addView(text(R.string.signin_title, 24f))

        // Step 1: open the page. The URL is shown as plain text.
        addView(TextView(context).apply {
            setText(context.getString(R.string.signin_step_open, graph.signInPage))
        })
        addView(text(R.string.signin_step_google))
        addView(text(R.string.signin_step_code))

        code.hint = context.getString(R.string.signin_code_hint)
        // Opaque by nature: keep it out of the keyboard's suggestions and out
        // of autofill.
        code.inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        // importantForAutofill exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= 26) {
            code.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        // The code is not kept in saved view state.
        code.isSaveEnabled = false
        addView(code)

        submit.setText(R.string.signin_submit)
        submit.setOnClickListener { redeem() }
        addView(submit)

        // notice is a string resource id; null leaves the status line empty.
        notice?.let { message.setText(it) }
        addView(message)

        addView(text(R.string.signin_google_only))
    }

    override fun onDetachedFromWindow() {
        // A detached view is not shown again: a redemption in flight still finishes, and then the
        // thread ends instead of idling on with the view and graph.
        io.shutdown()
        super.onDetachedFromWindow()
    }

    private fun text(id: Int, size: Float = 16f) = TextView(context).apply {
        setText(id)
        textSize = size
    }

    private fun redeem() {
        val typed = code.text.toString()
        // Clear before anything else: a pasted code must not be left sitting
        // in a view while the exchange runs.
        code.setText("")
        submit.isEnabled = false
        message.setText(R.string.signin_working)
        io.execute {
            val result = graph.exchange.redeem(typed)
            // show runs on the main thread, while the exchange itself, including the network call
            // and the store, runs only on io.
            main.post { show(result) }
        }
    }

    private fun show(result: SignIn) {
        // The button is re-enabled for every result, so after a wrong code the user can retry at
        // once.
        submit.isEnabled = true
        when (result) {
            is SignIn.Done -> onSignedIn()
            else -> message.setText(messageFor(result))
        }
    }

    companion object {
        /** The result-to-words mapping, runtime-free. */
        fun messageFor(result: SignIn): Int = when (result) {
            is SignIn.Done -> R.string.signin_failed // show() handles Done before asking for words
            is SignIn.WrongCode -> R.string.signin_wrong_code
            is SignIn.NoNetwork -> R.string.signin_no_network
            is SignIn.Refused ->
                if (result.unknown) R.string.signin_refused_country_unknown
                else R.string.signin_refused_country
            is SignIn.Failed -> R.string.signin_failed
        }
    }
}
