/*
 * Loads map tiles by zoom, x and y through three tiers: decoded bitmaps in memory, one file per
 * tile in the app cache directory, and an HTTP download through Api.client. The first request for
 * a missing tile records its callback in waiting and starts one load on a four-thread pool, and
 * later requests for that tile only add their callbacks. When the load ends, every waiting
 * callback runs on the main thread, and the caller then reads the bitmap through memory. Disk use
 * is kept under a byte cap by deleting the least recently touched files.
 */
package com.ralvevan.messenger

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.io.File
import java.util.concurrent.Executors
import okhttp3.Request

/** Small on-disk/OpenStreetMap tile cache. */
object MapTileStore {
    private const val MAX_DISK_BYTES = 128L * 1024 * 1024
    // The tile host is a setting (JVM system property, read at each load); tiles are <base>/z/x/y.png.
    private fun tilesUrl() = System.getProperty("ralvevan.tiles.url", "https://tile.openstreetmap.org")
    /**
     * The cache counts entries rather than bytes because sizeOf returns 1, so it holds at most 256
     * bitmaps, and trimMemory cuts it to 48.
     */
    private val memory = object : LruCache<String, Bitmap>(256) {
        override fun sizeOf(key: String, value: Bitmap) = 1
    }
    private val executor = Executors.newFixedThreadPool(4)
    private val main = Handler(Looper.getMainLooper())
    private val waiting = LinkedHashMap<String, MutableList<() -> Unit>>()

    private fun key(z: Int, x: Int, y: Int) = "$z-$x-$y"
    private fun directory(context: Context) = File(context.cacheDir, "map-tiles").apply { mkdirs() }
    private fun file(context: Context, z: Int, x: Int, y: Int) = File(directory(context), "${key(z, x, y)}.png")

    fun memory(zoom: Int, x: Int, y: Int): Bitmap? = memory.get(key(zoom, x, y))

    fun request(context: Context, zoom: Int, x: Int, y: Int, ready: () -> Unit) {
        val id = key(zoom, x, y)
        if (memory.get(id) != null) {
            ready()
            return
        }
        synchronized(waiting) {
            waiting[id]?.let { it.add(ready); return }
            waiting[id] = mutableListOf(ready)
        }
        val app = context.applicationContext
        executor.execute {
            val target = file(app, zoom, x, y)
            // A cached file that fails to decode is deleted so the download replaces it, and a
            // good read refreshes its timestamp so trimDisk treats it as recently used.
            val decoded = if (target.isFile) BitmapFactory.decodeFile(target.absolutePath)?.also { target.setLastModified(System.currentTimeMillis()) } ?: run { target.delete(); null } else null
            val bitmap = decoded ?: runCatching {
                val request = Request.Builder()
                    .url("${tilesUrl()}/$zoom/$x/$y.png")
                    .header("User-Agent", "ExampleMessenger/0.10.0-beta23 (+https://app.messenger.example)")
                    .build()
                Api.client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    val bytes = response.body?.bytes() ?: return@use null
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.also {
                        // Write to a temporary file first so a partially written tile is never picked up.
                        val temporary = File(target.parentFile, "${target.name}.part")
                        temporary.writeBytes(bytes)
                        if (!temporary.renameTo(target)) {
                            target.writeBytes(bytes)
                            temporary.delete()
                        }
                        target.setLastModified(System.currentTimeMillis())
                    }
                }
            }.getOrNull()
            if (bitmap != null) memory.put(id, bitmap)
            // Callbacks are taken out under the lock, so a later request starts a new load or
            // finds the bitmap in memory; they also fire when loading failed, when memory still
            // returns null.
            val callbacks = synchronized(waiting) { waiting.remove(id).orEmpty() }
            main.post { callbacks.forEach { it.invoke() } }
            if (bitmap != null) trimDisk(app)
        }
    }

    fun trimMemory() = memory.trimToSize(48)

    private fun trimDisk(context: Context) {
        // Temporary files are skipped because another worker may still be writing them.
        val files = directory(context).listFiles()?.filter { it.isFile && !it.name.endsWith(".part") }.orEmpty()
        var total = files.sumOf { it.length() }
        if (total <= MAX_DISK_BYTES) return
        // Oldest files go first: with 130 MiB stored and a 128 MiB cap, files are deleted until
        // the total falls to 128 MiB or below.
        files.sortedBy { it.lastModified() }.forEach {
            if (total > MAX_DISK_BYTES) {
                total -= it.length()
                it.delete()
            }
        }
    }
}
