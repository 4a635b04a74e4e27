/*
 * Builds, entirely in code, a centered vertical screen with one message chosen from the refusal
 * and a single sign-out button that calls onSignOut when clicked.
 */
package ai.lanvania.app.signin

import ai.lanvania.app.R
import ai.lanvania.app.session.CountryRefusal
import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shown when the account is refused for its country; the only action offered
 * is signing out.
 */
class CountryRefusedView(
    context: Context,
    refusal: CountryRefusal,
    onSignOut: () -> Unit,
) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // Padding is 24 dp converted to pixels and truncated by toInt; at density 2.0 that is 48
        // px on every side.
        val pad = (24 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)

        addView(TextView(context).apply {
            // setText receives the string resource id picked by wordsFor.
            setText(wordsFor(refusal))
            textSize = 18f
        })
        addView(Button(context).apply {
            setText(R.string.sign_out)
            setOnClickListener { onSignOut() }
        })
    }

    companion object {
        /** An unknown country gets its own wording rather than the refused-country text. */
        fun wordsFor(refusal: CountryRefusal): Int =
            if (refusal.unknown) R.string.signin_refused_country_unknown
            else R.string.signin_refused_country
    }
}
