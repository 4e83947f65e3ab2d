package com.ralvevan.messenger

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import org.robolectric.shadows.ShadowDialog

/** Views under this one whose text or content description contains [text], ignoring case. */
fun View.withText(text: String): List<View> =
    ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }

/** This view and every view under it of type [T], in layout order. */
inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()
fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

/** Taps (or long-presses) the first view showing [text], through its nearest ancestor that takes the touch. */
fun View.tap(text: String, long: Boolean = false) = generateSequence(withText(text).first()) { it.parent as? View }
    .first { if (long) it.isLongClickable else it.isClickable }.let { if (long) it.performLongClick() else it.performClick() }

val Activity.root: View get() = window.decorView

/** The window of the dialog or bottom sheet shown last. */
fun lastDialog(): View = ShadowDialog.getLatestDialog().window!!.decorView
