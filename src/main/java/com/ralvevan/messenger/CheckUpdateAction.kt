/*
 * Fetches the update manifest over HTTP. When the manifest's version_code is newer, it stores the
 * manifest. It then either offers an already downloaded APK that passes verifyApk or starts a
 * download. invoke blocks on the network, so it has to run off the UI thread, and toasts are
 * posted back through runOnUiThread. Messages for "no update" and for errors are shown only when
 * manual is true.
 */
package com.ralvevan.messenger

import android.app.Activity
import android.widget.Toast
import okhttp3.Request
import org.json.JSONObject

internal class CheckUpdateAction(
    private val activity: Activity,
    private val manual: Boolean
) : () -> Unit {
    override fun invoke() {
        val manager = UpdateManager
        runCatching {
            val request = Request.Builder().url(manager.manifestUrl).build()

            // use closes the response even when error throws; an empty body becomes "" and then
            // fails JSON parsing.
            val json = Api.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("Сервер обновлений недоступен")
                JSONObject(response.body?.string().orEmpty())
            }

            // Only a version_code above BuildConfig.VERSION_CODE counts as an update.
            if (json.getInt("version_code") > BuildConfig.VERSION_CODE) {
                manager.remember(activity, json)
                val file = manager.apkFile(activity, json)
                // An existing file that fails verification is downloaded again.
                if (file.isFile && manager.verifyApk(activity, file, json)) activity.runOnUiThread { manager.maybeOfferInstall(activity, manual) }
                else manager.download(activity, json, file)
            } else if (manual) activity.runOnUiThread {
                Toast.makeText(activity, "Установлена последняя версия", Toast.LENGTH_SHORT).show()
            }
        }.onFailure {
            if (manual) activity.runOnUiThread { Toast.makeText(activity, it.message, Toast.LENGTH_LONG).show() }
        }
    }
}
