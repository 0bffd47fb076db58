/*
 * Sets the given Compose state flag to true, marking banner ads as initialized.
 */
package com.cydevia.screenshare

import androidx.compose.runtime.MutableState

fun bannerViewAdsInit(
    adsInitialized: MutableState<Boolean>
) {
    setBannerAdsInitialized(adsInitialized, true)
}
