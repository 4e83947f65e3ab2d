package com.ralvevan.messenger

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView


/** The texts on screen under this view (an empty field shows its hint). */
fun View.texts(): List<String> = tree().filter { it.isShown }.filterIsInstance<TextView>().map { it.text.ifEmpty { it.hint ?: "" }.toString() }.toList()

/** The shown TextView whose text, or hint while empty, is exactly [text]. */
fun View.byText(text: String): TextView = tree().filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.ifEmpty { it.hint ?: "" }.toString() == text }
    ?: throw AssertionError("no \"$text\" in ${texts()}")

/** Taps the view showing [text] (or the nearest ancestor that takes taps). */
fun View.tapExact(text: String) = generateSequence<View>(byText(text)) { it.parent as? View }.first(View::hasOnClickListeners).performClick()

/** The shown view of the screen whose text is [text]. */
fun Activity.text(text: String): TextView = window.decorView.all<TextView>().first { it.isShown && it.text.toString() == text }
