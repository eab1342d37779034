/*
 * Builds, only when invoked, the rewarded video load success log line.
 */
package com.drabenex.xmediator.mediation.mintegral.adapters.bidder

import com.mbridge.msdk.out.MBridgeIds

private class RewardedVideoLoadSuccessMessage(
    private val adapter: RewardedBidderCustomAdapter,
    private val ids: MBridgeIds
) : () -> String {
    /**
     * The adapter's rewarded ad is read at call time, and missing values print as null.
     */
    override fun invoke(): String {
        return "onVideoLoadSuccess creativeId ${adapter.rewarded?.creativeIdWithUnitId} " + "requestId: ${adapter.rewarded?.requestId} for $ids"
    }
}
