/*
 * Public halves, key version and fingerprint returned by E2eeIdentity.publicBundle.
 */
package com.ralvevan.messenger

data class E2eePublicBundle(
    val encryptionPublicKey: String,
    val signingPublicKey: String,
    val keyVersion: Int,
    val fingerprint: String,
)
