/*
 * Runs delayed work on the main looper; the returned Cancel removes that pending Runnable.
 */
package ai.lanvania.app

import android.os.Handler
import android.os.Looper

/** Main-looper scheduler. */
class MainScheduler : Scheduler {
    private val h = Handler(Looper.getMainLooper())
    override fun after(ms: Long, r: Runnable): Cancel {
        h.postDelayed(r, ms); return Cancel { h.removeCallbacks(r) }
    }
}
