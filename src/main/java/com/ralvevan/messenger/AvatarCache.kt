/*
 * Loads avatar bitmaps by URL through three tiers: an in-memory LRU, files in the app cache
 * directory, then an authorized HTTP fetch. Each disk file is named by the SHA-256 of its URL. A
 * .meta file beside it stores the write time, and a .part file is used only while writing. Reading
 * a file from disk refreshes its modification time, so trimming removes the avatars read least
 * recently.
 */
package com.ralvevan.messenger

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.security.MessageDigest
import okhttp3.Request

object AvatarCache {
    /**
     * Disk budget in bytes (96 MiB), checked against image files only.
     */
    private const val MAX = 96L * 1024 * 1024
    /**
     * sizeOf counts kilobytes, so this capacity is 24 MiB of decoded bitmaps.
     */
    private val memory = object : LruCache<String, Bitmap>(24 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }

    private fun dir(c: Context) = File(c.cacheDir, "messenger-avatars").apply { mkdirs() }
    /**
     * 64 hex characters make any URL a fixed-length, file-name-safe key.
     */
    private fun key(url: String): String = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun file(c: Context, url: String) = File(dir(c), key(url))
    private fun meta(c: Context, url: String) = File(dir(c), "${key(url)}.meta")
    fun memory(url: String) = memory.get(url)
    fun cached(c: Context, url: String): Bitmap? = memory.get(url) ?: file(c, url).takeIf(File::isFile)?.let { f -> BitmapFactory.decodeFile(f.absolutePath)?.also { f.setLastModified(System.currentTimeMillis()); memory.put(url, it) } }

    /**
     * Performs a blocking network call on a miss, so it must not run on the main thread.
     */
    fun bitmap(c: Context, url: String): Bitmap? = memory.get(url)?.also { return it }.let {
        val target = file(c, url); cached(c, url)?.let { return it }; runCatching {
            val request = Request.Builder().url(url).header("Authorization", "Bearer ${Api.accessToken() ?: ""}").build()
            Api.client.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "avatar" }
                val bytes = response.body?.bytes() ?: error("empty avatar")
                val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("invalid avatar")
                // Write to a temporary file first so a partial download never replaces the cached avatar.
                val temp = File(dir(c), "${key(url)}.part")
                // When the rename fails, the bytes are written straight to the target and the temp
                // file is removed.
                temp.writeBytes(bytes); if (!temp.renameTo(target)) { target.writeBytes(bytes); temp.delete() }
                // trim then deletes files with the oldest modification times, and their .meta
                // files, until the total fits MAX. Example: 100 MiB with a 5 MiB oldest file
                // deletes only that one.
                target.setLastModified(System.currentTimeMillis()); meta(c, url).writeText(System.currentTimeMillis().toString()); trim(c); memory.put(url, decoded); decoded
            }
        }.getOrElse { BitmapFactory.decodeFile(target.absolutePath) }
    }

    fun invalidate(c: Context, url: String?) { if (!url.isNullOrBlank()) { memory.remove(url); file(c, url).delete(); meta(c, url).delete() } }
    /**
     * Counts the .meta and .part files too, unlike the trim budget.
     */
    fun size(c: Context) = dir(c).listFiles()?.sumOf { it.length() } ?: 0L
    fun clear(c: Context) { memory.evictAll(); dir(c).listFiles()?.forEach(File::delete) }
    // Deletes the least recently used avatars until the cache fits within MAX.
    private fun trim(c: Context) { val files = dir(c).listFiles()?.filter { it.isFile && !it.name.endsWith(".meta") && !it.name.endsWith(".part") } ?: return; var total = files.sumOf { it.length() }; files.sortedBy { it.lastModified() }.forEach { if (total > MAX) { total -= it.length(); it.delete(); File(dir(c), "${it.name}.meta").delete() } } }
}
