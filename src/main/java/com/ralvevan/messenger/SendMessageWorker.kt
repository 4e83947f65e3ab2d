/*
 * WorkManager job that posts a stored message payload to a chat, optionally only once the
 * recipient is online. A missing chat id or payload fails for good, while an offline recipient or
 * any exception returns retry, so WorkManager runs it again later.
 */
package com.ralvevan.messenger

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SendMessageWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val chatId = inputData.getString("chat_id") ?: return@withContext Result.failure()
        val payload = inputData.getString("payload") ?: return@withContext Result.failure()
        val recipient = inputData.getString("peer_id")
        val sendWhenOnline = inputData.getBoolean("when_online", false)
        try {
            // The online check is skipped when no peer id was given, even if when_online is set.
            if (sendWhenOnline && !recipient.isNullOrBlank()) {
                val online = JSONObject(Api.request("/users/$recipient")).optBoolean("online")
                if (!online) return@withContext Result.retry()
            }
            Api.request("/chats/$chatId/messages", "POST", JSONObject(payload))
            Result.success()
        } catch (e: Exception) { Result.retry() }
    }
}
