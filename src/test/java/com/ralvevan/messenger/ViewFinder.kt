package com.ralvevan.messenger

import android.view.View
import org.robolectric.shadows.ShadowDialog

/** The first view under this one whose text contains [text] (case-insensitive), or null. */
fun View.viewWithText(text: String): View? = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()

/** Clicks the view showing [text], or its nearest parent that takes clicks. */
fun View.clickText(text: String) = generateSequence(viewWithText(text) ?: error("no view shows \"$text\"")) { it.parent as? View }
    .first { it.hasOnClickListeners() }.performClick()


