package com.ralvevan.messenger

/**
 * attempt is 0 on the first load and 1 on the retry; results bind only while view.tag still equals
 * requestKey.
 */
internal class VideoLoadRequest(private val adapter: MessageAdapter, private val view: LoopingVideoView, private val attachmentId: String, private val requestKey: String, private val muted: Boolean, private val loop: Boolean, private val onCompletion: () -> Unit, private val onProgress: (Float) -> Unit, private val attempt: Int) : () -> Unit {
    override fun invoke() {
        val ctx = view.context
        // A failed or null fetch ends the request with no retry.
        val file = runCatching { MediaCache.fetch(ctx, attachmentId) }.getOrNull() ?: return
        // The last callback retries once after invalidating the cached file
        view.post { if (view.tag == requestKey) view.bind(file, muted, loop, onCompletion, onProgress) { if (attempt == 0 && view.tag == requestKey) { MediaCache.invalidate(ctx, attachmentId); adapter.loadVideoRequest(view, attachmentId, requestKey, muted, loop, onCompletion, onProgress, 1) } } }
    }
}
