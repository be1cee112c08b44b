/*
 * init builds the rows through row(), and key() creates each key, records it in keys and wires its
 * click to the optional sound, haptic tap and the onKey callback. The console sets onKey and calls
 * apply with the stored configuration; apply and the setters then restyle all keys or rows.
 * setStyle redraws every key background from buttonColor, which is why setButtonColor re-runs it
 * with the current style. The symbols row is kept so displaySymbols can hide it.
 */
package com.ss.aris.open.console.impl

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.SoundEffectConstants
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.console.io.IOHelper

/**
 * The terminal's own keyboard: a row of symbols, three rows of letters with delete, then space and enter at the
 * bottom right. A key sends its character, "\b" for delete and "\n" for enter.
 */
class TerminalKeyboard(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), IOHelper, IOHelper.Configurable {
    /**
     * Does nothing until the console assigns its handler.
     */
    var onKey: (String) -> Unit = {}
    var sound = true
    var vibrate = false
    /**
     * Every key in creation order; the text color, style and typeface setters walk this list.
     */
    private val keys = ArrayList<TextView>()
    private val density = resources.displayMetrics.density
    private var buttonColor = 0
    private var style = 0
    /**
     * The first row; displaySymbols only toggles its visibility.
     */
    private val symbols: View

    init {
        orientation = VERTICAL
        symbols = row("1234567890")
        listOf("qwertyuiop", "asdfghjkl", "zxcvbnm\b", " \n").forEach { row(it) }
    }

    /**
     * The space key has weight 7 and every other key 1, so in the bottom row " \n" space takes 7/8
     * of the width and enter 1/8. Each row starts 40dp high.
     */
    private fun row(chars: String) = LinearLayout(context).also { row ->
        chars.forEach { c ->
            row.addView(key(c.toString()), LayoutParams(0, LayoutParams.MATCH_PARENT, if (c == ' ') 7f else 1f).apply {
                setMargins(2, 2, 2, 2)
            })
        }
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, (40 * density).toInt()))
    }

    /**
     * The click sends the raw string, "\b" or "\n" for the two special keys; the symbols are only
     * their labels.
     */
    private fun key(key: String) = TextView(context).apply {
        text = when (key) {
            "\b" -> "⌫"
            "\n" -> "⏎"
            else -> key
        }
        gravity = Gravity.CENTER
        setOnClickListener {
            if (sound) playSoundEffect(SoundEffectConstants.CLICK)
            if (vibrate) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            onKey(key)
        }
        keys.add(this)
    }

    /**
     * buttonColor is set before setStyle so the redrawn backgrounds use it.
     */
    fun apply(configs: InternalConfigs) {
        setBackgroundColor(configs.keyboardBackground)
        setKeyTextColor(configs.keyboardTextColor)
        buttonColor = configs.keyboardButtonColor
        setStyle(configs.keyboardStyle)
        setKeyHeight(configs.keyboardLayout)
        displaySymbols(configs.displaySymbols)
        sound = configs.keyboardSound
        vibrate = configs.keyboardVibrate
    }

    fun setKeyTextColor(color: Int) = keys.forEach { it.setTextColor(color) }

    fun setButtonColor(color: Int) {
        buttonColor = color
        setStyle(style)
    }

    /** The style rounds the keys: 0 square, each step 8dp more. */
    fun setStyle(style: Int) {
        this.style = style
        keys.forEach {
            it.background = GradientDrawable().apply {
                setColor(buttonColor)
                // E.g. style 2 on a density-3 screen gives 2*8*3 = 48 px.
                cornerRadius = style * 8 * density
            }
        }
    }

    /** The height adds to the keys' 40dp. */
    fun setKeyHeight(height: Int) {
        // Every row, symbols included, gets the new height: height 10 at density 2 gives (40+10)*2
        // = 100 px; requestLayout applies it.
        for (i in 0 until childCount) getChildAt(i).layoutParams.height = ((40 + height) * density).toInt()
        requestLayout()
    }

    fun displaySymbols(display: Boolean) {
        symbols.visibility = if (display) View.VISIBLE else View.GONE
    }

    /**
     * Only shows the keyboard; SystemInput is what hides it.
     */
    override fun attach() {
        visibility = View.VISIBLE
    }

    override fun setTypeface(typeface: Typeface) = keys.forEach { it.typeface = typeface }
}
