package com.ralvevan.messenger

import android.content.Context

/**
 * Supplies the app's colours as ARGB ints: three fixed accent constants, plus functions that each
 * return a dark-theme or a light-theme value. Each function checks isDark for the given context on
 * every call, so the result always follows the theme that isDark currently reports.
 */
object Palette {
    const val BLUE = 0xFF2AABEE.toInt()
    const val BLUE_DARK = 0xFF238FC7.toInt()
    const val ONLINE = 0xFF69C36D.toInt()
    fun screen(c: Context) = if (isDark(c)) 0xFF17212B.toInt() else 0xFFFFFFFF.toInt()
    fun panel(c: Context) = if (isDark(c)) 0xFF202B36.toInt() else 0xFFFFFFFF.toInt()
    fun text(c: Context) = if (isDark(c)) 0xFFF5F5F5.toInt() else 0xFF222222.toInt()
    fun secondary(c: Context) = if (isDark(c)) 0xFF8F9BA6.toInt() else 0xFF8B8E93.toInt()
    fun divider(c: Context) = if (isDark(c)) 0xFF2B3947.toInt() else 0xFFE8EAED.toInt()
    fun chat(c: Context) = if (isDark(c)) 0xFF0E1621.toInt() else 0xFFE7EBEE.toInt()
    fun outgoing(c: Context) = if (isDark(c)) 0xFF2B5278.toInt() else 0xFFD9FDD3.toInt()
    fun incoming(c: Context) = if (isDark(c)) 0xFF182533.toInt() else 0xFFFFFFFF.toInt()
}
