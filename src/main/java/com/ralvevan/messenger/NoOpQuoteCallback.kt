/*
 * Quote callback that ignores the message, selected text and range.
 */
package com.ralvevan.messenger

import org.json.JSONObject

internal object NoOpQuoteCallback : (JSONObject, String, Int, Int) -> Unit {
    override fun invoke(message: JSONObject, text: String, start: Int, end: Int) {}
}
