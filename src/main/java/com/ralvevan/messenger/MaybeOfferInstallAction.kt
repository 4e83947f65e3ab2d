/*
 * Verifies the APK on the calling thread, then posts a release-notes dialog offering install now
 * or later. Choosing later stores a remind_after time in prefs.
 */
package com.ralvevan.messenger

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import java.io.File
import org.json.JSONObject

internal class MaybeOfferInstallAction(
    private val activity: Activity,
    private val file: File,
    private val json: JSONObject,
    private val prefs: SharedPreferences
) : () -> Unit {
    override fun invoke() {
        val ok = UpdateManager.verifyApk(activity, file, json)
        activity.runOnUiThread {
            // compareAndSet lets only one dialog show at a time; the dismiss listener clears
            // dialogVisible again.
            if (!ok || activity.isFinishing || !UpdateManager.dialogVisible.compareAndSet(false, true)) return@runOnUiThread
            // Later sets remind_after to now plus 4 h, that is 14,400,000 ms.
            AlertDialog.Builder(activity)
                .setView(
                    UpdateManager.releaseNotesView(
                        activity,
                        UpdateManager.notesForUpgrade(json),
                        false
                    )
                )
                .setNegativeButton("Напомнить позже") { _, _ ->
                    prefs.edit().putLong("remind_after", System.currentTimeMillis() + 4 * 60 * 60 * 1000).apply()
                }
                .setPositiveButton("Установить сейчас") { _, _ -> UpdateManager.install(activity, file) }
                .setOnDismissListener { UpdateManager.dialogVisible.set(false) }
                .show()
        }
    }
}
