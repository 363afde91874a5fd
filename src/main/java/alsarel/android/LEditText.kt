/*
 * Every text given to setText passes through L.t first, and the result is what EditText stores.
 */
package alsarel.android

import android.content.Context
import android.widget.EditText
import android.widget.TextView

/** EditText whose text renders through L. */
class LEditText(context: Context) : EditText(context) {
    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        super.setText(L.t(text), type)
    }
}
