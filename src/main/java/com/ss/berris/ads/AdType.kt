/*
 * Integer codes for the places an interstitial can be shown from; displayAd reports each one as
 * "ad_<code>".
 */
package com.ss.berris.ads

object AdType {
    const val TUTORIAL = 1
    const val GO_PREMIUM_DIALOG = 2
    const val RESUME_ON_ARIS_PAGE = 3
    const val APPLY_THEME = 4
    const val AD_RATE_US = 5
}
