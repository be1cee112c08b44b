/*
 * Immutable holder of one keyboard look: drawable, colors, style, symbols flag and height.
 */
package com.shinado.piping.keyboard

class KeyboardStyle(val drawable: Int, val keyboardTextColor: Int, val keyboardBackground: Int, val keyboardButtonColor: Int,
                    val keyboardStyle: Int, val displaySymbols: Boolean, val height: Int)
