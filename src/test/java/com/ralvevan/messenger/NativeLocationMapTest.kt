/*
 * Checks that a location preview fetches its map tile from the host named in the
 * `ralvevan.tiles.url` system property, then keeps the decoded tile in MapTileStore's memory
 * cache.
 */
package com.ralvevan.messenger

import android.graphics.Bitmap
import android.graphics.Canvas
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeLocationMapTest {
    @get:Rule val server = StubServerRule()

    /**
     * The property is global to the JVM, so it is cleared after the test to keep it from reaching
     * other tests.
     */
    @After fun clearTiles() { System.clearProperty("ralvevan.tiles.url") }

    @Test fun locationCardLoadsTileFromTileHost() {
        System.setProperty("ralvevan.tiles.url", server.stub.tilesUrl)
        // 64 px around the sender fall inside one zoom-15 tile.
        val preview = LocationTilePreview(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 64, 64); setSender(55.75, 37.62, 0.0) }
        preview.draw(Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)))
        // Sender at 55.75, 37.62 at zoom 15: x = (37.62 + 180) / 360 × 32768 ≈ 19808.5, and y ≈
        // 10244.1 by the Web Mercator tile formula. Both are floored to give the tile path.
        assertEquals("/tiles/15/19808/10244.png", server.stub.server.takeRequest(5, TimeUnit.SECONDS)?.path)
        server.until { MapTileStore.memory(15, 19808, 10244) != null }
        // The cached bitmap must be the decoded 256-pixel-wide tile.
        assertEquals(256, MapTileStore.memory(15, 19808, 10244)!!.width)
    }
}
