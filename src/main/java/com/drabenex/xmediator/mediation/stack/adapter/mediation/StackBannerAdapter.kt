/*
 * Shows a banner from an already prepared BannerRequest and passes the banner view's events on to
 * the mediation listeners. load creates a BannerView on the application context, exposes it
 * through view, registers the shared listener and loads the request. The listener then sends load
 * results to loadListener, and impressions, clicks and show failures to showListener. destroy
 * releases both the request and the view, then clears view.
 */
package com.drabenex.xmediator.mediation.stack.adapter.mediation

import android.content.Context
import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.stack.utils.stack
import io.bidmachine.banner.BannerListener
import io.bidmachine.banner.BannerRequest
import io.bidmachine.banner.BannerView
import io.bidmachine.utils.BMError

class StackBannerAdapter(
    private val bannerRequest: BannerRequest,
    private val applicationContext: Context
) : BannerAdapter {

    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    /**
     * Set to true; onAdImpression passes each impression to showListener.onNetworkImpression.
     */
    override var networkImpressionAware = true
    override var view: View? = null
    /**
     * Kept apart from view so that destroy can call BannerView.destroy without a cast. It stays
     * null until load runs.
     */
    private var bannerView: BannerView? = null

    private val listener = object : BannerListener {
        override fun onAdLoaded(bannerView: BannerView) {
            XMediatorLogger.debug(Category.stack) { "onLoaded" }
            // The creative id is read from the request's auction result and is null when there is
            // no result.
            loadListener?.onLoaded(bannerRequest.auctionResult?.creativeId)
        }

        override fun onAdLoadFailed(bannerView: BannerView, bmError: BMError) {
            XMediatorLogger.debug(Category.stack) { "onFailedToLoad: Banner ${bmError.code}-${bmError.message}" }
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(bmError.code, message = bmError.message)
            )
        }

        override fun onAdImpression(bannerView: BannerView) {
            XMediatorLogger.debug(Category.stack) { "onNetworkImpression" }
            showListener?.onNetworkImpression()
        }

        override fun onAdShowFailed(bannerView: BannerView, bmError: BMError) {
            XMediatorLogger.error(Category.stack) { "onFailedToShow: Banner ${bmError.code}-${bmError.message}" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(bmError.code, bmError.message))
        }

        override fun onAdClicked(bannerView: BannerView) {
            XMediatorLogger.debug(Category.stack) { "onClicked" }
            showListener?.onClicked()
        }

        override fun onAdExpired(bannerView: BannerView) {
            // Expiry is only logged; no listener is notified.
            XMediatorLogger.warning(Category.stack) { "onAdExpired: ${bannerRequest.auctionResult?.creativeFormat}-${bannerRequest.auctionResult?.id}" }
        }
    }

    override fun load() {
        // Every call to load makes a new BannerView, which replaces any earlier one in both
        // bannerView and view.
        val bannerView = BannerView(applicationContext)
        this.bannerView = bannerView
        this.view = this.bannerView
        bannerView.setListener(listener)
        bannerView.load(bannerRequest)
    }

    override fun destroy() {
        // Both the request and the view are destroyed. view is set to null, but bannerView keeps
        // its reference.
        bannerRequest.destroy()
        bannerView?.destroy()
        view = null
    }
}
