/*
 * Registers this installation with the server and switches end-to-end encryption on or off.
 * setEnabled waits for the Firebase messaging token, then on a new background thread posts the
 * device record, uploads the public key bundle only when enabling, sets the server preference and
 * finally stores the local setting. These steps run strictly in order; an exception at any step
 * skips the rest and reaches complete as a failure. complete is called from the worker thread, or
 * from the token task's failure listener when no token is obtained.
 */
package com.ralvevan.messenger

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.concurrent.thread
import org.json.JSONObject

object E2eeEnrollment {
    fun setEnabled(
        context: Context,
        enabled: Boolean,
        complete: (Result<E2eePublicBundle?>) -> Unit,
    ) {
        // The application context is captured so the background thread holds no reference to the
        // caller's context.
        val app = context.applicationContext
        FirebaseMessaging.getInstance().token
            .addOnFailureListener { complete(Result.failure(it)) }
            .addOnSuccessListener { token ->
                thread {
                    val result = runCatching {
                        val installationId = InstallationIdentity.id(app)
                        // The device record is sent first on every call, enabling or not, so the
                        // server knows this installation before keys or preference reference it.
                        Api.request(
                            "/devices",
                            "POST",
                            JSONObject()
                                .put("fcm_token", token)
                                .put("platform", "android")
                                .put(
                                    "notifications_preview",
                                    AppSettings.notificationPreview(app),
                                )
                                .put("app_version", BuildConfig.VERSION_CODE)
                                .put("installation_id", installationId),
                        )
                        // When disabling, no key request is sent and the result carries a null
                        // bundle.
                        val bundle = if (enabled) {
                            E2eeIdentity.publicBundle(app).also { bundle ->
                                Api.request(
                                    "/devices/e2ee",
                                    "PUT",
                                    JSONObject()
                                        .put("installation_id", installationId)
                                        .put(
                                            "encryption_public_key",
                                            bundle.encryptionPublicKey,
                                        )
                                        .put(
                                            "signing_public_key",
                                            bundle.signingPublicKey,
                                        )
                                        .put("key_version", bundle.keyVersion),
                                )
                            }
                        } else null
                        Api.request(
                            "/devices/e2ee/preference",
                            "PUT",
                            JSONObject()
                                .put("installation_id", installationId)
                                .put("enabled", enabled),
                        )
                        // The local setting is saved only after both server calls succeed; a false
                        // return becomes an IllegalStateException, reported through complete as a
                        // failure.
                        check(AppSettings.setE2eeEnabled(app, enabled)) {
                            "Не удалось сохранить настройку E2EE"
                        }
                        bundle
                    }
                    complete(result)
                }
            }
    }
}
