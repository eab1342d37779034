/*
 * Builds a start-failure log message on demand from the error's code name and its exception
 * message, which prints as null when there is no exception.
 */
package com.drabenex.xmediator.mediation.chartboost

import com.chartboost.sdk.events.StartError

private class StartErrorMessage(private val startError: StartError) : () -> String {
    override fun invoke(): String = "onFailedToInit: with code ${startError.code.name} -> ${startError.exception?.message}"
}
