/*
 * A mutable description of a dialog: image, optional custom Snip, title and content, hint, and two
 * buttons with listeners. A Snip gives a layout resource id and a setup step for a view.
 */
package indi.shinado.piping.console.base

import android.view.View

class DialogMessage {
    var image = 0
    var snip: Snip? = null
    var title: CharSequence? = null
    var content: CharSequence? = null
    var hint_icon = 0
    var hint_message: CharSequence? = null
    var btnNegative: CharSequence? = null
    var btnPositive: CharSequence? = null
    var negativeBtnClickListener: View.OnClickListener? = null
    var positiveBtnClickListener: View.OnClickListener? = null

    interface Snip {
        val layout: Int

        fun setup(view: View)
    }
}
