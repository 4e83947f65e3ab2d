/*
 * Builds and opens signed, per-device encrypted message envelopes for a chat. encryptDirect
 * fetches the chat's device bundles, checks each device's keys against pinned values, encrypts the
 * plaintext separately for every installation, then signs the resulting recipients map with the
 * local signing key. decryptMessage reverses this: it pins and verifies the sender's signature
 * over the same signed data before decrypting the entry addressed to this installation.
 * decryptRows applies it to a list of rows, marking failures, then fills reply previews. aad and
 * signedData must produce identical bytes on sender and receiver, or decryption and verification
 * fail.
 */
package com.ralvevan.messenger

import android.content.Context
import java.io.IOException
import java.security.GeneralSecurityException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object E2eeCodec {
    /**
     * Binds each ciphertext to chat, sender and target installation, with NUL separators so
     * adjacent fields cannot run together; a ciphertext copied to another chat or installation
     * fails to decrypt.
     */
    private fun aad(chatId: String, senderId: String, installationId: String): ByteArray =
        "ralvevan-hpke-v1\u0000$chatId\u0000$senderId\u0000$installationId".toByteArray()

    /**
     * Recipients enter the signed bytes through JSONObject.toString(), so verification depends on
     * the received recipients object serializing to the same text the sender signed.
     */
    private fun signedData(
        chatId: String,
        senderId: String,
        senderInstallationId: String,
        recipients: JSONObject,
    ): ByteArray =
        "ralvevan-envelope-v1\u0000$chatId\u0000$senderId\u0000$senderInstallationId\u0000$recipients".toByteArray()

    @Throws(IOException::class, GeneralSecurityException::class, JSONException::class)
    fun encryptDirect(context: Context, chatId: String, plaintext: String): JSONObject {
        val bundles = JSONObject(Api.request("/chats/$chatId/e2ee/bundles"))
        // error throws IllegalStateException, which is not among the declared exceptions; callers
        // must catch it separately.
        if (!bundles.optBoolean("ready")) error(
            "Собеседник ещё не включил сквозное шифрование"
        )
        val senderId = Api.user()?.optString("id").orEmpty().ifBlank {
            error("Сеанс пользователя недоступен")
        }
        val recipients = JSONObject()
        val devices = bundles.optJSONArray("devices") ?: JSONArray()
        // At least two device entries are required; an absent array counts as zero and fails here.
        if (devices.length() <= 1) error("Нет ключей второго устройства")
        repeat(devices.length()) { index ->
            val device = devices.getJSONObject(index)
            val installationId = device.getString("installation_id")
            val encryptionKey = device.getString("encryption_public_key")
            val signingKey = device.getString("signing_public_key")
            // Pinned under a "recipient:" key with both public keys joined by NUL, so a change to
            // either key is caught.
            E2eePeerPins.requireTrusted(
                context,
                "recipient:$installationId",
                "$encryptionKey\u0000$signingKey",
            )
            recipients.put(
                installationId,
                E2eeIdentity.encryptFor(
                    encryptionKey,
                    plaintext.toByteArray(),
                    aad(chatId, senderId, installationId),
                ),
            )
        }
        val installationId = InstallationIdentity.id(context)
        val senderSigningKey = E2eeIdentity.publicBundle(context).signingPublicKey
        return JSONObject()
            .put("v", 1)
            .put("sender_id", senderId)
            .put("sender_installation_id", installationId)
            .put("sender_signing_key", senderSigningKey)
            .put("recipients", recipients)
            .put(
                "signature",
                E2eeIdentity.sign(
                    context,
                    signedData(chatId, senderId, installationId, recipients),
                ),
            )
    }

    @Throws(GeneralSecurityException::class, JSONException::class)
    fun decryptMessage(context: Context, chatId: String, message: JSONObject): String? {
        // Rows not at version 1 are plaintext; blank or missing text yields null instead of an
        // empty string.
        if (message.optInt("encryption_version", 0) != 1) {
            return message.optString("text").takeIf(String::isNotBlank)
        }
        val envelope = JSONObject(message.optString("ciphertext"))
        val targetInstallation = InstallationIdentity.id(context)
        val senderInstallation = envelope.getString("sender_installation_id")
        val senderSigningKey = envelope.getString("sender_signing_key")
        // Pin check and signature verification run before this device's entry is looked up, so a
        // tampered envelope is rejected even when an entry for this device exists.
        E2eePeerPins.requireTrusted(context, "sender:$senderInstallation", senderSigningKey)
        E2eeIdentity.verify(
            senderSigningKey,
            envelope.getString("signature"),
            signedData(
                chatId,
                envelope.getString("sender_id"),
                senderInstallation,
                envelope.getJSONObject("recipients"),
            ),
        )
        // A missing recipients object or absent entry becomes "", which then raises the
        // wrong-device error.
        val ciphertext = envelope.optJSONObject("recipients")
            ?.optString(targetInstallation)
            .orEmpty()
        if (ciphertext.isBlank()) error("Сообщение зашифровано для другого устройства")
        return String(
            E2eeIdentity.decrypt(
                context,
                ciphertext,
                aad(chatId, envelope.getString("sender_id"), targetInstallation),
            )
        )
    }

    @Throws(JSONException::class)
    fun decryptRows(context: Context, chatId: String, rows: List<JSONObject>): List<JSONObject> {
        val decrypted = rows.map { row ->
            if (row.optInt("encryption_version", 0) != 1) row else JSONObject(row.toString()).apply {
                runCatching { decryptMessage(context, chatId, row) }
                    .onSuccess {
                        put("text", it)
                        put("e2ee_decrypted", true)
                    }
                    .onFailure {
                        put("text", "🔒 Не удалось расшифровать сообщение")
                        put("e2ee_error", true)
                    }
            }
        }
        // Rows with duplicate ids collapse here, the last one winning.
        val byId = decrypted.associateBy { it.optString("id") }
        // Fill missing reply previews from the quoted row or from the reply's own ciphertext
        return decrypted.map { row ->
            val replyId = row.optString("reply_to_id")
            // Only rows that quote another message and still lack preview text are touched.
            if (replyId.isBlank() || row.optString("reply_text").isNotBlank()) row else {
                row.apply {
                    // Prefers the already decrypted text of the quoted row when it is in this
                    // batch.
                    byId[replyId]?.optString("text")
                        ?.takeIf(String::isNotBlank)
                        ?.let { put("reply_text", it) }
                    if (optString("reply_text").isNotBlank()) return@apply
                    val replyCiphertext = optString("reply_ciphertext")
                        .takeIf {
                            it.isNotBlank() &&
                                optInt("reply_encryption_version") == 1
                        }
                    if (replyCiphertext != null) {
                        runCatching {
                            // Wraps the reply ciphertext as a minimal version-1 message; if
                            // decryption fails, reply_text stays unset.
                            decryptMessage(
                                context,
                                chatId,
                                JSONObject()
                                    .put("ciphertext", replyCiphertext)
                                    .put("encryption_version", 1),
                            )
                        }
                            .getOrNull()
                            ?.let { put("reply_text", it) }
                    }
                }
            }
        }
    }
}
