/*
 * Extends ITexture with text colors per ColorType, their defaults, and the terminal's typeface.
 */
package com.ss.aris.open.console.functionality

import android.graphics.Typeface
import com.ss.berris.ITexture

interface ITextureAris : ITexture {
    enum class ColorType { APP, CONTACT, PIPE, THEME, TERMINAL_BAR, TERMINAL_BACKGROUND, BASE }

    fun setTextColor(type: ColorType, color: Int)
    fun getDefaultTextColor(type: ColorType): Int
    fun getTypeface(): Typeface
}
