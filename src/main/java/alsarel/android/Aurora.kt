package alsarel.android

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * AlsaRel "Aurora": a single place for the palette and visual primitives (rounded
 * panels, fields) used across all screens
 * (midnight background, mint accent, soft borders).
 */
object Aurora {
    const val BG = 0xFF05080D.toInt()       // base background
    const val PANEL = 0xEB0E161D.toInt()    // translucent carved panel/card
    const val FIELD = 0xB8111C24.toInt()    // text field background
    /**
     * No toInt() is needed because the alpha byte 0x24 keeps the value within Int range.
     */
    const val BORDER = 0x24A8E6C8            // soft border
    const val TEXT = 0xFFEDF6F2.toInt()     // primary text
    const val MUTED = 0xFF8FA4A7.toInt()    // secondary text
    const val MINT = 0xFFA8E6C8.toInt()     // accent
    const val INK = 0xFF072018.toInt()      // ink (text on mint)
    const val IN = 0xFF132029.toInt()       // incoming bubble
    const val OUT = 0xFF1B3D33.toInt()      // outgoing bubble
    const val RADIUS = 22f

    /** Set status/navigation bar color to Aurora BG. */
    fun applyWindow(a: Activity) {
        a.window.statusBarColor = BG
        a.window.navigationBarColor = BG
        // Zero clears light-status-bar flags, so bar icons stay light over the dark background.
        a.window.decorView.systemUiVisibility = 0
    }

    /**
     * A stroke of 0 means no border, so a fully transparent black border can't be requested.
     */
    fun rounded(fill: Int, radius: Float = RADIUS, stroke: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = radius
            if (stroke != 0) setStroke(1, stroke)
        }

    fun panel(): GradientDrawable = rounded(PANEL, radius = RADIUS, stroke = BORDER)

    fun field(): GradientDrawable = rounded(FIELD, radius = 16f, stroke = BORDER)

    /** Message bubble: OUT for outgoing, IN for incoming. */
    fun bubble(outgoing: Boolean): GradientDrawable =
        rounded(if (outgoing) OUT else IN, radius = 18f, stroke = if (outgoing) 0x335EE0B0 else BORDER)

    /** Round avatar with contact's first letter (mint gradient). */
    fun avatar(ctx: Context, letter: String, sizeDp: Int = 46): TextView =
        LTextView(ctx).apply {
            // Uppercases first, then keeps one character; an empty letter gives an empty avatar.
            text = letter.uppercase().take(1)
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(INK)
            gravity = Gravity.CENTER
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(MINT, 0xFF72B8C9.toInt())).apply {
                shape = GradientDrawable.OVAL
            }
            layoutParams = LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp)).apply { setMargins(0, 0, dp(ctx, 12), 0) }
        }

    /**
     * Truncates toward zero, so 46 dp at density 2.625 gives 120 px, not 121.
     */
    fun dp(ctx: Context, n: Int): Int = (n * ctx.resources.displayMetrics.density).toInt()

    fun title(ctx: Context, text: String): TextView = LTextView(ctx).apply {
        this.text = text
        textSize = 22f
        setTextColor(TEXT)
        setTypeface(typeface, Typeface.BOLD)
        letterSpacing = 0.02f
    }

    fun muted(ctx: Context, text: String): TextView = LTextView(ctx).apply {
        this.text = text
        textSize = 12f
        setTextColor(MUTED)
    }

    fun section(ctx: Context, text: String): TextView = LTextView(ctx).apply {
        this.text = text
        textSize = 12f
        setTextColor(MUTED)
        letterSpacing = 0.08f
        setPadding(0, dp(ctx, 12), 0, dp(ctx, 6))
    }

    /** Round mint action button, aligned to the end. */
    fun fab(ctx: Context, label: String, onClick: () -> Unit): TextView = LTextView(ctx).apply {
        text = label
        textSize = 24f
        setTextColor(INK)
        gravity = Gravity.CENTER
        // A radius of 28 on a 56 dp box is meant to make the button round, but it is in pixels,
        // not dp.
        background = rounded(MINT, radius = 28f)
        layoutParams = LinearLayout.LayoutParams(dp(ctx, 56), dp(ctx, 56)).apply {
            gravity = Gravity.END
            setMargins(0, dp(ctx, 8), 0, dp(ctx, 4))
        }
        setOnClickListener { onClick() }
    }
}
