package com.ralvevan.messenger

import android.content.Context

/**
 * The static map of a location card: the tile map at street zoom, centred on the sender at each
 * update. The card's tap layer above it takes every touch.
 */
class LocationTilePreview(context: Context) : NativeLocationMap(context, drawStaticSender = true) {
    init {
        zoom = 15
    }

    // The card passes 0 when the message carries no heading, so 0 draws no arrow.
    fun setSender(lat: Double, lon: Double, bearing: Double) = placeSender(lat, lon, if (bearing == 0.0) Double.NaN else bearing, focus = true)

    fun setOwn(lat: Double, lon: Double) = updateOwn(lat, lon)

    /** Late tile loads no longer redraw, and tiles are asked for again on the next draw. */
    fun cancelPending() = cancelTiles()
}
