/*
 * Runs a BidMachine banner auction for one bid slot and turns its outcome into a bid response or a
 * load error. getBids pushes consent and prepares a sized request builder, then hands a
 * continuation to loadAd through wrapCallback. Each listener callback resumes that continuation
 * with success or failure, and getBids returns what wrapCallback yields from it.
 */
package com.drabenex.xmediator.mediation.stack.adapter.bidder

import android.content.Context

import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.mediation.stack.utils.Stack
import com.drabenex.xmediator.mediation.stack.utils.stack

import io.bidmachine.banner.BannerRequest
import io.bidmachine.banner.BannerSize as BidMachineBannerSize
import io.bidmachine.models.AuctionResult
import io.bidmachine.utils.BMError

import kotlin.coroutines.coroutineContext

class StackBannerBidderAdapter(
    private val bannerSize: BannerSize,
    private val bidSlot: BidSlot,
    private val context: Context,
    private val consentConfiguration: ConsentConfiguration
) :
    BidderAdapter {

    override suspend fun getBids(): Either<AdapterLoadError, BidderAdapterResponse> {
        // Consent is pushed before each request is built, so every bid round uses the
        // configuration given at construction.
        Stack.updateConsent(consentConfiguration)
        val bannerRequestBuilder = BannerRequest.Builder().setSize(getBannerSize(bannerSize))
        return wrapCallback(coroutineContext) {
            loadAd(bannerRequestBuilder, it)
        }
    }

    private fun loadAd(
        bannerRequestBuilder: BannerRequest.Builder,
        safeContinuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>
    ) {
        // The listener is set before build and request, so the built request already carries it
        // when a callback arrives.
        bannerRequestBuilder.setListener(object : BannerRequest.AdRequestListener {
            override fun onRequestSuccess(bannerRequest: BannerRequest, auctionResult: AuctionResult) {
                // The auction price becomes the ecpm as a Float, so a price of 1.25 gives 1.25f.
                // The built request travels back in networkData under BAN_REQUEST_KEY.
                safeContinuation.resume(
                    success(
                        BidderAdapterResponse(
                            ecpm = auctionResult.price.toFloat(),
                            networkData = mapOf(BAN_REQUEST_KEY to bannerRequest),
                            bidType = bidSlot.bidType
                        )
                    )
                )
            }

            // A failed auction is logged and reported with BidMachine's code and message.
            override fun onRequestFailed(bannerRequest: BannerRequest, error: BMError) {
                XMediatorLogger.warning(Category.stack) { "onRequestFailed: Banner ${error.code}-${error.message}" }
                safeContinuation.resume(error(AdapterLoadError.RequestFailed(error.code, message = error.message)))
            }

            // An expiry carries no BMError, so it is reported with only the reason "expired". The
            // log names the slot's bid id and type instead.
            override fun onRequestExpired(bannerRequest: BannerRequest) {
                XMediatorLogger.warning(Category.stack) { "onRequestExpired: Banner ${bidSlot.bidID}-${bidSlot.bidType}" }
                safeContinuation.resume(error(AdapterLoadError.RequestFailed(reason = "expired")))
            }
        })
        val bannerRequest = bannerRequestBuilder.build()
        bannerRequest.request(context)
    }

    /**
     * Phone maps to 320x50, Tablet to 728x90 and Mrec to 300x250. Any other size falls back to
     * 320x50 rather than failing.
     */
    private fun getBannerSize(bannerSize: BannerSize) = when (bannerSize) {
        BannerSize.Phone -> BidMachineBannerSize.Size_320x50
        BannerSize.Tablet -> BidMachineBannerSize.Size_728x90
        BannerSize.Mrec -> BidMachineBannerSize.Size_300x250
        else -> BidMachineBannerSize.Size_320x50
    }

    companion object {
        /**
         * Readers of networkData must use this exact key to get the BannerRequest back.
         */
        const val BAN_REQUEST_KEY = "banner_request"
    }
}
