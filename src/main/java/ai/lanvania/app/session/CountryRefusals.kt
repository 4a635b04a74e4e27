/*
 * Checks replies for a country refusal and hands each one found to onRefused, which the screen
 * sets to show the refusal. Replies arrive on transport threads, so onRefused is volatile.
 */
package ai.lanvania.app.session

/** Where every country refusal the app meets is reported. */
class CountryRefusals {
    /** Called with each refusal [seen] finds; null when nobody is showing refusals. */
    @Volatile var onRefused: ((CountryRefusal) -> Unit)? = null

    /** The refusal per [CountryRefusal.of], after handing it to [onRefused]; null when none. */
    fun seen(code: Int, body: String): CountryRefusal? =
        CountryRefusal.of(code, body)?.also { refusal -> onRefused?.invoke(refusal) }
}
