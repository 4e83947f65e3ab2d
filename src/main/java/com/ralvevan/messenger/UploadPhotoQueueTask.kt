/*
 * Uploads a batch of photos one at a time to the attachments endpoint, then posts a single image
 * message that carries all the returned attachment ids. The activity prepares each photo, and the
 * body streams it while writing progress into the shared visual array. The adapter's pending
 * preview is refreshed on the UI thread after each progress step and after each upload finishes.
 * The first failure stops all later uploads. If the message post fails, it is queued with
 * WorkManager for a retry, and any failure ends with a toast.
 */
package com.ralvevan.messenger

import android.net.Uri
import android.widget.Toast
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import okhttp3.MultipartBody
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

    internal class UploadPhotoQueueTask(
        private val uris: List<Uri>,
        private val clientId: String,
        private val caption: String,
        private val activity: ChatActivity,
        private val replyId: String?,
        private val quoteStart: Int?,
        private val quoteEnd: Int?,
        private val visual: JSONArray,
    ) : () -> Unit {
        override fun invoke() {
            val ids = JSONArray()
            var failure: Throwable? = null
            // After failure is set, each later index returns at once, so ids holds only uploads
            // that finished before the first error, and no message is posted.
            uris.forEachIndexed { index, uri ->
                if (failure != null) return@forEachIndexed
                runCatching {
                    val prepared = activity.preparePhoto(uri)
                    val mime = prepared.mime
                    val upload = prepared.file
                    // Reports upload progress of this photo to the pending message preview.
                    val progress: (Int) -> Unit = { percent ->
                        visual.optJSONObject(index)?.put("progress", percent)
                        activity.runOnUiThread { activity.adapter.updatePending(clientId, visual) }
                    }
                    val body = ProgressFileBody(upload, mime, progress)
                    val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("file", prepared.name, body)
                        .build()
                    val request = Request.Builder()
                        .url("${Api.BASE}/attachments")
                        .header("Authorization", "Bearer ${Api.accessToken()}")
                        .post(multipart)
                        .build()
                    val json = Api.client.newCall(request).execute().use { response ->
                        val text = response.body?.string().orEmpty()
                        // For an error status, the body's "detail" text becomes the failure
                        // message, with a fixed fallback text; a body that is not JSON makes
                        // JSONObject throw, and runCatching records that too.
                        if (!response.isSuccessful) throw IllegalStateException(JSONObject(text).optString("detail", "Ошибка загрузки"))
                        JSONObject(text)
                    }
                    ids.put(json.getString("id"))
                    // The entry at the same index as the uri gets the server id and is set to 100
                    // percent, so the preview shows this photo as complete.
                    visual.optJSONObject(index)?.put("id", json.getString("id"))?.put("progress", 100)
                    // The prepared file is deleted only after its upload succeeds.
                    upload.delete()
                    activity.runOnUiThread { activity.adapter.updatePending(clientId, visual) }
                }.onFailure { failure = it }
            }
            if (failure == null) {
                val payload = JSONObject().put("kind", "image").put("attachment_ids", ids).put("client_message_id", clientId)
                if (caption.isNotBlank()) payload.put("text", caption)
                activity.withMentions(payload, caption)
                if (!replyId.isNullOrBlank()) {
                    payload.put("reply_to_id", replyId)
                    // The quote range is sent only when there is a reply target and both bounds
                    // are non-null; one bound alone is dropped.
                    if (quoteStart != null && quoteEnd != null) payload.put("reply_quote_start", quoteStart).put("reply_quote_end", quoteEnd)
                }
                runCatching {
                    JSONObject(Api.request("/chats/${activity.chat.getString("id")}/messages", "POST", payload))
                }.onSuccess { activity.acceptRealtimeCreated(it) }.onFailure {
                    // Direct send failed: queue the message for a retry once the network is available.
                    val data = Data.Builder()
                        .putString("chat_id", activity.chat.getString("id"))
                        .putString("payload", payload.toString())
                        .build()
                    // The queued work runs only when the network is connected and backs off
                    // linearly from 15 seconds; the worker gets the chat id and the serialized
                    // payload.
                    WorkManager.getInstance(activity).enqueue(
                        OneTimeWorkRequest.Builder(SendMessageWorker::class.java)
                            .setInputData(data)
                            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                            .setBackoffCriteria(BackoffPolicy.LINEAR, 15L, TimeUnit.SECONDS)
                            .build(),
                    )
                    // Failure is recorded even though the message was queued, so the user still
                    // sees the toast.
                    failure = it
                }
            }
            // For example, if the second of three uploads fails, the third is skipped, nothing is
            // posted, and the toast shows the second error's message.
            failure?.let {
                activity.runOnUiThread {
                    Toast.makeText(activity, "Не удалось отправить альбом: ${it.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
