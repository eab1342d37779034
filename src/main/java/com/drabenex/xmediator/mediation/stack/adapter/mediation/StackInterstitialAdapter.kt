/*
 * Loads and shows a full-screen interstitial from a prepared InterstitialRequest and maps the ad's
 * events onto the base adapter's listeners. onLoad creates the InterstitialAd, registers the
 * listener and loads the request. isReady and onShowed act only on that ad, so before onLoad
 * isReady returns false and onShowed does nothing. Load outcomes go to loadListener. Impression,
 * click, expiry, show failure and close go to showListener. onDestroy releases both the request
 * and the ad.
 */
package com.drabenex.xmediator.mediation.stack.adapter.mediation

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.stack.utils.stack
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialListener
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.utils.BMError

class StackInterstitialAdapter(
    private val interstitialRequest: InterstitialRequest,
    private val applicationContext: Context
) : InterstitialAdapter() {

    /**
     * Null until onLoad runs. Every later use goes through ?., so those calls do nothing before
     * loading.
     */
    private var interstitialAd: InterstitialAd? = null

    private val listener = object : InterstitialListener {
        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            XMediatorLogger.debug(Category.stack) { "onLoaded" }

            // Reports the creative id from the request's auction result, or null when there is no
            // result.
            loadListener?.onLoaded(
                interstitialRequest.auctionResult?.creativeId
            )
        }

        override fun onAdLoadFailed(interstitialAd: InterstitialAd, bmError: BMError) {
            XMediatorLogger.debug(Category.stack) { "onFailedToLoad: Interstitial ${bmError.code}-${bmError.message}" }
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(bmError.code, message = bmError.message)
            )
        }

        override fun onAdImpression(interstitialAd: InterstitialAd) {
            XMediatorLogger.debug(Category.stack) { "onNetworkImpression" }
            // The impression callback is the only signal for both "showed" and "network
            // impression", so both are sent from here, in that order.
            showListener?.onShowed()
            showListener?.onNetworkImpression()
        }

        override fun onAdClicked(interstitialAd: InterstitialAd) {
            XMediatorLogger.debug(Category.stack) { "onClicked" }
            showListener?.onClicked()
        }

        override fun onAdExpired(ad: InterstitialAd) {
            XMediatorLogger.warning(Category.stack) {
                "onAdExpired: ${interstitialRequest.auctionResult?.creativeFormat}-${interstitialRequest.auctionResult?.id}"
            }
            // Unlike in the banner, expiry here is reported as a show failure with the message
            // "expired" and no error code.
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(message = "expired"))
        }

        override fun onAdShowFailed(interstitialAd: InterstitialAd, bmError: BMError) {
            XMediatorLogger.error(Category.stack) { "onFailedToShow: Interstitial ${bmError.code}-${bmError.message}" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(bmError.code, bmError.message))
        }

        // The finished flag is ignored, so every close is reported as a dismissal.
        override fun onAdClosed(ad: InterstitialAd, finished: Boolean) {
            XMediatorLogger.debug(Category.stack) { "onDismissed" }
            showListener?.onDismissed()
        }
    }

    override fun onLoad() {
        // The listener is attached inside apply before load is called, so it is in place before
        // loading starts.
        this.interstitialAd = InterstitialAd(applicationContext).apply {
            setListener(listener)
        }
        interstitialAd?.load(interstitialRequest)
    }

    override fun isReady(): Boolean {
        // Comparing with == true turns a missing ad into false.
        return interstitialAd?.canShow() == true
    }

    override fun onShowed(activity: Activity) {
        interstitialAd?.show()
    }

    override fun onDestroy() {
        interstitialRequest.destroy()
        interstitialAd?.destroy()
    }
}
