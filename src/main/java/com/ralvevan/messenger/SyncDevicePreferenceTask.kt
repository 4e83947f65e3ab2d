/*
 * Posts this device's push token to /devices with the platform, the notification preview setting,
 * the app version code and the installation id, and discards the response.
 */
package com.ralvevan.messenger

import org.json.JSONObject

internal class SyncDevicePreferenceTask(
    private val activity: SettingsActivity,
    private val token: String
) : () -> Unit {
    override fun invoke() {
        runCatching {
            Api.request("/devices", "POST", JSONObject().put("fcm_token", token).put("platform", "android").put("notifications_preview", AppSettings.notificationPreview(activity)).put("app_version", BuildConfig.VERSION_CODE).put("installation_id", InstallationIdentity.id(activity)))
        }
        // Failures are ignored silently.
    }
}
