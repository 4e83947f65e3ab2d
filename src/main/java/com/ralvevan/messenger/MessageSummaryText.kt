/*
 * Returns a message's text or, if there is none, a bracketed label chosen by its kind.
 */
package com.ralvevan.messenger

import org.json.JSONObject

internal val messageSummaryText = {
message: JSONObject ->
    val text = message.optString("text").takeIf { it.isNotBlank() && it != "null" }
        if (text != null) text else when (message.optString("kind")) {
            "image" -> "[Фото]"
            "video_note" -> "[Видеосообщение]"
            "audio" -> "[Голосовое сообщение]"
            "file" -> "[Файл: ${message.optString("attachment_name").ifBlank { "без названия" }}]"
            "location" -> "[Геопозиция]"
            else -> "[Сообщение]"
        }
}
