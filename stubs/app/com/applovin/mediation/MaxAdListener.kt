// Stand-in for the AppLovin MAX SDK's ad types (com.applovin:applovin-sdk): an ad service is not
// rebuilt, so these carry nothing.
package com.applovin.mediation

/**
 * Empty in this stub, unlike the SDK's MaxAd, which describes the ad.
 */
interface MaxAd

interface MaxError

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)

    fun onAdLoadFailed(adUnitId: String, error: MaxError)

    fun onAdDisplayed(ad: MaxAd)

    fun onAdHidden(ad: MaxAd)

    fun onAdClicked(ad: MaxAd)

    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
}
