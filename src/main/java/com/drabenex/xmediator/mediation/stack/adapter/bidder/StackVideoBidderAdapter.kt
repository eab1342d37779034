/*
 * Runs a rewarded-video bid request for one bid slot and turns its outcome into a bid result.
 * getBids first pushes the current consent settings to Stack and builds a RewardedRequest for the
 * slot's bidID. It then suspends inside wrapCallback while loadAd attaches a listener and starts
 * the request. Whichever listener callback fires resumes the suspended call, either with a priced
 * response that carries the request itself or with a load error.
 */
package com.drabenex.xmediator.mediation.stack.adapter.bidder

import android.content.Context
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.stack.utils.Stack
import com.drabenex.xmediator.mediation.stack.utils.stack
import io.bidmachine.models.AuctionResult
import io.bidmachine.rewarded.RewardedRequest
import io.bidmachine.utils.BMError
import kotlin.coroutines.coroutineContext

class StackVideoBidderAdapter(
    private val bidSlot: BidSlot,
    private val context: Context,
    private val consentConfiguration: ConsentConfiguration
) : BidderAdapter {

    companion object {
        /**
         * Key under which onRequestSuccess stores the loaded RewardedRequest in the response map;
         * any reader of that map must use this same string.
         */
        const val REW_REQUEST_KEY = "rewarded_request"
    }

    override suspend fun getBids(): Either<AdapterLoadError, BidderAdapterResponse> {
        // Consent is applied before the request is built, so the request goes out under the
        // current settings.
        Stack.updateConsent(consentConfiguration)
        val requestBuilder = RewardedRequest.Builder().setPlacementId(bidSlot.bidID)

        return wrapCallback(coroutineContext) { safeContinuation ->
            loadAd(
                requestBuilder,
                safeContinuation
            )
        }
    }

    private fun loadAd(
        requestBuilder: RewardedRequest.Builder,
        safeContinuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>
    ) {
        // The listener is set on the builder, so the built request already carries it when
        // request(context) starts the auction. Each callback resumes the continuation with either
        // success or error.
        requestBuilder.setListener(object : RewardedRequest.AdRequestListener {
            override fun onRequestSuccess(rewardedRequest: RewardedRequest, auctionResult: AuctionResult) {
                // The auction price is narrowed from Double to Float, so 1.25 becomes 1.25f. The
                // request object is stored in the map under REW_REQUEST_KEY, and bidType is copied
                // from the slot.
                val adapterResponse = BidderAdapterResponse(
                    auctionResult.price.toFloat(),
                    mapOf(REW_REQUEST_KEY to rewardedRequest),
                    bidType = bidSlot.bidType
                )
                safeContinuation.resume(success(adapterResponse))
            }

            // Both failure and expiry end the call with RequestFailed. Failure keeps the SDK's
            // error code and message, while expiry carries only the text "expired".
            override fun onRequestFailed(interstitialRequest: RewardedRequest, bmError: BMError) {
                XMediatorLogger.warning(Category.stack) { "onRequestFailed: ${bmError.code}-${bmError.message}" }

                safeContinuation.resume(
                    error(
                        AdapterLoadError.RequestFailed(bmError.code, message = bmError.message)
                    )
                )
            }

            override fun onRequestExpired(interstitialRequest: RewardedRequest) {
                XMediatorLogger.warning(Category.stack) { "onRequestExpired: ${bidSlot.bidID}-${bidSlot.bidType}" }
                safeContinuation.resume(
                    error(
                        AdapterLoadError.RequestFailed(errorMessage = "expired")
                    )
                )
            }
        })

        requestBuilder.build().request(context)
    }
}
