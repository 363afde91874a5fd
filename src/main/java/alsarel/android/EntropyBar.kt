/*
 * Draws a pill-shaped track and a fill whose width and hue both follow progress.
 */
package alsarel.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** Rounded progress bar whose fill hue moves from red to green as progress grows. */
class EntropyBar(context: Context) : View(context) {
    /**
     * Clamped to 0..1 and redraws on every set.
     */
    var progress: Float = 0f
        set(value) { field = value.coerceIn(0f, 1f); invalidate() }

    private val track = Paint().apply { color = Color.parseColor("#2A3242"); isAntiAlias = true }
    private val fill = Paint().apply { isAntiAlias = true }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        // A corner radius of half the height makes the ends round.
        canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), h), h / 2, h / 2, track)
        if (progress <= 0f) return
        // Hue runs from 0 to 120 degrees: 0.5 gives hue 60, a yellow, and 1 gives green.
        fill.color = Color.HSVToColor(floatArrayOf(progress * 120f, 0.78f, 0.48f))
        canvas.drawRoundRect(RectF(0f, 0f, width * progress, h), h / 2, h / 2, fill)
    }
}
