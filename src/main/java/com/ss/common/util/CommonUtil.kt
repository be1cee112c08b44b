/*
 * Returns a random int from min inclusive to max exclusive; max must exceed min, or nextInt
 * throws.
 */
package com.ss.common.util

import java.util.Random

object CommonUtil {
    private val random = Random()

    fun getRandom(max: Int, min: Int): Int = min + random.nextInt(max - min)
}
