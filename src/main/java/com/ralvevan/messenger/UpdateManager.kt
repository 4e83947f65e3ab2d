package com.ralvevan.messenger

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import okhttp3.Request
import org.json.JSONObject

/**
 * App updates. The manifest at [manifestUrl] names the newest build: version_code, version_name,
 * apk_url, sha256 (of the APK file) and notes, a list of {version_code, version_name, text}.
 * An APK is installed only when its SHA-256 matches the manifest and it is signed by the same
 * certificate as the installed app.
 */
object UpdateManager {
    val dialogVisible = AtomicBoolean(false)

    /** A setting like Api.BASE: the JVM system property ralvevan.update.url, read at each use. */
    internal val manifestUrl: String
        get() = System.getProperty("ralvevan.update.url", "https://updates.example/apps/messenger/update.json")

    fun check(activity: Activity, manual: Boolean = false) { thread { CheckUpdateAction(activity, manual)() } }

    fun installDownloaded(activity: Activity) { thread { InstallDownloadedAction(activity)() } }

    fun onResume(activity: Activity) = maybeOfferInstall(activity, false)

    /** The worker's check: throws on failure so that WorkManager retries. */
    fun backgroundCheck(context: Context) {
        val json = Api.client.newCall(Request.Builder().url(manifestUrl).build()).execute().use { response ->
            if (!response.isSuccessful) error("Сервер обновлений недоступен")
            JSONObject(response.body?.string().orEmpty())
        }
        if (json.getInt("version_code") <= BuildConfig.VERSION_CODE) return
        remember(context, json)
        val file = apkFile(context, json)
        if (file.isFile && verifyApk(context, file, json)) return
        enqueue(context, json, file)
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
        context.getSystemService(NotificationManager::class.java).notify(
            "updates".hashCode(),
            Notification.Builder(context, "updates")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Загружается обновление ${json.optString("version_name")}")
                .setContentText("Откройте приложение, чтобы установить его")
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build()
        )
    }

    fun showWhatsNewIfNeeded(activity: Activity) {
        val prefs = prefs(activity)
        if (prefs.getInt("whats_new_shown", 0) >= BuildConfig.VERSION_CODE) return
        prefs.edit().putInt("whats_new_shown", BuildConfig.VERSION_CODE).apply()
        val notes = remembered(prefs)?.let { json -> notes(json) { it == BuildConfig.VERSION_CODE } }.orEmpty()
        if (notes.isNotEmpty()) {
            AlertDialog.Builder(activity).setView(releaseNotesView(activity, notes, true)).setPositiveButton("Понятно", null).show()
        }
    }

    fun remember(context: Context, json: JSONObject) {
        prefs(context).edit().putString("manifest", json.toString()).apply()
    }

    /** App-specific external storage: DownloadManager may write there, and xml/file_paths shares it. */
    fun apkFile(context: Context, json: JSONObject): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ralvevan-${json.getInt("version_code")}.apk")

    @Suppress("DEPRECATION")
    fun verifyApk(context: Context, file: File, json: JSONObject): Boolean = runCatching {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) digest.update(buffer, 0, input.read(buffer).takeIf { it >= 0 } ?: break)
        }
        val pm = context.packageManager
        digest.digest().joinToString("", transform = ApkHashByteHexFormatter).equals(json.getString("sha256"), ignoreCase = true) &&
            pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES).let { archive ->
                val signer = certificate(archive)
                archive?.packageName == context.packageName && signer != null &&
                    signer == certificate(pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES))
            }
    }.getOrDefault(false)

    fun maybeOfferInstall(activity: Activity, manual: Boolean) {
        val prefs = prefs(activity)
        val json = remembered(prefs) ?: return
        if (json.optInt("version_code") <= BuildConfig.VERSION_CODE) return
        val file = apkFile(activity, json)
        if (!file.isFile || (!manual && System.currentTimeMillis() < prefs.getLong("remind_after", 0))) return
        thread { MaybeOfferInstallAction(activity, file, json, prefs)() }
    }

    fun download(activity: Activity, json: JSONObject, file: File) {
        val id = enqueue(activity, json, file)
        val prefs = prefs(activity)
        val handled = AtomicBoolean(false)
        val receiver = Ref.ObjectRef<BroadcastReceiver?>()
        receiver.element = DownloadCompleteReceiver(id, handled, prefs, activity, receiver, file, json)
        ContextCompat.registerReceiver(
            activity, receiver.element, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED
        )
        val manager = activity.getSystemService(DownloadManager::class.java)
        thread(isDaemon = true) { DownloadPollAction(manager, id, handled, prefs, activity, receiver, file, json)() }
    }

    /** Runs once per download, whichever of the receiver and the poll comes first. */
    fun finishDownload(
        handled: AtomicBoolean,
        prefs: SharedPreferences,
        activity: Activity,
        receiver: Ref.ObjectRef<BroadcastReceiver?>,
        file: File,
        json: JSONObject
    ) {
        if (!handled.compareAndSet(false, true)) return
        receiver.element?.let { runCatching { activity.unregisterReceiver(it) } }
        receiver.element = null
        thread { MaybeOfferInstallAction(activity, file, json, prefs)() }
    }

    fun downloadStatus(manager: DownloadManager, id: Long): Int =
        manager.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) else null
        } ?: DownloadManager.STATUS_FAILED

    fun releaseNotesView(activity: Activity, notes: String, whatsNew: Boolean): View = ScrollView(activity).apply {
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 24), dp(activity, 20), dp(activity, 24), dp(activity, 8))
            addView(TextView(activity).apply {
                text = if (whatsNew) "Что нового" else "Доступно обновление"
                textSize = 20f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(Palette.text(activity))
            })
            addView(TextView(activity).apply {
                text = notes.ifBlank { "Новая версия готова к установке" }
                textSize = 15f
                setTextColor(Palette.secondary(activity))
                setPadding(0, dp(activity, 12), 0, 0)
            })
        })
    }

    /** The notes of every version above the installed one, in the manifest's order. */
    fun notesForUpgrade(json: JSONObject): String = notes(json) { it > BuildConfig.VERSION_CODE }

    fun install(activity: Activity, file: File) {
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            return
        }
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    private fun prefs(context: Context) = context.getSharedPreferences("ralvevan_updates", Context.MODE_PRIVATE)

    private fun remembered(prefs: SharedPreferences) =
        prefs.getString("manifest", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    private fun notes(json: JSONObject, take: (Int) -> Boolean): String {
        val list = json.optJSONArray("notes") ?: return ""
        return (0 until list.length()).map(list::getJSONObject).filter { take(it.optInt("version_code")) }
            .joinToString("\n\n") { "${it.optString("version_name")}\n${it.optString("text")}".trim() }
    }

    /** SHA-256 of the first signing certificate, or null when there is none. */
    @Suppress("DEPRECATION")
    private fun certificate(info: PackageInfo?): String? = info?.signatures?.firstOrNull()?.let {
        MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("", transform = SignatureByteHexFormatter)
    }

    /** A fresh download to [file]; a leftover file would make DownloadManager pick another name. */
    private fun enqueue(context: Context, json: JSONObject, file: File): Long {
        file.delete()
        return context.getSystemService(DownloadManager::class.java).enqueue(
            DownloadManager.Request(Uri.parse(json.getString("apk_url")))
                .setTitle("Ralvevan Messenger ${json.optString("version_name")}")
                .setMimeType("application/vnd.android.package-archive")
                .setDestinationUri(Uri.fromFile(file))
        )
    }
}
