package alsarel.android

import android.content.Context
import android.widget.TextView

/**
 * TextView whose text and contentDescription are rendered through L.t().
 */
open class LTextView(context: Context) : TextView(context) {
    /**
     * Every setText overload ends here, so all text passes through L.t.
     */
    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        super.setText(L.t(text), type)
    }

    override fun setContentDescription(description: CharSequence?) {
        super.setContentDescription(L.t(description))
    }
}
