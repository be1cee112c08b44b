/*
 * Fixed default values for one theme's typeface, colors, extras JSON and items, and for a keyboard
 * theme's colors and flags.
 */
package com.ss.aris

class SingleTheme {
    val typeface = "terminal.ttf"
    val colorBase = -0x1
    val colorTheme = -0xb350b0
    val colorPipe = -0xfc560c
    val colorApp = -0x14c5
    val colorContact = -0x6800
    val extras = "{\"iconPack\":\"default\",\"iconPackColor\":true}"
    val items = "54"
}

class KeyboardTheme {
    val keyboardButtonColor = 0x33FFFFFF
    val keyboardBackground = -0x1000000
    val keyboardTextColor = -0x1
    val inputMethod = 0
    val keyboardStyle = 0
    val displaySymbols = true
}
