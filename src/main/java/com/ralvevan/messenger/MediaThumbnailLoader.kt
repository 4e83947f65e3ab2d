/*
 * Loads image thumbnails into ImageViews, either from message attachments or from content URIs,
 * through one shared in-memory cache and a small background thread pool. Each request tags the
 * view with its cache key, shows a cached bitmap at once, or clears the view and decodes off the
 * main thread. The result is cached and posted back to the view. It is only applied if the view's
 * tag still matches, so a recycled view doesn't get an older image.
 */
package com.ralvevan.messenger

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size
import android.widget.ImageView
import java.io.File
import java.util.concurrent.Executors
import android.content.ContentUris

object MediaThumbnailLoader {
    // Cache size is measured in kilobytes.
    private val memory = object : LruCache<String, Bitmap>(24 * 1024) {
        // A 420x420 RGB_565 bitmap is 352800 bytes, which counts as 344 here.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }
    /**
     * At most three decodes run at once, and further requests queue.
     */
    private val executor = Executors.newFixedThreadPool(3)

    fun load(
        view: ImageView,
        attachmentId: String,
        targetPx: Int = 420,
        onReady: (Bitmap) -> Unit = {}
    ) {
        if (attachmentId.isBlank()) return
        val key = "$attachmentId:$targetPx"
        // Later requests for the same view overwrite this tag, which the posted callback checks.
        view.tag = key
        memory[key]?.let {
            view.setImageBitmap(it)
            onReady(it)
            return
        }
        view.setImageDrawable(null)
        executor.execute {
            // Retry with increasing delays in case the attachment is not yet available.
            val delays = longArrayOf(0L, 180L, 650L)
            var bitmap: Bitmap? = null
            for (delay in delays) {
                if (delay > 0L) Thread.sleep(delay)
                bitmap = runCatching {
                    decodeSampled(MediaCache.fetch(view.context.applicationContext, attachmentId), targetPx)
                }.getOrNull()
                if (bitmap != null) break
            }
            val result = bitmap ?: return@execute
            memory.put(key, result)
            view.post {
                if (view.tag == key) {
                    view.setImageBitmap(result)
                    onReady(result)
                }
            }
        }
    }

    fun loadLocal(
        view: ImageView,
        uri: Uri,
        targetPx: Int = 420,
        onReady: (Bitmap) -> Unit = {}
    ) {
        // The prefix keeps URI keys apart from attachment keys that share a size.
        val key = "local:$uri:$targetPx"
        view.tag = key
        memory[key]?.let {
            view.setImageBitmap(it)
            onReady(it)
            return
        }
        view.setImageDrawable(null)
        executor.execute {
            val bitmap = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    view.context.contentResolver.loadThumbnail(uri, Size(targetPx, targetPx), null)
                } else {
                    // A URI without a numeric last segment makes parseId fail, and runCatching
                    // turns that into no result.
                    @Suppress("DEPRECATION")
                    MediaStore.Images.Thumbnails.getThumbnail(
                        view.context.contentResolver,
                        ContentUris.parseId(uri),
                        MediaStore.Images.Thumbnails.MINI_KIND,
                        null
                    )
                }
            }.getOrNull() ?: return@execute
            memory.put(key, bitmap)
            view.post {
                if (view.tag == key) {
                    view.setImageBitmap(bitmap)
                    onReady(bitmap)
                }
            }
        }
    }

    private fun decodeSampled(file: File, targetPx: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sample = 1
        val largestSide = maxOf(bounds.outWidth, bounds.outHeight)
        // For a 4000px side and a target of 420, the sample goes to 8, because 500 is the first
        // value not above 840.
        while (largestSide / sample > targetPx * 2) sample *= 2
        return BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply {
                inSampleSize = sample
                // This uses 2 bytes per pixel and drops alpha.
                inPreferredConfig = Bitmap.Config.RGB_565
            }
        )
    }
}
