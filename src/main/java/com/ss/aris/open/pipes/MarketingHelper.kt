/*
 * Exposes decrypt, which throws UnsupportedOperationException for every input.
 */
package com.ss.aris.open.pipes

object MarketingHelper {
    fun decrypt(encrypted: String): String = throw UnsupportedOperationException("no decoder")
}
