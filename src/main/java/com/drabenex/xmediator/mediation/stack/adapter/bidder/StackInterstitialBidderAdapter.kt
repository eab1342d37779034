/*
 * Runs a BidMachine interstitial auction for one bid slot and reports either a priced bid or a
 * load error. getBids refreshes consent and sets the ad content type from the slot's bid type,
 * then lets wrapCallback drive loadAd. loadAd attaches a listener whose callbacks resume the
 * shared continuation, and getBids returns what wrapCallback yields from it.
 */
package com.drabenex.xmediator.mediation.stack.adapter.bidder

import android.content.Context

import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.initialization.entities.BidType
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.mediation.stack.utils.Stack
import com.drabenex.xmediator.mediation.stack.utils.stack

import io.bidmachine.AdContentType
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.models.AuctionResult
import io.bidmachine.utils.BMError

import kotlin.coroutines.coroutineContext

class StackInterstitialBidderAdapter(
    private val bidSlot: BidSlot,
    private val context: Context,
    private val consentConfiguration: ConsentConfiguration
) :
    BidderAdapter {

    override suspend fun getBids(): Either<AdapterLoadError, BidderAdapterResponse> {
        // Consent is updated before the request is built, so each call to getBids applies the
        // configuration passed at construction.
        Stack.updateConsent(consentConfiguration)
        // The content type restricts what the auction may return, based on the slot's bid type.
        val interstitialRequestBuilder = InterstitialRequest.Builder()
            .setAdContentType(getAdContentType())

        return wrapCallback(coroutineContext) {
            loadAd(interstitialRequestBuilder, it)
        }
    }

    private fun loadAd(
        requestBuilder: InterstitialRequest.Builder,
        safeContinuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>
    ) {
        // Attaching the listener before build and request means the request object holds it from
        // the moment it is sent.
        requestBuilder.setListener(object : InterstitialRequest.AdRequestListener {
            override fun onRequestSuccess(interstitialRequest: InterstitialRequest, auctionResult: AuctionResult) {
                // The price is narrowed to a Float ecpm, so 0.8 becomes 0.8f. The request is
                // stored in networkData under ITT_REQUEST_KEY with the slot's bid type.
                safeContinuation.resume(
                    success(
                        BidderAdapterResponse(
                            ecpm = auctionResult.price.toFloat(),
                            networkData = mapOf(ITT_REQUEST_KEY to interstitialRequest),
                            bidType = bidSlot.bidType
                        )
                    )
                )
            }

            // A BidMachine failure is logged, and its code and message pass into the load error.
            override fun onRequestFailed(interstitialRequest: InterstitialRequest, error: BMError) {
                XMediatorLogger.warning(Category.stack) { "onRequestFailed: ${error.code}-${error.message}" }
                safeContinuation.resume(error(AdapterLoadError.RequestFailed(error.code, message = error.message)))
            }

            // Expiry has no error object, so only the reason "expired" is reported. The slot's bid
            // id and type are logged for tracing.
            override fun onRequestExpired(interstitialRequest: InterstitialRequest) {
                XMediatorLogger.warning(Category.stack) { "onRequestExpired: ${bidSlot.bidID}-${bidSlot.bidType}" }
                safeContinuation.resume(error(AdapterLoadError.RequestFailed(reason = "expired")))
            }
        })
        val bannerRequest = requestBuilder.build()
        bannerRequest.request(context)
    }

    /**
     * MRAID asks for static content, VAST for video, and a null bid type allows all content. With
     * no else branch, a new BidType constant needs its own branch here.
     */
    private fun getAdContentType() = when (bidSlot.bidType) {
        BidType.MRAID -> AdContentType.Static
        BidType.VAST -> AdContentType.Video
        null -> AdContentType.All
    }

    companion object {
        /**
         * Consumers of networkData look up the InterstitialRequest by this exact key.
         */
        const val ITT_REQUEST_KEY = "interstitial_request"
    }
}
