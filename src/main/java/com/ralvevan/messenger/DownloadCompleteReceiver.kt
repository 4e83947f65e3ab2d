/*
 * Hands a finished DownloadManager download to UpdateManager.finishDownload. It shares the handled
 * flag and receiver reference with DownloadPollAction, which calls the same method.
 */
package com.ralvevan.messenger

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class DownloadCompleteReceiver(
    private val id: Long,
    private val handled: AtomicBoolean,
    private val prefs: SharedPreferences,
    private val activity: Activity,
    private val receiver: Ref.ObjectRef<BroadcastReceiver?>,
    private val file: File,
    private val json: JSONObject
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Broadcasts for other downloads, or with no id extra (read as -1), are ignored.
        if (intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == id) {
            UpdateManager.finishDownload(handled, prefs, activity, receiver, file, json)
        }
    }
}
