/*
 * The start: runs MainActivity under Robolectric against the stand-ins and prints the screen it
 * shows, the texts of its visible TextViews (buttons and hints of empty fields included) from top
 * to bottom. No test: its name matches no test pattern, so it runs only when asked for, with
 * `mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`.
 */
package ai.lanvania.stubs

import ai.lanvania.app.MainActivity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        StandIns.start().use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            texts(activity.window.decorView).sortedBy { it.first }.forEach { println(it.second) }
        }
    }

    /** Each visible text with its top on the screen, in view order. */
    private fun texts(view: View): List<Pair<Int, String>> {
        if (!view.isShown) return emptyList()
        if (view is ViewGroup) return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        val text = (view as? TextView)?.let { it.text?.takeIf(CharSequence::isNotEmpty) ?: it.hint }
        if (text.isNullOrEmpty()) return emptyList()
        val at = IntArray(2).also(view::getLocationOnScreen)
        return listOf(at[1] to text.toString())
    }
}
