/*
 * Paints a midnight backdrop, two radial glows and 110 seeded stars, all scaled to the bounds; the
 * alpha given to setAlpha drives the glows and is multiplied into each star's own alpha.
 */
package alsarel.android

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.random.Random

/** Aurora background: layered radial glows + stars on midnight background. */
class AuroraBackground : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var baseAlpha = 255
    private val stars = run {
        val rnd = Random(7)
        // Each star is x and y as fractions of the bounds plus a pixel radius from 0.5 to 2.1;
        // seed 7 keeps the layout identical on every draw.
        List(110) { Triple(rnd.nextFloat(), rnd.nextFloat(), (0.5f + rnd.nextFloat() * 1.6f)) }
    }

    override fun draw(canvas: Canvas) {
        // At least 1, so the gradient radii, which are fractions of w, stay positive when the
        // bounds are empty.
        val w = bounds.width().toFloat().coerceAtLeast(1f)
        val h = bounds.height().toFloat().coerceAtLeast(1f)
        canvas.drawColor(Aurora.BG)

        // The stars below change the paint's alpha, so the glows start from the drawable's own.
        paint.alpha = baseAlpha
        // mint aurora in the upper corner
        paint.shader = RadialGradient(w * 0.12f, h * 0.06f, w * 0.7f,
            intArrayOf(0x3364C8AA, 0x1472B8C9, 0x0005080D), floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, paint)
        // soft lavender glow
        paint.shader = RadialGradient(w * 0.95f, h * 0.32f, w * 0.6f,
            intArrayOf(0x226F7BFF, 0x0005080D), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, paint)
        // Cleared so the stars fill with their flat color, not the last gradient.
        paint.shader = null

        // stars
        for ((x, y, r) in stars) {
            paint.color = if (r > 1.5f) 0x99A8E6C8.toInt() else 0x55EDF6F2
            // Scales the color's own alpha: with baseAlpha 128, a 0x99 star gets 153*128/255 = 76.
            paint.alpha = paint.alpha * baseAlpha / 255
            canvas.drawCircle(x * w, y * h, r, paint)
        }
    }

    override fun setAlpha(alpha: Int) { baseAlpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
