/*
 * Compares two message lists for DiffUtil. Rows are the same item when their "id" strings match,
 * and have the same contents only when their full JSON text is identical.
 */
package com.ralvevan.messenger

import androidx.recyclerview.widget.DiffUtil
import org.json.JSONObject

class MessageDiffCallback internal constructor(private val old: List<JSONObject>, private val next: List<JSONObject>) : DiffUtil.Callback() {
    override fun getOldListSize() = old.size
    override fun getNewListSize() = next.size
    /**
     * Two messages without an "id" count as the same item, because optString returns one default
     * for both.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = old[oldItemPosition].optString("id") == next[newItemPosition].optString("id")
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = old[oldItemPosition].toString() == next[newItemPosition].toString()
}
