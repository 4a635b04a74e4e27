/*
 * A span that draws and measures its text in one given typeface (DroneChrome's band title and
 * held line).
 */
package ai.lanvania.app

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/** Sets [typeface] on the paint both when the text is measured and when it is drawn. */
class FaceSpan(val typeface: Typeface) : MetricAffectingSpan() {
    override fun updateDrawState(tp: TextPaint) {
        tp.typeface = typeface
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.typeface = typeface
    }
}
