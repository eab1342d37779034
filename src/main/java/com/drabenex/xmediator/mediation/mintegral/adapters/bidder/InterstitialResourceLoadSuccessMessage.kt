/*
 * Builds, only when invoked, the interstitial resource-load success log line.
 */
package com.drabenex.xmediator.mediation.mintegral.adapters.bidder

import com.mbridge.msdk.out.MBridgeIds

private class InterstitialResourceLoadSuccessMessage(
    private val adapter: InterstitialBidderCustomAdapter,
    private val ids: MBridgeIds
) : () -> String {
    /**
     * The adapter's interstitial is read at call time, and missing values print as null.
     */
    override fun invoke(): String =
        "onResourceLoadSuccess creativeId ${adapter.interstitial?.creativeIdWithUnitId} requestId: ${adapter.interstitial?.requestId} for $ids"
}
