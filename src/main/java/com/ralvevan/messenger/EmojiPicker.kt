/*
 * Builds an emoji picker entirely in code and hands it back either as a plain view (inline) or
 * inside a BottomSheetDialog (show); both paths go through build. build stacks a vertical root
 * with an optional drag handle, a header row, a horizontally scrolling tab strip with one tab per
 * group, and a vertically scrolling eight-column grid. The local render function refills the grid,
 * relabels the header and restyles the tabs. Each tab's click calls render with that tab's index,
 * and build calls render(0) once before returning. Taps on a cell go to onEmoji, and the header's
 * close glyph calls onClose.
 */
package com.ralvevan.messenger

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

object EmojiPicker {
    private val groups = listOf(
        Group("\uD83D\uDE00", "Смайлы", "\uD83D\uDE00 \uD83D\uDE03 \uD83D\uDE04 \uD83D\uDE01 \uD83D\uDE06 \uD83D\uDE05 \uD83D\uDE02 \uD83E\uDD23 \uD83D\uDE0A \uD83D\uDE07 \uD83D\uDE42 \uD83D\uDE43 \uD83D\uDE09 \uD83D\uDE0C \uD83D\uDE0D \uD83E\uDD70 \uD83D\uDE18 \uD83D\uDE17 \uD83D\uDE19 \uD83D\uDE1A \uD83D\uDE0B \uD83D\uDE1B \uD83D\uDE1D \uD83D\uDE1C \uD83E\uDD2A \uD83E\uDD28 \uD83E\uDDD0 \uD83E\uDD13 \uD83D\uDE0E \uD83E\uDD73 \uD83D\uDE0F \uD83D\uDE12 \uD83D\uDE1E \uD83D\uDE14 \uD83D\uDE1F \uD83D\uDE15 \uD83D\uDE41 \u2639\uFE0F \uD83D\uDE23 \uD83D\uDE16 \uD83D\uDE2B \uD83D\uDE29 \uD83E\uDD7A \uD83D\uDE22 \uD83D\uDE2D \uD83D\uDE24 \uD83D\uDE20 \uD83D\uDE21 \uD83E\uDD2C \uD83E\uDD2F \uD83D\uDE33 \uD83E\uDD75 \uD83E\uDD76 \uD83D\uDE31 \uD83D\uDE28 \uD83D\uDE30 \uD83D\uDE25 \uD83E\uDD17 \uD83E\uDD14 \uD83E\uDEE3 \uD83E\uDD2D \uD83E\uDEE2 \uD83E\uDD2B \uD83E\uDD25 \uD83D\uDE36 \uD83D\uDE10 \uD83D\uDE11 \uD83D\uDE2C \uD83D\uDE44 \uD83D\uDE2F \uD83D\uDE26 \uD83D\uDE27 \uD83D\uDE2E \uD83D\uDE32 \uD83E\uDD71 \uD83D\uDE34 \uD83E\uDD24 \uD83D\uDE2A \uD83D\uDE35 \uD83E\uDD10 \uD83E\uDD74 \uD83E\uDD22 \uD83E\uDD2E \uD83E\uDD27 \uD83D\uDE37 \uD83E\uDD12 \uD83E\uDD15"),
        Group("\uD83D\uDC4B", "Жесты", "\uD83D\uDC4B \uD83E\uDD1A \uD83D\uDD90\uFE0F \u270B \uD83D\uDD96 \uD83D\uDC4C \uD83E\uDD0C \uD83E\uDD0F \u270C\uFE0F \uD83E\uDD1E \uD83E\uDEF0 \uD83E\uDD1F \uD83E\uDD18 \uD83E\uDD19 \uD83D\uDC48 \uD83D\uDC49 \uD83D\uDC46 \uD83D\uDC47 \u261D\uFE0F \uD83D\uDC4D \uD83D\uDC4E \u270A \uD83D\uDC4A \uD83E\uDD1B \uD83E\uDD1C \uD83D\uDC4F \uD83D\uDE4C \uD83E\uDEF6 \uD83D\uDC50 \uD83E\uDD32 \uD83E\uDD1D \uD83D\uDE4F \u270D\uFE0F \uD83D\uDC85 \uD83E\uDD33 \uD83D\uDCAA \uD83E\uDDBE \uD83E\uDDBF \uD83E\uDDB5 \uD83E\uDDB6 \uD83D\uDC42 \uD83D\uDC43 \uD83E\uDDE0 \uD83E\uDEC0 \uD83E\uDEC1 \uD83E\uDDB7 \uD83D\uDC40 \uD83D\uDC41\uFE0F \uD83D\uDC45 \uD83D\uDC44"),
        Group("\uD83D\uDC3B", "Животные", "\uD83D\uDC36 \uD83D\uDC31 \uD83D\uDC2D \uD83D\uDC39 \uD83D\uDC30 \uD83E\uDD8A \uD83D\uDC3B \uD83D\uDC3C \uD83D\uDC3B\u200D\u2744\uFE0F \uD83D\uDC28 \uD83D\uDC2F \uD83E\uDD81 \uD83D\uDC2E \uD83D\uDC37 \uD83D\uDC38 \uD83D\uDC35 \uD83D\uDE48 \uD83D\uDE49 \uD83D\uDE4A \uD83D\uDC14 \uD83D\uDC27 \uD83D\uDC26 \uD83D\uDC24 \uD83E\uDD86 \uD83E\uDD85 \uD83E\uDD89 \uD83E\uDD87 \uD83D\uDC3A \uD83D\uDC17 \uD83D\uDC34 \uD83E\uDD84 \uD83D\uDC1D \uD83E\uDEB1 \uD83D\uDC1B \uD83E\uDD8B \uD83D\uDC0C \uD83D\uDC1E \uD83D\uDC1C \uD83E\uDEB0 \uD83E\uDEB2 \uD83E\uDEB3 \uD83D\uDD77\uFE0F \uD83E\uDD82 \uD83D\uDC22 \uD83D\uDC0D \uD83E\uDD8E \uD83D\uDC19 \uD83E\uDD91 \uD83E\uDD90 \uD83E\uDD9E \uD83E\uDD80 \uD83D\uDC20 \uD83D\uDC1F \uD83D\uDC2C \uD83D\uDC33 \uD83D\uDC0B \uD83E\uDD88"),
        Group("\uD83C\uDF55", "Еда", "\uD83C\uDF4F \uD83C\uDF4E \uD83C\uDF50 \uD83C\uDF4A \uD83C\uDF4B \uD83C\uDF4C \uD83C\uDF49 \uD83C\uDF47 \uD83C\uDF53 \uD83E\uDED0 \uD83C\uDF48 \uD83C\uDF52 \uD83C\uDF51 \uD83E\uDD6D \uD83C\uDF4D \uD83E\uDD5D \uD83C\uDF45 \uD83E\uDD51 \uD83E\uDD66 \uD83E\uDD6C \uD83E\uDD52 \uD83C\uDF36\uFE0F \uD83E\uDED1 \uD83C\uDF3D \uD83E\uDD55 \uD83E\uDDC4 \uD83E\uDDC5 \uD83E\uDD54 \uD83C\uDF60 \uD83E\uDD50 \uD83E\uDD6F \uD83C\uDF5E \uD83E\uDD56 \uD83E\uDD68 \uD83E\uDDC0 \uD83E\uDD5A \uD83C\uDF73 \uD83E\uDD5E \uD83E\uDDC7 \uD83E\uDD53 \uD83E\uDD69 \uD83C\uDF57 \uD83C\uDF56 \uD83C\uDF2D \uD83C\uDF54 \uD83C\uDF5F \uD83C\uDF55 \uD83E\uDD6A \uD83C\uDF2E \uD83C\uDF2F \uD83E\uDD57 \uD83C\uDF5D \uD83C\uDF5C \uD83C\uDF72 \uD83C\uDF5B \uD83C\uDF63 \uD83C\uDF71 \uD83E\uDD5F \uD83C\uDF64 \uD83C\uDF59 \uD83C\uDF5A \uD83C\uDF70 \uD83C\uDF82 \uD83C\uDF6D \uD83C\uDF6C \uD83C\uDF6B \uD83C\uDF7F \u2615 \uD83C\uDF7A \uD83C\uDF77"),
        Group("\u26BD", "Занятия", "\u26BD \uD83C\uDFC0 \uD83C\uDFC8 \u26BE \uD83E\uDD4E \uD83C\uDFBE \uD83C\uDFD0 \uD83C\uDFC9 \uD83E\uDD4F \uD83C\uDFB1 \uD83E\uDE80 \uD83C\uDFD3 \uD83C\uDFF8 \uD83C\uDFD2 \uD83C\uDFD1 \uD83E\uDD4D \uD83C\uDFCF \uD83E\uDE83 \uD83E\uDD45 \u26F3 \uD83E\uDE81 \uD83C\uDFF9 \uD83C\uDFA3 \uD83E\uDD3F \uD83E\uDD4A \uD83E\uDD4B \uD83C\uDFBD \uD83D\uDEF9 \uD83D\uDEFC \uD83D\uDEF7 \u26F8\uFE0F \uD83E\uDD4C \uD83C\uDFBF \u26F7\uFE0F \uD83C\uDFC2 \uD83E\uDE82 \uD83C\uDFCB\uFE0F \uD83E\uDD3C \uD83E\uDD38 \u26F9\uFE0F \uD83E\uDD3A \uD83E\uDD3E \uD83C\uDFCC\uFE0F \uD83C\uDFC7 \uD83E\uDDD8 \uD83C\uDFC4 \uD83C\uDFCA \uD83D\uDEA3 \uD83E\uDDD7 \uD83D\uDEB5 \uD83C\uDFC6 \uD83E\uDD47 \uD83E\uDD48 \uD83E\uDD49 \uD83C\uDFAE \uD83C\uDFB2 \uD83E\uDDE9 \uD83C\uDFAF \uD83C\uDFB3"),
        Group("\uD83D\uDE97", "Места", "\uD83D\uDE97 \uD83D\uDE95 \uD83D\uDE99 \uD83D\uDE8C \uD83D\uDE8E \uD83C\uDFCE\uFE0F \uD83D\uDE93 \uD83D\uDE91 \uD83D\uDE92 \uD83D\uDE90 \uD83D\uDEFB \uD83D\uDE9A \uD83D\uDE9B \uD83D\uDE9C \uD83C\uDFCD\uFE0F \uD83D\uDEF5 \uD83D\uDEB2 \uD83D\uDEF4 \uD83D\uDEA8 \uD83D\uDEA5 \uD83D\uDEA6 \uD83D\uDEDE \u26FD \uD83D\uDEA7 \u2693 \u26F5 \uD83D\uDEF6 \uD83D\uDEA4 \uD83D\uDEF3\uFE0F \u26F4\uFE0F \uD83D\uDEA2 \u2708\uFE0F \uD83D\uDEE9\uFE0F \uD83D\uDEEB \uD83D\uDEEC \uD83E\uDE82 \uD83D\uDCBA \uD83D\uDE81 \uD83D\uDE9F \uD83D\uDEA0 \uD83D\uDEA1 \uD83D\uDEF0\uFE0F \uD83D\uDE80 \uD83D\uDEF8 \uD83D\uDDFA\uFE0F \uD83D\uDDFF \uD83D\uDDFD \uD83D\uDDFC \uD83C\uDFF0 \uD83C\uDFEF \uD83C\uDFDF\uFE0F \uD83C\uDFA1 \uD83C\uDFA2 \uD83C\uDFD6\uFE0F \uD83C\uDFDD\uFE0F \uD83C\uDFD4\uFE0F \uD83C\uDF0B \uD83C\uDFD5\uFE0F"),
        Group("\u2764\uFE0F", "Символы", "\u2764\uFE0F \uD83E\uDDE1 \uD83D\uDC9B \uD83D\uDC9A \uD83D\uDC99 \uD83D\uDC9C \uD83D\uDDA4 \uD83E\uDD0D \uD83E\uDD0E \uD83D\uDC94 \u2764\uFE0F\u200D\uD83D\uDD25 \u2764\uFE0F\u200D\uD83E\uDE79 \uD83D\uDC95 \uD83D\uDC9E \uD83D\uDC93 \uD83D\uDC97 \uD83D\uDC96 \uD83D\uDC98 \uD83D\uDC9D \uD83D\uDC9F \u2763\uFE0F \uD83D\uDC8C \uD83D\uDCA4 \uD83D\uDCA2 \uD83D\uDCA5 \uD83D\uDCA6 \uD83D\uDCA8 \uD83D\uDCAB \uD83D\uDCAC \uD83D\uDDE8\uFE0F \uD83D\uDDEF\uFE0F \uD83D\uDCAD \uD83D\uDD73\uFE0F \uD83D\uDCA3 \uD83D\uDCAF \uD83D\uDD25 \u2728 \u2B50 \uD83C\uDF1F \uD83D\uDCA1 \uD83C\uDF89 \uD83C\uDF8A \u2705 \u274C \u26A0\uFE0F \u2757 \u2753 \u2B55 \u267B\uFE0F \u00A9\uFE0F \u00AE\uFE0F \u2122\uFE0F \uD83D\uDD1E \uD83C\uDD98 \uD83C\uDD95 \uD83C\uDD93 \uD83C\uDD99 \uD83C\uDD92")
    )

    /**
     * Embedded variant with no dialog: sheet = false means no handle, a corner radius of 0 and no
     * bottom inset. The caller must attach the returned view and decide what onClose does.
     */
    fun inline(
        activity: ChatActivity,
        onEmoji: (String) -> Unit,
        onClose: () -> Unit
    ): View = build(activity, onEmoji, onClose, sheet = false)

    /**
     * Creates a new dialog on every call and wires the close glyph to dismiss it. onEmoji does not
     * dismiss the dialog, so several emoji can be picked in one session.
     */
    fun show(activity: ChatActivity, onEmoji: (String) -> Unit) {
        val dialog = BottomSheetDialog(activity)
        val view = build(activity, onEmoji, { dialog.dismiss() }, sheet = true)
        dialog.setContentView(view)
        dialog.show()
        // The entry state is set after dialog.show(): fully transparent and shifted 28 dp down. It
        // then animates to opaque and unshifted over 190 ms.
        view.alpha = 0f
        view.translationY = dp(activity, 28).toFloat()
        view.animate().alpha(1f).translationY(0f).setDuration(190).start()
    }

    private fun build(
        activity: ChatActivity,
        onEmoji: (String) -> Unit,
        onClose: () -> Unit,
        sheet: Boolean
    ): View {
        val root = vertical(activity).apply {
            // Top padding is 7 in sheet mode and 5 inline. Only sheet mode adds bottomSystemInset
            // to the 8 dp bottom padding.
            setPadding(dp(activity, 10), dp(activity, if (sheet) 7 else 5), dp(activity, 10), dp(activity, 8) + if (sheet) bottomSystemInset(activity) else 0)
            background = rounded(Palette.panel(activity), dp(activity, if (sheet) 24 else 0).toFloat())
        }
        if (sheet) {
            // The drag handle, 42 by 4 and centred with an 8 dp gap below it, exists only in sheet
            // mode.
            val handle = View(activity).apply { background = rounded(Palette.secondary(activity), 999f) }
            root.addView(handle, LinearLayout.LayoutParams(dp(activity, 42), dp(activity, 4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(activity, 8)
            })
        }
        // In this header row the title gets width 0 with weight 1, so it takes whatever space is
        // left after the category label (wrap width) and the 38-wide close glyph.
        val header = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(activity, 10), 0, dp(activity, 8), dp(activity, 8))
        }
        header.addView(TextView(activity).apply {
            text = "Эмодзи"
            textSize = 21f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Palette.text(activity))
        }, LinearLayout.LayoutParams(0, dp(activity, 42), 1f))
        // Starts with the first group's name to match the initial render(0); render replaces it on
        // every tab switch.
        val categoryTitle = TextView(activity).apply {
            text = groups.first().name
            textSize = 13f
            gravity = Gravity.END
            setTextColor(Palette.BLUE)
        }
        header.addView(
            categoryTitle,
            LinearLayout.LayoutParams(WRAP_CONTENT, dp(activity, 42)).apply { marginEnd = dp(activity, 8) }
        )
        header.addView(TextView(activity).apply {
            text = "⌄"
            textSize = 23f
            gravity = Gravity.CENTER
            setTextColor(Palette.secondary(activity))
            setOnClickListener { onClose() }
        }, LinearLayout.LayoutParams(dp(activity, 38), dp(activity, 42)))
        root.addView(header)

        val tabs = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(activity, 4), dp(activity, 3), dp(activity, 4), dp(activity, 3))
            // Each colour literal exceeds Int.MAX_VALUE, so Kotlin types it as Long. toInt() keeps
            // the low 32 bits, which preserves the alpha byte. The colour chosen depends on
            // isDark.
            background = rounded(if (isDark(activity)) 0x88364A59.toInt() else 0xBBEAF0F4.toInt(), dp(activity, 18).toFloat())
        }
        val grid = GridLayout(activity).apply {
            // Cells are auto-placed left to right, wrapping every 8. For example, a group of 20
            // emoji gives 3 rows of 50 dp each, and the last row holds 4 cells.
            columnCount = 8
            setPadding(dp(activity, 3), dp(activity, 9), dp(activity, 3), dp(activity, 9))
        }
        // lateinit breaks a cycle: render reads tabViews, and the tab click listeners call render.
        // tabViews is assigned before the first render(0). Calling render any earlier would throw
        // UninitializedPropertyAccessException.
        lateinit var tabViews: List<TextView>
        fun render(index: Int) {
            val group = groups[index]
            categoryTitle.text = group.name
            // Clearing first means switching tabs replaces the cells instead of appending them
            // after the previous group's.
            grid.removeAllViews()
            // Only the tab whose position equals index gets the blue rounded background and white
            // text. Every other tab loses its background and returns to the palette text colour,
            // so exactly one tab stays highlighted.
            tabViews.forEachIndexed { i, view ->
                view.background = if (i == index) rounded(Palette.BLUE, dp(activity, 14).toFloat()) else null
                view.setTextColor(if (i == index) Color.WHITE else Palette.text(activity))
            }
            // Splitting on single spaces and dropping blank tokens means doubled, leading or
            // trailing spaces never produce empty cells. An empty values string yields an empty
            // grid.
            group.values.split(" ").filter { it.isNotBlank() }.forEach { emoji ->
                grid.addView(TextView(activity).apply {
                    text = emoji
                    textSize = 26f
                    gravity = Gravity.CENTER
                    isClickable = true
                    // The listener captures this cell's token and passes the full string,
                    // including any joiners or variation selectors, to onEmoji.
                    setOnClickListener { onEmoji(emoji) }
                }, GridLayout.LayoutParams().apply {
                    // Width 0 combined with a column weight of 1f makes all eight columns share
                    // the grid's width equally. GridLayout.UNDEFINED leaves the column choice to
                    // auto-placement.
                    width = 0
                    height = dp(activity, 50)
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f)
                })
            }
        }
        // Tabs are created in groups order, and each click listener captures its own index, so tab
        // i always renders groups[i].
        tabViews = groups.mapIndexed { index, group ->
            TextView(activity).apply {
                text = group.icon
                textSize = 21f
                gravity = Gravity.CENTER
                // Re-tapping the already selected tab runs render again and rebuilds the same
                // cells.
                setOnClickListener { render(index) }
            }
        }
        tabViews.forEach { tab ->
            tabs.addView(tab, LinearLayout.LayoutParams(dp(activity, 49), dp(activity, 44)))
        }
        // Seven tabs at 49 dp each come to 343 dp, plus 8 dp of strip padding (351 dp). Wrapping
        // the strip in a HorizontalScrollView lets it scroll when that is wider than the screen
        // instead of squeezing the tabs.
        root.addView(HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false
            addView(tabs)
        })
        // Height 0 with weight 1 gives the grid's ScrollView all the vertical space left under the
        // header and tabs. This only bounds it when the root's parent gives the root a bounded
        // height.
        root.addView(
            ScrollView(activity).apply { addView(grid) },
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        )
        // Must run after tabViews is assigned. It fills the grid with the first group and
        // highlights tab 0.
        render(0)
        return root
    }

    /**
     * All three fields are plain strings. values is split into cells only when its group is
     * rendered.
     */
    private data class Group(val icon: String, val name: String, val values: String)
}
