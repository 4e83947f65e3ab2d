package com.ralvevan.messenger

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** This view and every view under it that is a [type], in drawing order. */
fun <T : View> View.all(type: Class<T>): List<T> = listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this)) +
    ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())

inline fun <reified T : View> View.all(): List<T> = all(T::class.java)

/** The shown view of the screen whose text is [text]. */
fun Activity.text(text: String): TextView = window.decorView.all<TextView>().first { it.isShown && it.text.toString() == text }
