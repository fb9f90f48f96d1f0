// Stand-in for AppLovin MAX interstitials (com.applovin:applovin-sdk, whose loadAd throws here
// without its key and servers): loadAd loads a blank ad at once; showAd logs that it showed it and
// closes it at once, as a user would.
package com.applovin.mediation.ads

import android.content.Context
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener

/**
 * The context is ignored in this stub; the SDK uses it.
 */
class MaxInterstitialAd(private val adUnitId: String, context: Context) {
    private var listener: MaxAdListener? = null
    private var loadedAd: MaxAd? = null

    fun setListener(listener: MaxAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        val ad = object : MaxAd {}
        loadedAd = ad
        listener?.onAdLoaded(ad)
    }

    fun showAd() {
        val ad = loadedAd ?: return
        loadedAd = null
        Log.i("MaxInterstitialAd", "Showed an interstitial for ad unit $adUnitId")
        listener?.onAdDisplayed(ad)
        listener?.onAdHidden(ad)
    }
}
