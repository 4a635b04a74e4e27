/*
 * Both arguments are ignored, so callers must treat null as no bench screen.
 */
package ai.lanvania.app

import android.app.Activity
import android.content.Intent
import android.view.View

/**
 * The entry point for bench screens. This build offers none, so it always returns null.
 */
object BenchEntry {
    fun screenFor(activity: Activity, intent: Intent?): View? = null
}
