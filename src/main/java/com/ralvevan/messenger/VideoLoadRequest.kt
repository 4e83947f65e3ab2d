package com.ralvevan.messenger

/**
 * attempt is 0 on the first load and 1 on the retry; results bind only while view.tag still equals
 * key.
 */
internal class VideoLoadRequest(private val adapter: MessageAdapter, private val view: LoopingVideoView, private val id: String, private val key: String, private val muted: Boolean, private val loop: Boolean, private val onCompletion: () -> Unit, private val onProgress: (Float) -> Unit, private val attempt: Int) : () -> Unit {
    override fun invoke() {
        val ctx = view.context
        // A failed or null fetch ends the request with no retry.
        val file = runCatching { MediaCache.fetch(ctx, id) }.getOrNull() ?: return
        // The last callback retries once after invalidating the cached file
        view.post { if (view.tag == key) view.bind(file, muted, loop, onCompletion, onProgress) { if (attempt == 0 && view.tag == key) { MediaCache.invalidate(ctx, id); adapter.loadVideoRequest(view, id, key, muted, loop, onCompletion, onProgress, 1) } } }
    }
}
