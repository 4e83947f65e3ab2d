/*
 * Formats a person as their status emoji, two spaces and @username. A missing field becomes empty
 * text.
 */
package com.ralvevan.messenger

import org.json.JSONObject

object PersonEmojiNameFormatter : (JSONObject) -> String {
    override fun invoke(person: JSONObject) = person.optString("status_emoji") + "  @" + person.optString("username")
}
