/*
 * String callback that accepts the text and does nothing.
 */
package com.ralvevan.messenger

internal object NoOpStringCallback : (String) -> Unit {
    override fun invoke(text: String) {}
}
