/*
 * Copies each cached attachment into the device's shared Pictures collection as a JPEG and counts
 * the successes. It then reports that count in a toast on the UI thread.
 */
package com.ralvevan.messenger

import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast


internal class SaveAttachmentsAction(
    private val ids: List<String>,
    private val activity: ChatActivity
) : () -> Unit {
    override fun invoke() {
        var saved = 0
        // Each id is wrapped in its own runCatching. A failed fetch, insert or copy skips that
        // photo without stopping the rest or raising saved.
        ids.forEachIndexed { index, id ->
            runCatching {
                val file = MediaCache.fetch(activity, id)
                val values = ContentValues().apply {
                    // The timestamp plus index keeps names distinct within one run, for example
                    // index 0 and 1 written in the same millisecond.
                    put(MediaStore.MediaColumns.DISPLAY_NAME, "Ralvevan-${System.currentTimeMillis()}-$index.jpg")
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/Ralvevan Messenger")
                    }
                }
                val target = activity.contentResolver
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: error("gallery")
                activity.contentResolver.openOutputStream(target)!!.use { out ->
                    file.inputStream().use { input -> input.copyTo(out) }
                }
                saved++
            }
        }
        activity.runOnUiThread {
            Toast.makeText(activity, "Сохранено фото: $saved", Toast.LENGTH_SHORT).show()
        }
    }
}
