/*
 * Installs a previously downloaded update on request. It reads the stored manifest from the
 * ralvevan_updates preferences, then checks the version, the file and verifyApk. Each check yields
 * a message to toast. A null result means the installer was launched on the UI thread. Thrown
 * exceptions are also shown as a toast.
 */
package com.ralvevan.messenger

import android.app.Activity
import android.content.Context
import android.widget.Toast
import org.json.JSONObject

internal class InstallDownloadedAction(
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        val manager = UpdateManager
        runCatching {
            val preferences = activity.getSharedPreferences("ralvevan_updates", Context.MODE_PRIVATE)
            val raw = preferences.getString("manifest", null)
            if (raw == null) "Скачанного обновления пока нет"
            else {
                val json = JSONObject(raw)
                // optInt gives 0 for a missing version_code, so such a manifest counts as not
                // newer.
                if (json.optInt("version_code") <= BuildConfig.VERSION_CODE) "Уже установлена последняя версия"
                else {
                    val file = manager.apkFile(activity, json)
                    if (!file.isFile) "Скачанного обновления пока нет"
                    else if (!manager.verifyApk(activity, file, json)) "Файл обновления повреждён или имеет неверную подпись"
                    else null.also { activity.runOnUiThread { manager.install(activity, file) } }
                }
            }
        }.onSuccess { message ->
            message?.let { activity.runOnUiThread { Toast.makeText(activity, it, Toast.LENGTH_LONG).show() } }
        }.onFailure { error ->
            activity.runOnUiThread {
                // Exceptions without a message fall back to a generic text.
                Toast.makeText(activity, error.message ?: "Не удалось открыть установку", Toast.LENGTH_LONG).show()
            }
        }
    }
}
