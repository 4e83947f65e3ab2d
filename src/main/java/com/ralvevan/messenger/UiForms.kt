package com.ralvevan.messenger

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout

// The call forms that the screens use for the helpers of Ui.kt; each one forwards to its twin there.

fun dp(context: Context, value: Int): Int = context.dp(value)

fun isDark(context: Context): Boolean = context.isDark()

@get:JvmName("isDarkProperty")
val Context.isDark: Boolean get() = isDark()

fun telegramWindow(activity: Activity) = activity.telegramWindow()

fun bottomSystemInset(context: Context): Int = context.bottomSystemInset()

fun brandGradient(radius: Int): GradientDrawable = brandGradient(radius.toFloat())

fun rounded(color: Int, radius: Int, strokeColor: Int? = null, strokeWidth: Int = 1): GradientDrawable =
    rounded(color, radius.toFloat(), strokeColor, strokeWidth)

fun Context.vertical(): LinearLayout = vertical(this)

fun Context.topBar(
    title: String,
    leading: String = "☰",
    onLeading: (() -> Unit)? = null,
    trailing: String? = null,
    onTrailing: (() -> Unit)? = null,
): LinearLayout = topBar(this, title, leading, onLeading, trailing, onTrailing)

fun Context.spacer(height: Int): View = spacer(this, height)
