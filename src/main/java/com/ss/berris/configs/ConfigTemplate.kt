/*
 * Holds fixed colour templates of four colour ints each. In every entry the keyboard and theme
 * colours match, and ColorTemplateAdapter paints each template by its theme colour.
 */
package com.ss.berris.configs

class ConfigTemplate(val keyboard: Int, val text: Int, val theme: Int, val result: Int)

object ColorTemplateFactory {
    val templates = listOf(
            ConfigTemplate(-0xff3400, -0x1, -0xff3400, -0x5f0060),
            ConfigTemplate(-0x5000, -0x2a40, -0x5000, -0x1),
            ConfigTemplate(-0xff1f01, -0x1, -0xff1f01, -0x7f0001),
            ConfigTemplate(-0xbf41, -0x1, -0xbf41, -0x4d6d01),
            ConfigTemplate(-0x1, -0x333334, -0x1, -0x666667))
}
