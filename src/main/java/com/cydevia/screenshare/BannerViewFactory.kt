/*
 * Builds a standard-size banner AdView from a Context and starts loading an ad into it straight
 * away. The ad unit id is read from string resources. The attached listener only logs failures,
 * impressions, loads and openings, and then defers to the base listener. Because the object is a
 * (Context) -> AdView function, it can be passed wherever such a factory is expected.
 */
package com.cydevia.screenshare

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

private const val TAG = "BannerViewFactory"

object BannerViewFactory : Function1<Context, AdView> {

    override fun invoke(context: Context) = AdView(context).apply {
        adSize = AdSize.BANNER
        adUnitId = context.getString(R.string.banner_admob_id)
        adListener = object : AdListener() {
            override fun onAdFailedToLoad(error: LoadAdError) {
                // The base call comes before the log here, while the other callbacks log first;
                // neither order changes what gets logged.
                super.onAdFailedToLoad(error)
                Log.d(TAG, "ads: banner failed to load ${error.message}")
            }

            override fun onAdImpression() {
                Log.d(TAG, "ads: onAdImpression()")
                super.onAdImpression()
            }

            override fun onAdLoaded() {
                Log.d(TAG, "ads: banner loaded")
                super.onAdLoaded()
            }

            override fun onAdOpened() {
                Log.d(TAG, "onAdOpened()")
                super.onAdOpened()
            }

        }
        // Every invoke creates a new view and sends a new ad request, so calling the factory again
        // does not reuse an earlier banner.
        loadAd(AdRequest.Builder().build())
    }

}
