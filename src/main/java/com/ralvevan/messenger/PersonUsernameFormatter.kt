/*
 * Formats a person as @ followed by their username, or as just @ when that field is absent.
 */
package com.ralvevan.messenger

import org.json.JSONObject

object PersonUsernameFormatter : (JSONObject) -> String {
    override fun invoke(person: JSONObject) = "@" + person.optString("username")
}
