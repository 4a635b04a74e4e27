/*
 * Loads the app's typefaces from bundled font assets once per process and hands the same Typeface
 * objects to every caller.
 */
package ai.lanvania.app

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Typeface

/**
 * The faces the app uses: Inter for UI and JetBrains Mono for technical text.
 *
 * These are shipped as assets rather than taken from the system font set, so the same text renders
 * with the same font on every device.
 */
class AppType private constructor(context: Context) {

    /**
     * Taken from the application context, so the shared instance holds no caller's activity.
     */
    private val assets: AssetManager = context.applicationContext.assets

    val regular: Typeface = face("inter_regular")
    val medium: Typeface = face("inter_medium")
    val semibold: Typeface = face("inter_semibold")
    val extrabold: Typeface = face("inter_extrabold")
    val mono: Typeface = face("jetbrains_mono_regular")

    /**
     * Each name maps to fonts/<name>.ttf in the assets.
     */
    private fun face(name: String): Typeface = Typeface.createFromAsset(assets, "fonts/$name.ttf")

    companion object {
        @Volatile private var instance: AppType? = null

        // Double-checked: the lock is only taken until the first instance exists.
        fun of(context: Context): AppType = instance ?: synchronized(this) {
            instance ?: AppType(context).also { instance = it }
        }
    }
}
