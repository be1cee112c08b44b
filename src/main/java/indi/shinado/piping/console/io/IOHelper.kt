package indi.shinado.piping.console.io

import android.graphics.Typeface

/**
 * The console's input: the terminal's own keyboard or the system input method.
 */
interface IOHelper {
    /** Takes over the console's input. */
    fun attach()

    /**
     * For helpers whose text face can be changed.
     */
    interface Configurable {
        fun setTypeface(typeface: Typeface)
    }
}
