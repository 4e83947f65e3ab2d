/*
 * Formats one byte as two lowercase hex digits, so -1 gives ff.
 */
package com.ralvevan.messenger

internal object ApkHashByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
