/*
 * Polls one DownloadManager download by id on a blocking thread. On success or failure it calls
 * the same finishDownload that DownloadCompleteReceiver uses, passing the shared handled flag and
 * receiver reference. It stops early once handled is set.
 */
package com.ralvevan.messenger

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.SharedPreferences
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class DownloadPollAction(
    private val manager: DownloadManager,
    private val id: Long,
    private val handled: AtomicBoolean,
    private val prefs: SharedPreferences,
    private val activity: Activity,
    private val receiver: Ref.ObjectRef<BroadcastReceiver?>,
    private val file: File,
    private val json: JSONObject
) : () -> Unit {
    override fun invoke() {
        // Checks the download status once a second, at most 600 times.
        repeat(600) {
            // 600 checks at 1 s each put a ceiling of about ten minutes on polling.
            Thread.sleep(1_000)
            when (UpdateManager.downloadStatus(manager, id)) {
                // Any other status, such as pending or running, keeps the loop going.
                DownloadManager.STATUS_SUCCESSFUL, DownloadManager.STATUS_FAILED -> {
                    UpdateManager.finishDownload(handled, prefs, activity, receiver, file, json)
                    return
                }
            }
            if (handled.get()) return
        }
    }
}
