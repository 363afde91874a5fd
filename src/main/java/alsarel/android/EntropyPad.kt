/*
 * Turns finger drags into a 32-byte digest: onTouchEvent measures the path length between move
 * events and records one point per STEP_PX travelled until POINTS are held, then complete() stops
 * input and hands digest() to onComplete. onDraw paints the recorded points, and onPoint reports
 * the running count. Leftover travel is never reset, so it carries across strokes.
 */
package alsarel.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.math.hypot

/**
 * Collects POINTS (x, y, t) samples from finger movement and hashes them.
 * A new sample is taken for every STEP_PX of travel.
 */
class EntropyPad(context: Context) : View(context) {
    var onPoint: ((Int) -> Unit)? = null
    var onComplete: ((ByteArray) -> Unit)? = null

    private val pts = ArrayList<Pt>()
    /**
     * NaN means no stroke is active, so the first MOVE after it only seeds the position and adds
     * no travel.
     */
    private var lastX = Float.NaN
    private var lastY = Float.NaN
    private var travelled = 0f
    /**
     * Set by complete(); after that every touch is consumed without effect, so completion happens
     * once.
     */
    private var finished = false
    private val bg = Paint().apply { color = Color.parseColor("#05070D"); style = Paint.Style.FILL }
    private val dot = Paint().apply { color = Color.parseColor("#96C3FF"); style = Paint.Style.FILL }
    private val hint = Paint().apply { color = Color.parseColor("#55617A"); textSize = 30f; isAntiAlias = true }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bg)
        if (pts.isEmpty()) canvas.drawText("draw here", width / 2f - 70f, height / 2f, hint)
        for (p in pts) canvas.drawCircle(p.x, p.y, 3f, dot)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (finished) return true
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = ev.x; lastY = ev.y }
            MotionEvent.ACTION_MOVE -> {
                val x = ev.x; val y = ev.y
                if (!lastX.isNaN()) {
                    travelled += hypot((x - lastX).toDouble(), (y - lastY).toDouble()).toFloat()
                    // One long move can add several points with the same x and y. For example, 7px
                    // of travel adds three points and keeps 1px. The cap stops the loop at POINTS.
                    while (travelled >= STEP_PX && pts.size < POINTS) {
                        travelled -= STEP_PX
                        pts.add(Pt(x, y, SystemClock.elapsedRealtime()))
                    }
                    invalidate()
                    // Fires on every move, even when no point was added.
                    onPoint?.invoke(pts.size)
                    if (pts.size >= POINTS) complete()
                }
                lastX = x; lastY = y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { lastX = Float.NaN; lastY = Float.NaN }
        }
        return true
    }

    private fun complete() {
        finished = true
        onComplete?.invoke(digest())
    }

    /**
     * Packs each point as three big-endian ints (x and y cut to whole pixels), 12 bytes apiece,
     * then returns the SHA-256 of the buffer.
     */
    fun digest(): ByteArray {
        val buf = ByteBuffer.allocate(pts.size * 12)
        for (p in pts) {
            buf.putInt(p.x.toInt())
            buf.putInt(p.y.toInt())
            // Only the low 32 bits of the timestamp enter the hash.
            buf.putInt((p.t and 0xFFFFFFFFL).toInt())
        }
        return MessageDigest.getInstance("SHA-256").digest(buf.array())
    }

    private class Pt(val x: Float, val y: Float, val t: Long)

    companion object {
        const val POINTS = 1000
        const val STEP_PX = 2f
    }
}
