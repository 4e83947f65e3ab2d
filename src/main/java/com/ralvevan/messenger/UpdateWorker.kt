/*
 * WorkManager worker that runs UpdateManager.backgroundCheck on the IO dispatcher. It reports
 * success, or asks WorkManager to retry when any Exception is thrown.
 */
package com.ralvevan.messenger

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            try {
                UpdateManager.backgroundCheck(applicationContext)
                Result.success()
            } catch (e: Exception) {
                Result.retry()
            }
        }
    }
}
