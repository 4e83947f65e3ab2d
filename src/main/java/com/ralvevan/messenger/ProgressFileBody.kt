/*
 * Streams a file as an HTTP request body in 64 KiB chunks and reports upload progress as a whole
 * percentage. The callback runs on the thread that calls writeTo, and only when the percentage
 * changes. For example, a 1,000,000-byte file reports 6 after the first 65,536 bytes, while an
 * empty file reports nothing.
 */
package com.ralvevan.messenger

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

/** RequestBody, который читает файл с диска кусками и сообщает прогресс. */
internal class ProgressFileBody(
    private val file: File,
    private val mime: String,
    private val progress: (Int) -> Unit
) : RequestBody() {
    override fun contentType() = mime.toMediaType()
    override fun contentLength() = file.length()
    override fun writeTo(sink: BufferedSink) {
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            var sent = 0L
            var lastReported = -1
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                sink.write(buf, 0, n)
                sent += n
                val p = (sent * 100 / file.length().coerceAtLeast(1)).toInt()
                if (p != lastReported) {
                    lastReported = p
                    progress(p)
                }
            }
        }
    }
}
