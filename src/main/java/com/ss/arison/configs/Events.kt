/*
 * Event payloads, each carrying the values of one input method, text color or size change, applied
 * theme, chosen wallpaper or new theme.
 */
package com.ss.arison.configs

import com.ss.aris.open.console.functionality.ITextureAris

class InputmethodChangeEvent(val method: Int)

class TextColorSetEvent(val type: ITextureAris.ColorType, val value: Int)

class TextSizeChangeEvent(val size: Int)

class ThemeAppliedEvent(val method: String, val preview: String)

class WallpaperSelectedEvent(val value: String)

class HasNewThemeEvent(val serverId: String, val previewUrl: String)
