package alsarel.android

import android.content.Context
import android.widget.Button
import android.widget.TextView

/** Button that renders its own text + contentDescription through L. */
class LButton(context: Context) : Button(context) {
    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        // Every setText overload ends here, so all button text passes through L.t.
        super.setText(L.t(text), type)
    }

    override fun setContentDescription(description: CharSequence?) {
        super.setContentDescription(L.t(description))
    }
}
