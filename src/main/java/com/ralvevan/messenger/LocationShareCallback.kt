/*
 * Starts live location sharing for a sent location message, but only when the chosen period is
 * nonzero.
 */
package com.ralvevan.messenger

import org.json.JSONObject

internal class LocationShareCallback(
    private val period: Int,
    private val activity: ChatActivity
) : (JSONObject) -> Unit {
    override fun invoke(message: JSONObject) {
        if (period != 0) activity.startLiveLocation(message, period)
    }
}
