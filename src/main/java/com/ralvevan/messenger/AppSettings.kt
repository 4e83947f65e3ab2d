/*
 * Reads and writes appearance, encryption and notification settings in one private
 * SharedPreferences file, returning defaults for keys never written.
 */
package com.ralvevan.messenger

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate

object AppSettings {
    private const val NAME = "appearance"
    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    fun theme(c: Context): String = prefs(c).getString("theme", "system") ?: "system"
    fun applyTheme(c: Context) {
        val t = theme(c)
        // Only light and dark force a mode; system or any other stored value follows the device
        // setting.
        AppCompatDelegate.setDefaultNightMode(if (t == "light") AppCompatDelegate.MODE_NIGHT_NO else if (t == "dark") AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }
    fun wallpaper(c: Context): String? = prefs(c).getString("wallpaper", null)
    fun wallpaperStyle(c: Context): String = prefs(c).getString("wallpaper_style", "signature") ?: "signature"
    /**
     * An unset brightness reads as 100 and an unset blur as 0.
     */
    fun brightness(c: Context): Int = prefs(c).getInt("brightness", 100)
    fun blur(c: Context): Int = prefs(c).getInt("blur", 0)

    fun e2eeEnabled(c: Context): Boolean = prefs(c).getBoolean("e2ee_enabled", false)
    /**
     * commit writes synchronously and returns whether it succeeded, unlike the apply-based setters
     * here.
     */
    fun setE2eeEnabled(c: Context, enabled: Boolean) = prefs(c).edit().putBoolean("e2ee_enabled", enabled).commit()
    fun notificationPreview(c: Context): Boolean = prefs(c).getBoolean("notification_preview", true)
    fun setNotificationPreview(c: Context, enabled: Boolean) = prefs(c).edit().putBoolean("notification_preview", enabled).apply()

    /**
     * Keyed per chat id, so each chat's warning is tracked separately and reads as unseen until
     * marked.
     */
    fun fallbackWarningSeen(c: Context, chatId: String): Boolean =
        prefs(c).getBoolean("e2ee_fallback_$chatId", false)
    fun markFallbackWarningSeen(c: Context, chatId: String) =
        prefs(c).edit().putBoolean("e2ee_fallback_$chatId", true).apply()
}
