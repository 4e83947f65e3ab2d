/*
 * Adds a quote item to the text selection action mode. When it is tapped, the trimmed selected
 * text and its range go to the adapter's quote callback.
 */
package com.ralvevan.messenger

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import org.json.JSONObject

class QuoteActionModeCallback internal constructor(private val holder: MessageAdapter.Holder, private val rawText: String, private val adapter: MessageAdapter, private val message: JSONObject) : ActionMode.Callback { private val quoteId = 0x414c444f
                override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean { menu.add(0, quoteId, 1, "Цитировать"); return true }
                override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false
                /**
                 * The selection ends are put in order and clamped to 0 and the raw text length, so
                 * a 12..5 selection in 10-character text becomes 5..10. An empty range returns
                 * false and leaves the mode open.
                 */
                override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean { if (item.itemId != quoteId) return false; val start = minOf(holder.messageText.selectionStart, holder.messageText.selectionEnd).coerceAtLeast(0); val end = maxOf(holder.messageText.selectionStart, holder.messageText.selectionEnd).coerceAtMost(rawText.length); if (end > start) { adapter.onQuote(message, rawText.substring(start, end).trim(), start, end); mode.finish(); return true }; return false }
                override fun onDestroyActionMode(mode: ActionMode) {}
            }
