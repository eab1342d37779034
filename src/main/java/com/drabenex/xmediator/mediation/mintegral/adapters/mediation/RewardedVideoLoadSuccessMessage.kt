/*
 * Builds, only when invoked, the rewarded video load success log line for the mediation adapter.
 */
package com.drabenex.xmediator.mediation.mintegral.adapters.mediation

import com.mbridge.msdk.out.MBridgeIds

private class RewardedVideoLoadSuccessMessage(
    private val adapter: RewardedMediationCustomAdapter,
    private val ids: MBridgeIds
) : () -> String {
    /**
     * The adapter's rewarded ad is read at call time, and missing values print as null.
     */
    override fun invoke(): String {
        return "onVideoLoadSuccess creativeId ${adapter.rewarded?.creativeIdWithUnitId} " + "requestId: ${adapter.rewarded?.requestId} for $ids"
    }
}
