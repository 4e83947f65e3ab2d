/*
 * Video note state callback that ignores the message and the expanded flag.
 */
package com.ralvevan.messenger

import org.json.JSONObject

internal object NoOpVideoNoteStateCallback : (JSONObject, Boolean) -> Unit {
    override fun invoke(message: JSONObject, expanded: Boolean) {}
}
