/*
 * Reads a whole asset as text, closing the reader through use, and returns null on IOException,
 * such as a missing asset.
 */
package com.ss.aris.open.util

import android.content.Context
import java.io.IOException

object FileUtil {
    fun getStringFromAssets(context: Context, name: String): String? = try {
        context.assets.open(name).bufferedReader().use { it.readText() }
    } catch (e: IOException) {
        null
    }
}
