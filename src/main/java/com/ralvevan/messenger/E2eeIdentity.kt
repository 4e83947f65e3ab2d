/*
 * Keeps one device identity made of an HPKE encryption keypair and an Ed25519 signing keypair in
 * private SharedPreferences, creating both on the first publicBundle call. Private keysets are
 * stored only after SecureCacheCipher.encrypt, while public keysets are stored as plain Tink JSON.
 * decrypt and sign read the stored private halves, so publicBundle must have run first. encryptFor
 * and verify need only a peer's public keyset string. Ciphertexts and signatures travel as
 * unwrapped Base64.
 */
package com.ralvevan.messenger

import android.content.Context
import android.util.Base64
import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.PublicKeySign
import com.google.crypto.tink.PublicKeyVerify
import com.google.crypto.tink.TinkJsonProtoKeysetFormat
import com.google.crypto.tink.hybrid.HpkeParameters
import com.google.crypto.tink.hybrid.HybridConfig
import com.google.crypto.tink.signature.SignatureConfig
import com.google.crypto.tink.signature.SignatureKeyTemplates
import java.security.GeneralSecurityException
import java.security.MessageDigest

object E2eeIdentity {
    private const val PREFS = "ralvevan_e2ee_identity"
    private const val PRIVATE_ENCRYPTION = "private_encryption_v1"
    private const val PRIVATE_SIGNING = "private_signing_v1"
    private const val PUBLIC_ENCRYPTION = "public_encryption_v1"
    private const val PUBLIC_SIGNING = "public_signing_v1"
    private const val KEY_VERSION = "key_version"

    /**
     * Synchronized so two concurrent first calls cannot both see missing keys and each generate
     * and write a different identity.
     */
    @Synchronized
    @Throws(GeneralSecurityException::class)
    fun publicBundle(context: Context): E2eePublicBundle {
        // Registration runs on every call so each entry point works whichever one is called first.
        HybridConfig.register()
        SignatureConfig.register()
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var encryption = preferences.getString(PUBLIC_ENCRYPTION, null)
        var signing = preferences.getString(PUBLIC_SIGNING, null)
        // Reads 0 when nothing is stored; generation below replaces it with 1.
        var version = preferences.getInt(KEY_VERSION, 0)
        // A missing public half of either kind replaces both pairs, but only when no private key
        // is stored.
        if (encryption == null || signing == null) {
            // Private keys without public halves mean a damaged identity; never overwrite it silently.
            check(!preferences.contains(PRIVATE_ENCRYPTION) && !preferences.contains(PRIVATE_SIGNING)) {
                "E2EE identity is incomplete; refusing silent key replacement"
            }
            // HPKE uses X25519 with HKDF-SHA256 and AES-256-GCM; NO_PREFIX leaves ciphertexts
            // without a Tink key-id prefix.
            val encryptionHandle = KeysetHandle.generateNew(
                HpkeParameters.builder()
                    .setVariant(HpkeParameters.Variant.NO_PREFIX)
                    .setKemId(HpkeParameters.KemId.DHKEM_X25519_HKDF_SHA256)
                    .setKdfId(HpkeParameters.KdfId.HKDF_SHA256)
                    .setAeadId(HpkeParameters.AeadId.AES_256_GCM)
                    .build()
            )
            // Raw output gives bare 64-byte Ed25519 signatures with no Tink prefix.
            val signingHandle = KeysetHandle.generateNew(SignatureKeyTemplates.ED25519WithRawOutput)
            encryption = TinkJsonProtoKeysetFormat.serializeKeysetWithoutSecret(encryptionHandle.publicKeysetHandle)
            signing = TinkJsonProtoKeysetFormat.serializeKeysetWithoutSecret(signingHandle.publicKeysetHandle)
            // These strings hold secret key material in plaintext and are only ever stored after
            // encryption.
            val encryptionPrivate = TinkJsonProtoKeysetFormat.serializeKeyset(encryptionHandle, InsecureSecretKeyAccess.get())
            val signingPrivate = TinkJsonProtoKeysetFormat.serializeKeyset(signingHandle, InsecureSecretKeyAccess.get())
            version = 1
            // All five values go through one editor, and commit is synchronous and reports
            // success, so a failed write throws instead of returning a bundle whose private keys
            // were never saved.
            check(
                preferences.edit()
                    .putString(PRIVATE_ENCRYPTION, SecureCacheCipher.encrypt(encryptionPrivate))
                    .putString(PRIVATE_SIGNING, SecureCacheCipher.encrypt(signingPrivate))
                    .putString(PUBLIC_ENCRYPTION, encryption)
                    .putString(PUBLIC_SIGNING, signing)
                    .putInt(KEY_VERSION, version)
                    .commit(),
            ) { "Unable to persist E2EE identity" }
        }
        // Fingerprint: hex of the first 16 bytes of SHA-256 over both public keysets.
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest("${requireNotNull(encryption)}\u0000${requireNotNull(signing)}".toByteArray(Charsets.UTF_8))
            .take(16)
            .joinToString("") { "%02x".format(it) }
        // The fingerprint is 32 lowercase hex characters, since each of the 16 bytes becomes two.
        return E2eePublicBundle(requireNotNull(encryption), requireNotNull(signing), version, fingerprint)
    }

    /**
     * The receiver must pass the same contextInfo to decrypt, or decryption throws
     * GeneralSecurityException.
     */
    @Throws(GeneralSecurityException::class)
    fun encryptFor(publicKeyset: String, plaintext: ByteArray, contextInfo: ByteArray): String {
        HybridConfig.register()
        val peer = TinkJsonProtoKeysetFormat.parseKeysetWithoutSecret(publicKeyset)
            .getPrimitive(HybridEncrypt::class.java)
        return Base64.encodeToString(peer.encrypt(plaintext, contextInfo), Base64.NO_WRAP)
    }

    /**
     * Throws IllegalStateException when the identity is absent or cannot be unlocked, and
     * GeneralSecurityException on altered ciphertext or a mismatched contextInfo.
     */
    @Throws(GeneralSecurityException::class)
    fun decrypt(context: Context, ciphertext: String, contextInfo: ByteArray): ByteArray {
        HybridConfig.register()
        val encrypted = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PRIVATE_ENCRYPTION, null)
        checkNotNull(encrypted) { "E2EE identity is missing" }
        val privateKeyset = checkNotNull(SecureCacheCipher.decrypt(encrypted)) {
            "E2EE identity cannot be unlocked"
        }
        val primitive = TinkJsonProtoKeysetFormat.parseKeyset(privateKeyset, InsecureSecretKeyAccess.get())
            .getPrimitive(HybridDecrypt::class.java)
        // A malformed Base64 string makes Base64.decode throw IllegalArgumentException before any
        // decryption.
        return primitive.decrypt(Base64.decode(ciphertext, Base64.NO_WRAP), contextInfo)
    }

    /**
     * Follows the same unlock path as decrypt, but with the signing keyset.
     */
    @Throws(GeneralSecurityException::class)
    fun sign(context: Context, data: ByteArray): String {
        SignatureConfig.register()
        val encrypted = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PRIVATE_SIGNING, null)
        checkNotNull(encrypted) { "E2EE signing identity is missing" }
        val privateKeyset = checkNotNull(SecureCacheCipher.decrypt(encrypted)) {
            "E2EE signing identity cannot be unlocked"
        }
        val primitive = TinkJsonProtoKeysetFormat.parseKeyset(privateKeyset, InsecureSecretKeyAccess.get())
            .getPrimitive(PublicKeySign::class.java)
        return Base64.encodeToString(primitive.sign(data), Base64.NO_WRAP)
    }

    /**
     * Returns nothing on success and throws GeneralSecurityException on a bad signature, so
     * callers treat a return without an exception as acceptance.
     */
    @Throws(GeneralSecurityException::class)
    fun verify(publicKeyset: String, signature: String, data: ByteArray) {
        SignatureConfig.register()
        TinkJsonProtoKeysetFormat.parseKeysetWithoutSecret(publicKeyset)
            .getPrimitive(PublicKeyVerify::class.java)
            .verify(Base64.decode(signature, Base64.NO_WRAP), data)
    }
}
