/*
 * Turns a mutable list of message JSON objects into chat rows whose views are all built in code.
 * For each row it decides whether to show a date header, avatar, sender, forwarded and reply
 * lines, text with an inline time, an image album, a round video, audio, a file, a location and
 * reaction chips. The list is changed through methods such as replace, addPending, updatePending
 * and the applyRealtime methods, and each one sends the RecyclerView notification that matches its
 * change. Two id sets persist across binds and steer every bind. A non-empty selectedMessageIds
 * turns taps into selection actions, and an id in expandedVideoIds makes that video note large and
 * centred. Taps, long presses, mentions and reactions go back to the host through the constructor
 * callbacks.
 */
package com.ralvevan.messenger

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ReplacementSpan
import android.text.style.ScaleXSpan
import android.text.util.Linkify
import android.view.ActionMode
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.text.util.LinkifyCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * A message is "mine" when its sender_id equals ownId, which decides its alignment, delivery marks
 * and colours. group turns on avatars, sender names and per-sender series. onAction gets the
 * message, the view to anchor to, and true for a long press or false for a tap. onReaction gets
 * the emoji and whether it is already among my_reactions. onVideoNoteState is told each time a
 * video note expands or collapses.
 */
class MessageAdapter(
    internal val rows: MutableList<JSONObject>,
    private val ownId: String,
    private val group: Boolean,
    private val onAvatar: (JSONObject) -> Unit,
    private val onMedia: (JSONObject) -> Unit,
    private val onAction: (JSONObject, View, Boolean) -> Unit,
    private val onReaction: (JSONObject, String, Boolean) -> Unit,
    private val onMention: (String) -> Unit = NoOpStringCallback,
    internal val onQuote: (JSONObject, String, Int, Int) -> Unit = NoOpQuoteCallback,
    internal val onVideoNoteState: (JSONObject, Boolean) -> Unit = NoOpVideoNoteStateCallback,
) : RecyclerView.Adapter<MessageAdapter.Holder>() {
    /**
     * Ids of the selected messages. When the set is non-empty, every row shows a selector, and
     * taps on media, files and locations call onAction instead of opening them. It is replaced as
     * a whole only through setSelectedMessages.
     */
    private val selectedMessageIds = mutableSetOf<String>()
    /**
     * Ids of the video notes shown large. animateVideoNote and collapseVideoNote add and remove
     * ids. Binding reads the set to choose the size, centring, muting and looping.
     */
    internal val expandedVideoIds = mutableSetOf<String>()

    /**
     * Takes a fixed width in the text layout but draws nothing. One object-replacement character
     * carrying this span is appended to eligible text, so the last line keeps blank room where
     * inlineMeta draws the time. If the room does not fit on the last line, the character wraps to
     * a new line, and the time then sits below the words.
     */
    private class FooterReserveSpan(private val width: Int) : ReplacementSpan() {
        // Returns the fixed width whatever the text. fm is left untouched, so the line height
        // stays that of the surrounding text.
        override fun getSize(
            paint: Paint,
            text: CharSequence,
            start: Int,
            end: Int,
            fm: Paint.FontMetricsInt?,
        ): Int = width

        // Draws nothing, so the reserved room stays empty for the overlaid time.
        override fun draw(
            canvas: Canvas,
            text: CharSequence,
            start: Int,
            end: Int,
            x: Float,
            top: Int,
            y: Int,
            bottom: Int,
            paint: Paint,
        ) = Unit
    }

    /**
     * Holds references to every child view built in onCreateViewHolder, so binding can set them
     * without lookups. The video, audio and location views are released in onViewRecycled.
     */
    class Holder(
        val root: LinearLayout,
        val dateHeader: TextView,
        val messageRow: LinearLayout,
        val selector: TextView,
        val avatar: AvatarView,
        val bubble: LinearLayout,
        val sender: TextView,
        val forwarded: TextView,
        val reply: TextView,
        val messageFrame: FrameLayout,
        val messageText: TextView,
        val inlineMeta: TextView,
        val album: GridLayout,
        val mediaFrame: FrameLayout,
        val image: ImageView,
        val video: LoopingVideoView,
        val videoProgress: VideoProgressRingView,
        val audio: AudioMessageView,
        val file: TextView,
        val location: YandexLocationPreviewView,
        val bottomRow: LinearLayout,
        val reactions: LinearLayout,
        val pin: ImageView,
        val meta: TextView,
    ) : RecyclerView.ViewHolder(root)

    init {
        /**
         * Stable ids come from getItemId, so a rebind after setSelectedMessages or a diff can
         * match rows to the same messages.
         */
        setHasStableIds(true)
    }

    /**
     * Builds one view tree for all message kinds and ignores viewType. Each optional child starts
     * hidden, and onBindViewHolder shows the ones a message needs. The root stacks the date header
     * over messageRow. messageRow holds the selector, the avatar and the bubble side by side.
     * Inside the bubble, the children are stacked in the order they are added below.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val ctx = parent.context
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        val dateHeader = TextView(ctx).apply {
            textSize = 12.5f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setPadding(ctx.dp(10), ctx.dp(4), ctx.dp(10), ctx.dp(4))
            // Passes a radius of 999, far larger than the header's half height, for fully rounded
            // ends.
            background = rounded(0x8a587583.toInt(), 999f)
        }
        root.addView(
            dateHeader,
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = ctx.dp(8); bottomMargin = ctx.dp(6)
            }
        )
        // BOTTOM gravity lines the avatar up with the bottom of the bubble. Binding then switches
        // the row between END, START and CENTER_HORIZONTAL.
        val messageRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            setPadding(ctx.dp(8), ctx.dp(2), ctx.dp(8), ctx.dp(2))
        }
        // This is a 32dp circle that is visible only in selection mode. Binding fills it with a
        // check mark and a blue fill when its message is selected.
        val selector = TextView(ctx).apply {
            textSize = 15f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            visibility = View.GONE
        }
        messageRow.addView(
            selector,
            LinearLayout.LayoutParams(ctx.dp(32), ctx.dp(32)).apply {
                marginEnd = ctx.dp(4)
                gravity = Gravity.CENTER_VERTICAL
            }
        )
        val avatar = AvatarView(ctx)
        // The 34dp avatar keeps its slot when it is INVISIBLE, so bubbles in a group series stay
        // in one column.
        messageRow.addView(avatar, LinearLayout.LayoutParams(ctx.dp(34), ctx.dp(34)).apply { marginEnd = ctx.dp(6) })
        val bubble = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ctx.dp(9), ctx.dp(5), ctx.dp(8), ctx.dp(3))
            elevation = ctx.dp(1).toFloat()
        }
        val sender = TextView(ctx).apply {
            textSize = 13f
            setTextColor(Palette.BLUE)
            visibility = View.GONE
        }
        val forwarded = TextView(ctx).apply {
            textSize = 12.5f
            setTextColor(Palette.BLUE)
            visibility = View.GONE
        }
        val reply = TextView(ctx).apply {
            textSize = 13f
            setTextColor(Palette.text(ctx))
            visibility = View.GONE
            setPadding(ctx.dp(9), ctx.dp(5), ctx.dp(7), ctx.dp(5))
            background = rounded(
                if (isDark(ctx)) 0xff243849.toInt() else 0xffe9f4fa.toInt(),
                ctx.dp(5).toFloat(),
                Palette.BLUE,
                ctx.dp(2),
            )
        }
        // Clips its children to the outline of its background. When binding gives it a round
        // background for a video note, the video inside is cut to a circle.
        val media = FrameLayout(ctx).apply {
            visibility = View.GONE
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
        }
        // Two columns. bindAlbum adds tiles anew on each bind, and single or leading odd tiles
        // span both columns.
        val album = GridLayout(ctx).apply {
            visibility = View.GONE
            columnCount = 2
        }
        val stillMedia = ImageView(ctx).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = View.GONE
        }
        val playableMedia = LoopingVideoView(ctx).apply { visibility = View.GONE }
        // Sits over the video and is not clickable, so touches fall through to the media frame's
        // touch listener.
        val videoProgress = VideoProgressRingView(ctx).apply {
            visibility = View.GONE
            isClickable = false
        }
        media.addView(stillMedia, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        media.addView(playableMedia, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        media.addView(videoProgress, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val messageFrame = FrameLayout(ctx)
        // Capped at 72% of the screen width, below the 76% cap that binding later puts on the
        // whole bubble.
        val messageText = TextView(ctx).apply {
            textSize = 16f
            includeFontPadding = false
            setTextColor(Palette.text(ctx))
            maxWidth = (ctx.resources.displayMetrics.widthPixels * 0.72f).toInt()
        }
        // Overlays the bottom-end corner of the text inside messageFrame. It is shown only for
        // plain text messages with no reactions and no pin, and in those rows it takes the place
        // of bottomRow.
        val inlineMeta = TextView(ctx).apply {
            textSize = 11f
            includeFontPadding = false
            gravity = Gravity.END or Gravity.BOTTOM
            setTextColor(Palette.secondary(ctx))
            setPadding(ctx.dp(4), 0, 0, 0)
            visibility = View.GONE
        }
        messageFrame.addView(messageText, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        messageFrame.addView(inlineMeta, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END or Gravity.BOTTOM))
        val audio = AudioMessageView(ctx)
        val file = TextView(ctx).apply {
            textSize = 15f
            gravity = Gravity.CENTER_VERTICAL
            setTextColor(Palette.BLUE)
            visibility = View.GONE
            minWidth = ctx.dp(220)
            maxLines = 2
            setPadding(ctx.dp(5), ctx.dp(10), ctx.dp(10), ctx.dp(10))
        }
        val location = YandexLocationPreviewView(ctx).apply {
            visibility = View.GONE
            minimumWidth = ctx.dp(270)
            minimumHeight = ctx.dp(176)
        }
        // Holds the reaction chips, the pin and the time. Clipping is turned off so the
        // overlapping avatars in the chips are not cut at the bounds.
        val bottomRow = LinearLayout(ctx).apply {
            gravity = Gravity.END or Gravity.BOTTOM
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, ctx.dp(2), 0, 0)
            clipChildren = false
            clipToPadding = false
        }
        val reactions = LinearLayout(ctx).apply {
            gravity = Gravity.START or Gravity.BOTTOM
            orientation = LinearLayout.HORIZONTAL
            visibility = View.GONE
            clipChildren = false
            clipToPadding = false
        }
        val pin = ImageView(ctx).apply {
            setImageResource(R.drawable.ic_pin)
            imageTintList = ColorStateList.valueOf(Palette.secondary(ctx))
            visibility = View.GONE
            setPadding(ctx.dp(2), ctx.dp(3), ctx.dp(2), ctx.dp(1))
        }
        val meta = TextView(ctx).apply {
            textSize = 11f
            gravity = Gravity.END or Gravity.BOTTOM
            setTextColor(Palette.secondary(ctx))
            setPadding(ctx.dp(4), ctx.dp(1), 0, 0)
        }
        // The order of these addView calls sets the vertical order inside the bubble: sender,
        // forwarded, reply, album, media, audio, file, location, text, bottom row.
        bubble.addView(sender)
        bubble.addView(forwarded)
        bubble.addView(reply, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = ctx.dp(4) })
        bubble.addView(album)
        bubble.addView(media)
        bubble.addView(audio)
        bubble.addView(file)
        bubble.addView(location, LinearLayout.LayoutParams(ctx.dp(270), ctx.dp(176)).apply { bottomMargin = ctx.dp(3) })
        bubble.addView(messageFrame, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Zero width with weight 1 lets the reactions fill the free space and pushes the pin and
        // the time to the end.
        bottomRow.addView(reactions, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        bottomRow.addView(pin, LinearLayout.LayoutParams(ctx.dp(16), ctx.dp(16)))
        bottomRow.addView(meta, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        bubble.addView(bottomRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        messageRow.addView(bubble, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        root.addView(messageRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // The arguments must follow the Holder constructor order. media becomes mediaFrame,
        // stillMedia becomes image, and playableMedia becomes video.
        return Holder(
            root, dateHeader, messageRow, selector, avatar, bubble, sender, forwarded, reply,
            messageFrame, messageText, inlineMeta, album, media, stillMedia, playableMedia, videoProgress, audio, file, location,
            bottomRow, reactions, pin, meta,
        )
    }

    /**
     * Releases the video player, the audio view and the location preview before the holder is
     * reused for another message.
     */
    override fun onViewRecycled(holder: Holder) {
        holder.video.release()
        holder.audio.release()
        holder.location.release()
        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int = rows.size

    /**
     * Uses the hashCode of the message id string, so a message keeps its item id across replace
     * and realtime updates, as long as its id does not change.
     */
    override fun getItemId(position: Int): Long = rows[position].optString("id").hashCode().toLong()

    /**
     * A "location" payload, which applyRealtimeUpdate sends for location messages, rebinds only
     * the location preview and its tap handler and leaves the rest of the row as it is. Any other
     * payload, such as "reactions" or "message", falls through to super, which runs the full bind.
     */
    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
        if (payloads.contains("location")) {
            val message = rows[position]
            holder.location.bind(message) {
                // In selection mode a tap on the preview selects the message instead of opening
                // the location.
                if (selectedMessageIds.isNotEmpty()) onAction(message, holder.location, false)
                else YandexLocationPreviewView.open(holder.location.context, message)
            }
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    /**
     * Full bind. Holders are reused, so every view state that a previous message could have set is
     * set again here. The steps run in this order: selection, date header, alignment and avatar,
     * bubble frame and padding, sender, forwarded and reply lines, time and delivery marks, text,
     * media, reactions, and last the bubble width, which depends on views set earlier.
     */
    override fun onBindViewHolder(h: Holder, position: Int) {
        val m = rows[position]
        val mine = m.optString("sender_id") == ownId
        val ctx = h.root.context
        val selectionMode = selectedMessageIds.isNotEmpty()
        val selected = m.optString("id") in selectedMessageIds
        h.selector.visibility = if (selectionMode) View.VISIBLE else View.GONE
        if (selectionMode) {
            h.selector.text = if (selected) "✓" else ""
            h.selector.background = rounded(
                if (selected) Palette.BLUE else Color.TRANSPARENT,
                999f,
                if (selected) Palette.BLUE else Palette.secondary(ctx),
                ctx.dp(2),
            )
        }
        // Tints the whole row of a selected message, not only the bubble.
        h.root.setBackgroundColor(
            if (selected) (if (isDark(ctx)) 0x332b91d5 else 0x2236a9e1) else Color.TRANSPARENT
        )
        val date = messageDate(m)
        // A header appears on the first row and wherever the local day changes. A message from
        // 23:50 followed by one from 00:10 gets a header on the second.
        val previousDate = rows.getOrNull(position - 1)?.let(::messageDate)
        h.dateHeader.visibility = if (position == 0 || date != previousDate) View.VISIBLE else View.GONE
        if (h.dateHeader.visibility == View.VISIBLE) h.dateHeader.text = dateLabel(date)
        h.messageRow.gravity = if (mine) Gravity.END else Gravity.START
        val firstInSeries = isFirstInSeries(position)
        val lastInSeries = isLastInSeries(position)
        // Avatars are never shown outside groups or for own messages. In a group only the last
        // message of a series shows one, and the others stay INVISIBLE so they keep the space.
        h.avatar.visibility = when {
            !group || mine -> View.GONE
            lastInSeries -> View.VISIBLE
            else -> View.INVISIBLE
        }
        if (h.avatar.visibility == View.VISIBLE) {
            // org.json's optString returns the text "null" for a JSON null, so that value counts
            // as no avatar URL.
            h.avatar.bind(m.optString("sender_name"), m.optString("sender_avatar_url").takeUnless { it == "null" })
            h.avatar.setOnClickListener { onAvatar(m) }
        }
        val kind = m.optString("kind")
        // The isNull check keeps a JSON null from showing as the word "null".
        val text = if (m.isNull("text")) "" else m.optString("text")
        // Images with a caption keep the bubble frame; bare images and video notes do not.
        val captionedImage = kind == "image" && text.isNotEmpty()
        val shadow = if (isDark(ctx)) 0x386f93aa else 0x24647f90
        val borderless = kind in setOf("image", "video_note")
        // Media without a caption is drawn without the bubble frame.
        h.bubble.background = if (borderless && !captionedImage) null else rounded(
            if (mine) Palette.outgoing(ctx) else Palette.incoming(ctx),
            ctx.dp(13).toFloat(),
            shadow,
            ctx.dp(1).coerceAtLeast(1),
        )
        // Borderless kinds get zero padding, so the media reaches the bubble edges.
        h.bubble.setPadding(
            if (borderless) 0 else ctx.dp(9),
            if (borderless) 0 else ctx.dp(7),
            if (borderless) 0 else ctx.dp(8),
            if (borderless) 0 else ctx.dp(5),
        )
        h.bubble.setOnLongClickListener { onAction(m, h.bubble, true); true }
        // Media, file, location and audio messages handle taps in their own views.
        h.bubble.setOnClickListener { if (kind !in setOf("image", "video_note", "file", "location", "audio")) onAction(m, h.bubble, false) }
        // Taps and long presses on the row outside the bubble also reach onAction, so in selection
        // mode the whole row width selects.
        h.messageRow.setOnClickListener { onAction(m, h.bubble, false) }
        h.messageRow.setOnLongClickListener { onAction(m, h.bubble, true); true }

        // In a group, the sender name is shown only on the first bubble of another sender's
        // series.
        h.sender.visibility = if (group && !mine && firstInSeries) View.VISIBLE else View.GONE
        h.sender.text = m.optString("sender_name")
        val forwardedFrom = m.optString("forwarded_sender_name").takeIf { it.isNotBlank() && it != "null" }
        h.forwarded.visibility = if (forwardedFrom == null) View.GONE else View.VISIBLE
        h.forwarded.text = forwardedFrom?.let { "Переслано от $it" }.orEmpty()

        // The reply block appears only when a reply sender name is present. Its text is the quoted
        // range, else the full reply text, else the label for the reply's kind.
        val contextSender = m.optString("reply_sender_name").takeIf { it.isNotBlank() && it != "null" }
        h.reply.visibility = if (contextSender == null) View.GONE else View.VISIBLE
        if (contextSender != null) {
            val fullContext = m.optString("reply_text").takeIf { it.isNotBlank() && it != "null" }
            // A quote is used only when 0 <= start < end <= length. For reply_text "hello world"
            // with start 6 and end 11, the preview shows «world». A range of -1 or one past the
            // end falls back to the full text. The chosen text is cut to 90 characters.
            val start = m.optInt("reply_quote_start", -1)
            val end = m.optInt("reply_quote_end", -1)
            val quote = fullContext
                ?.takeIf { start >= 0 && end > start && end <= it.length }
                ?.substring(start, end)
                ?.trim()
                ?.let { "«$it»" }
            val replyText = quote ?: fullContext ?: kindLabel(m.optString("reply_kind"))
            h.reply.text = "$contextSender\n${replyText.take(90)}"
        }

        val read = m.optBoolean("read_by_all", false)
        val pending = m.optBoolean("pending", false)
        // Delivery status for own messages: pending clock, one or two checks.
        val statusText = when {
            !mine -> ""
            pending -> "◷"
            read -> "✓✓"
            else -> "✓"
        }
        // For example "14:05  ✓✓" for an own message read by all. The time part is empty when
        // created_at cannot be parsed.
        val metaText = formatTime(m.optString("created_at")) + if (mine) "  $statusText" else ""
        val metaSpan = SpannableString(metaText)
        // The span covers the last statusText.length characters, which are the two check marks.
        if (read && statusText.isNotEmpty()) {
            // Narrow the double check mark horizontally.
            metaSpan.setSpan(ScaleXSpan(0.68f), metaSpan.length - statusText.length, metaSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        h.meta.text = metaSpan
        h.inlineMeta.text = metaSpan
        // Inline time is used only for text messages with non-empty text, no reactions and no pin.
        // For these rows the bottom row is hidden.
        val inlineMetaEligible = kind == "text" && text.isNotEmpty() &&
            (m.optJSONArray("reactions")?.length() ?: 0) == 0 && !m.optBoolean("pinned")
        // Room to reserve is the measured width of the time and status plus 7dp. It is zero when
        // inline time is not used.
        val footerSafety = if (inlineMetaEligible) Layout.getDesiredWidth(metaSpan, h.inlineMeta.paint).toInt() + ctx.dp(7) else 0

        // Clears the selection, movement, touch and click handling left by a previous message.
        // Only rows with text set them again below.
        h.messageText.setTextIsSelectable(false)
        h.messageText.movementMethod = null
        h.messageText.customSelectionActionModeCallback = null
        h.messageText.setOnTouchListener(null)
        h.messageText.setOnClickListener(null)
        // When inline time is used, the text gets one extra character carrying FooterReserveSpan
        // at its end; otherwise the plain text is shown.
        h.messageText.text = if (inlineMetaEligible) {
            SpannableStringBuilder(text).apply {
                val reserveStart = length
                // Reserves room at the end of the last line for the inline time.
                append('\uFFFC')
                setSpan(FooterReserveSpan(footerSafety), reserveStart, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        } else SpannableString(text)
        if (text.isNotEmpty()) {
            // Web URLs become link spans. linksClickable is false so the TextView does not follow
            // them itself: handleMessageTextTouch finds the clickable span under the finger and
            // calls its onClick.
            LinkifyCompat.addLinks(h.messageText, Linkify.WEB_URLS)
            h.messageText.linksClickable = false
            h.messageText.setTextIsSelectable(true)
            val linkedText = h.messageText.text as? Spannable
            // Mention ranges are found in the plain text and applied to the linked text. That works
            // because the displayed text starts with the plain text unchanged and only the reserve
            // character is appended. A mention needs 3 to 64 of [A-Za-z0-9_.-] after an "@" that
            // does not follow one of those characters. For "hi @bob.k", onMention gets "bob.k".
            if (linkedText != null) mentionPattern.findAll(text).forEach { match ->
                linkedText.setSpan(object : ClickableSpan() {
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = Palette.BLUE
                        ds.isUnderlineText = false
                        ds.isFakeBoldText = true
                    }

                    // Passes the name without the leading "@".
                    override fun onClick(widget: View) = onMention(match.value.drop(1))
                }, match.range.first, match.range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // A plain click on the text opens the message actions like a click on the bubble.
            h.messageText.setOnClickListener { onAction(m, h.bubble, false) }
            // Each bind creates fresh FloatRefs, so the down point of one message never leaks into
            // another message's gesture.
            h.messageText.setOnTouchListener(MessageTouchListener(Ref.FloatRef(), Ref.FloatRef(), ctx, this, m, h))
            // The quote callback gets the plain text without the reserve character, along with the
            // holder and message.
            h.messageText.customSelectionActionModeCallback = QuoteActionModeCallback(h, text, this, m)
        }
        h.messageFrame.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        h.messageText.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        // A captioned image has a borderless bubble with no padding, so the caption gets its own
        // padding here.
        h.messageFrame.setPadding(
            if (captionedImage) ctx.dp(10) else 0,
            if (captionedImage) ctx.dp(8) else 0,
            if (captionedImage) ctx.dp(10) else 0,
            if (captionedImage) ctx.dp(2) else 0,
        )
        h.inlineMeta.visibility = if (inlineMetaEligible) View.VISIBLE else View.GONE

        if (borderless && !captionedImage) {
            // Time over the media sits on a translucent dark plate.
            h.meta.setTextColor(if (mine && read && !pending) 0xff65c7ff.toInt() else Color.WHITE)
            h.meta.background = rounded(0x99000000.toInt(), 999f)
            h.meta.setPadding(ctx.dp(7), ctx.dp(2), ctx.dp(6), ctx.dp(2))
        } else {
            h.meta.setTextColor(if (mine && read && !pending) Palette.BLUE else Palette.secondary(ctx))
            h.meta.background = null
            h.meta.setPadding(ctx.dp(4), ctx.dp(1), 0, 0)
        }
        // The inline time uses the same blue-when-read rule as the bottom-row time, without the
        // plate.
        h.inlineMeta.setTextColor(if (mine && read && !pending) Palette.BLUE else Palette.secondary(ctx))
        h.inlineMeta.background = null

        // The bottom row and the inline time are never shown together.
        h.bottomRow.visibility = if (inlineMetaEligible) View.GONE else View.VISIBLE
        h.bottomRow.setPadding(
            if (captionedImage) ctx.dp(9) else 0,
            if (captionedImage) 0 else ctx.dp(2),
            if (captionedImage) ctx.dp(8) else 0,
            if (captionedImage) ctx.dp(5) else 0,
        )
        (h.bottomRow.layoutParams as LinearLayout.LayoutParams).topMargin = 0
        // Setting layoutParams again makes the view apply the changed topMargin.
        h.bottomRow.layoutParams = h.bottomRow.layoutParams
        h.pin.visibility = if (m.optBoolean("pinned")) View.VISIBLE else View.GONE

        val attachmentId = m.optString("attachment_id")
        // Stops any earlier playback and hides every media view. The branches below then show only
        // what this message's kind needs.
        h.video.release()
        h.video.visibility = View.GONE
        h.videoProgress.visibility = View.GONE
        h.videoProgress.progress = 0f
        h.videoProgress.interactive = false
        h.image.visibility = View.GONE
        h.mediaFrame.visibility = View.GONE
        h.image.setImageDrawable(null)
        h.album.removeAllViews()
        h.album.visibility = View.GONE
        h.audio.visibility = if (kind == "audio") View.VISIBLE else View.GONE
        h.file.visibility = if (kind == "file") View.VISIBLE else View.GONE
        h.location.visibility = if (kind == "location") View.VISIBLE else View.GONE
        // Images are drawn only as album tiles; the single image view stays hidden.
        if (kind == "image") bindAlbum(h, m)
        if (kind == "video_note") {
            // Requires an attachment id that is neither blank nor the text "null"; otherwise the
            // video note shows no media.
            if (attachmentId.isNotBlank() && attachmentId != "null") {
                val expanded = m.optString("id") in expandedVideoIds
                val videoSize = videoNoteSize(ctx, expanded)
                // An expanded note is centred and drops the avatar, whoever sent it.
                if (expanded) {
                    h.messageRow.gravity = Gravity.CENTER_HORIZONTAL
                    h.avatar.visibility = View.GONE
                }
                h.mediaFrame.visibility = View.VISIBLE
                h.mediaFrame.layoutParams = LinearLayout.LayoutParams(videoSize, videoSize).apply {
                    bottomMargin = ctx.dp(4)
                }
                h.mediaFrame.setTag(R.id.swipe_back_exclusion, true)
                // Together with clipToOutline, this round background crops the video to a circle.
                h.mediaFrame.background = rounded(0xffd5dadd.toInt(), 999f)
                h.mediaFrame.clipToOutline = true
                h.videoProgress.visibility = if (expanded) View.VISIBLE else View.GONE
                bindVideoTouch(h, m, expanded)
                h.video.visibility = View.VISIBLE
                // Muting and looping both follow !expanded, the same as in animateVideoNote, so a
                // rebind keeps the current playback mode.
                loadVideo(
                    h.video,
                    attachmentId,
                    muted = !expanded,
                    loop = !expanded,
                    onCompletion = BoundVideoNoteCompletion(expanded, this, m),
                    onProgress = BoundVideoNoteProgress(expanded, h),
                )
            }
        }
        if (kind == "audio") {
            h.audio.bind(m)
            h.audio.setOnLongClickListener { onAction(m, h.audio, true); true }
        } else {
            // Non-audio rows release the audio view so a reused holder stops any earlier playback.
            h.audio.release()
        }
        if (kind == "file") {
            // The size suffix appears only for a positive size. For example 2048 bytes gives " · 2
            // КБ".
            val size = m.optLong("attachment_size_bytes").takeIf { it > 0 }?.let { " · ${formatBytes(it)}" }.orEmpty()
            h.file.text = "📎  ${m.optString("attachment_name").ifBlank { "Файл" }}$size"
            // In selection mode a tap selects; otherwise the file is fetched and offered to other
            // apps.
            h.file.setOnClickListener {
                if (selectedMessageIds.isNotEmpty()) onAction(m, h.file, false)
                else openFile(h.file, m)
            }
            h.file.setOnLongClickListener { onAction(m, h.file, true); true }
        }
        if (kind == "location") {
            h.location.bind(m) {
                if (selectedMessageIds.isNotEmpty()) onAction(m, h.location, false)
                else YandexLocationPreviewView.open(ctx, m)
            }
            h.location.setOnLongClickListener { onAction(m, h.location, true); true }
        }
        bindReactions(h, m)

        // Bubble width follows its content, capped at 76% of the screen width.
        val maxWidth = (ctx.resources.displayMetrics.widthPixels * 0.76f).toInt()
        // Each line of the text is measured without wrapping, and the reserved footer width is
        // added to the last line only. Long lines can measure past the cap and are clamped below.
        val lines = text.split('\n')
        val textWidth = lines.mapIndexed { index, line ->
            h.messageText.paint
                .measureText(line)
                .toInt() + if (inlineMetaEligible && index == lines.lastIndex) footerSafety else 0
        }.maxOrNull() ?: 0
        // Returns the widest line of a visible view, or 0 when the view is hidden.
        fun visibleLineWidth(view: TextView): Int =
            if (view.visibility != View.VISIBLE) 0 else view.text.toString().lineSequence().maxOfOrNull {
                view.paint.measureText(it).toInt()
            } ?: 0
        val contextWidth = maxOf(
            visibleLineWidth(h.sender),
            visibleLineWidth(h.forwarded),
            visibleLineWidth(h.reply),
        )
        // Estimates the reaction chips' width: 48dp for each chip, plus 14dp for each shown avatar
        // (at most 3), plus 22dp when its count exceeds 3. A chip with 2 users and count 2 takes
        // 76dp. A chip with 3 users and count 5 takes 48 + 42 + 22 = 112dp.
        val reactionsWidth = (0 until (m.optJSONArray("reactions")?.length() ?: 0)).sumOf { index ->
            val item = m.optJSONArray("reactions")?.optJSONObject(index)
            val users = item?.optJSONArray("users")
            val avatarCount = users?.let { it.length().coerceAtMost(3) } ?: 0
            ctx.dp(48 + avatarCount * 14 + if ((item?.optInt("count") ?: 0) > 3) 22 else 0)
        }
        // Media kinds get fixed widths. Text takes the widest of its text, the context lines, and
        // the reactions plus 54dp, then adds 19dp for padding. For example, a 120dp line gives
        // 139dp. The result is clamped between 58dp and 76% of the screen, or up to the expanded
        // size for video notes.
        val desired = when (kind) {
            "image" -> ctx.dp(278)
            "video_note" -> videoNoteSize(ctx, expandedVideoIds.contains(m.optString("id")))
            "audio" -> ctx.dp(242)
            "file" -> ctx.dp(242)
            "location" -> ctx.dp(270)
            else -> maxOf(textWidth, contextWidth, reactionsWidth + ctx.dp(54)) + ctx.dp(19)
        }.coerceIn(
            ctx.dp(58),
            if (kind == "video_note") videoNoteSize(ctx, true) else maxWidth,
        )
        h.bubble.layoutParams = LinearLayout.LayoutParams(desired, WRAP_CONTENT)

    }

    /**
     * Switches a video note between small and expanded without waiting for a rebind. It updates
     * expandedVideoIds, the row alignment and the touch handling, reloads the clip in the new
     * mode, tells the host, and then animates the size over 240ms.
     */
    private fun animateVideoNote(h: Holder, m: JSONObject, expanding: Boolean) {
        val ctx = h.root.context
        val id = m.optString("id")
        val position = h.bindingAdapterPosition
        // Does nothing once the holder has lost its position, so no id is added for a row that is
        // gone.
        if (position == RecyclerView.NO_POSITION) return
        if (expanding) expandedVideoIds.add(id) else expandedVideoIds.remove(id)
        val ownMessage = m.optString("sender_id") == ownId
        h.messageRow.gravity = if (expanding) Gravity.CENTER_HORIZONTAL else if (ownMessage)
            Gravity.END else Gravity.START
        if (expanding) h.avatar.visibility = View.GONE
        // Rebind touch handling for the new state.
        bindVideoTouch(h, m, expanding)
        // Starts from the frame's current width when it has been laid out, otherwise from the size
        // of the opposite state.
        val startSize = h.mediaFrame.width.takeIf { it > 0 } ?: videoNoteSize(ctx, !expanding)
        val endSize = videoNoteSize(ctx, expanding)
        // The small circle plays muted and looped; the expanded one plays once with sound.
        h.video.release()
        loadVideo(h.video, m.optString("attachment_id"), muted = !expanding, loop = !expanding,
            onCompletion = AnimateVideoNoteCompletion(expanding, this, id, m, h),
            onProgress = AnimateVideoNoteProgress(expanding, h))
        h.videoProgress.visibility = if (expanding) View.VISIBLE else View.GONE
        onVideoNoteState(m, expanding)
        // Each animation frame resizes both the media frame and the bubble, so the bubble keeps
        // its width in step with the circle.
        ValueAnimator.ofInt(startSize, endSize).apply {
            duration = 240
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                val size = animation.animatedValue as Int
                h.mediaFrame.layoutParams = LinearLayout.LayoutParams(size, size).apply { bottomMargin = ctx.dp(4) }
                h.bubble.layoutParams.width = size
                h.bubble.requestLayout()
            }
            addListener(AnimateVideoNoteEndListener(h))
            start()
        }
    }

    /**
     * An expanded note takes the smaller of 82% of the screen width and 360dp; a small note takes
     * 180dp. On a 1080px screen at density 3, 885px is under 1080px, so the expanded note is
     * 885px.
     */
    private fun videoNoteSize(c: Context, expanded: Boolean): Int =
        if (expanded) min((c.resources.displayMetrics.widthPixels * 0.82f).toInt(), c.dp(360))
        else c.dp(180)

    /**
     * Does nothing when the note is not expanded. Otherwise it tells the host and rebinds the row,
     * which then binds at the small size.
     */
    fun collapseVideoNote(m: JSONObject) {
        val id = m.optString("id")
        if (!expandedVideoIds.remove(id)) return
        onVideoNoteState(m, false)
        val pos = rows.indexOfFirst { it.optString("id") == id }
        if (pos >= 0) notifyItemChanged(pos)
    }

    /**
     * Handles all touches on a video note. The gesture state is held in locals captured by this
     * listener, so each call replaces both the listener and its state. A long press opens the
     * actions. In selection mode a tap selects. On a paused expanded note, a drag near the rim
     * seeks. A horizontal swipe on an expanded note dismisses it. A tap expands a small note or
     * pauses an expanded one.
     */
    private fun bindVideoTouch(h: Holder, m: JSONObject, expanded: Boolean) {
        val ctx = h.root.context
        var downX = 0f; var downY = 0f; var swiping = false; var seeking = false
        var longTriggered = false
        val longPress = Runnable {
            longTriggered = true
            onAction(m, h.mediaFrame, true)
        }
        h.mediaFrame.setOnTouchListener { view, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.x; downY = e.y; swiping = false; seeking = false; longTriggered = false
                    h.bubble.animate().cancel()
                    // The long press fires after the system timeout unless the finger moves over
                    // 10dp or lifts first.
                    view.postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
                    // Stops the list from taking over the gesture while the finger is on the
                    // video.
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.x - downX
                    if (hypot(dx, e.y - downY) > ctx.dp(10)) view.removeCallbacks(longPress)
                    // Seeking starts only on a paused expanded note and only within 46dp of the
                    // edge. For a 360dp circle with radius 180dp, touches more than 134dp from the
                    // centre seek.
                    if (expanded && h.video.isPaused() && !swiping) {
                        val cx = view.width / 2f; val cy = view.height / 2f
                        val radius = minOf(view.width, view.height) / 2f
                        val distance = hypot((e.x - cx).toDouble(), (e.y - cy).toDouble())
                        if (distance > radius - ctx.dp(46)) {
                            seeking = true
                            seekVideo(h, e)
                        }
                    }
                    // A swipe begins once horizontal travel passes 10dp and exceeds vertical
                    // travel, and it then follows the finger. Alpha fades with distance down to a
                    // floor of 0.45. For example, a swipe of half the width gives 1 - 0.5/1.35,
                    // about 0.63.
                    if (expanded && !seeking && (swiping || abs(dx) > ctx.dp(10) && abs(dx) > abs(e.y - downY))) {
                        swiping = true
                        h.bubble.translationX = dx
                        h.bubble.alpha = (1f - abs(dx) / (view.width * 1.35f)).coerceIn(0.45f, 1f)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    view.removeCallbacks(longPress)
                    val dx = e.x - downX
                    val radial = hypot(dx, e.y - downY)
                    // True when the finger travelled more than 10dp. Such a release does no tap
                    // action and skips performClick.
                    val dragged = radial > ctx.dp(10)
                    if (longTriggered) {
                        // The long press already opened the message actions.
                    } else if (selectedMessageIds.isNotEmpty()) {
                        onAction(m, h.mediaFrame, false)
                    } else if (seeking) {
                        seekVideo(h, e)
                    } else when {
                        // Past 23% of the width, the bubble flies off to the screen edge on that
                        // side, resets, and collapses the note. Shorter swipes spring back.
                        swiping && abs(dx) > view.width * 0.23f -> {
                            val target = if (dx >= 0) ctx.resources.displayMetrics.widthPixels.toFloat()
                                else -ctx.resources.displayMetrics.widthPixels.toFloat()
                            h.bubble.animate().translationX(target).alpha(0f).setDuration(170).withEndAction {
                                h.bubble.translationX = 0f; h.bubble.alpha = 1f
                                collapseVideoNote(m)
                            }.start()
                        }
                        swiping -> h.bubble.animate().translationX(0f).alpha(1f).setDuration(170).start()
                        dragged -> Unit
                        // A tap on an expanded note toggles pause and stores what togglePaused
                        // returns in the ring's interactive flag.
                        expanded -> h.videoProgress.interactive = h.video.togglePaused()
                        else -> animateVideoNote(h, m, true)
                    }
                    view.parent?.requestDisallowInterceptTouchEvent(false)
                    // performClick runs only for releases that did not travel.
                    if (!dragged) view.performClick()
                }
                // A cancelled gesture drops the pending long press and springs the bubble back.
                MotionEvent.ACTION_CANCEL -> {
                    view.removeCallbacks(longPress)
                    h.bubble.animate().translationX(0f).alpha(1f).setDuration(150).start()
                    view.parent?.requestDisallowInterceptTouchEvent(false)
                }
            }
            true
        }
    }

    /**
     * Maps the touch angle to a fraction of the clip, clockwise from the top. atan2 measures from
     * the right with y pointing down. Adding π/2 moves zero to the top, and +1 then % 1 folds
     * negative values into 0 to 1. Top gives 0, right 0.25, bottom 0.5, left 0.75. Upper-left at
     * -3π/4 gives -0.125 + 1 = 0.875.
     */
    private fun seekVideo(holder: Holder, e: MotionEvent) {
        val cx = holder.mediaFrame.width / 2f
        val cy = holder.mediaFrame.height / 2f
        val angle = atan2((e.y - cy).toDouble(), (e.x - cx).toDouble()).toFloat()
        holder.video.seekToFraction(((angle + PI.toFloat() / 2f) / (2f * PI.toFloat()) + 1f) % 1f)
    }

    /**
     * Uses the message's attachments array. Without one, it builds a single-item array from
     * attachment_id. At most 10 tiles are drawn, and an empty list leaves the album hidden.
     */
    private fun bindAlbum(h: Holder, m: JSONObject) {
        val ctx = h.root.context
        val attachments = m.optJSONArray("attachments") ?: JSONArray().also { legacy ->
            m.optString("attachment_id").takeIf { it.isNotBlank() }?.let {
                legacy.put(JSONObject().put("id", m.optString("attachment_id")))
            }
        }
        val count = attachments.length().coerceAtMost(10)
        if (count == 0) return
        h.album.visibility = View.VISIBLE
        h.album.columnCount = 2
        val tileHeight = 134
        // One image is 210dp tall. An even count has count/2 rows of 136dp, which is a 134dp tile
        // plus 1dp margins. An odd count adds a 150dp full-width first row. Five images give 136 ×
        // 2 + 150 = 422dp, and four give 272dp.
        h.album.layoutParams = LinearLayout.LayoutParams(
            ctx.dp(278),
            ctx.dp(when { count == 1 -> 210; count % 2 == 1 -> 136 * ((count - 1) / 2) + 150; else -> 136 * (count / 2) })
        )
        for (index in 0 until count) {
            val item = attachments.optJSONObject(index) ?: continue
            val tile = FrameLayout(ctx).apply {
                background = rounded(0xff273844.toInt(), ctx.dp(10).toFloat())
                clipToOutline = true
                outlineProvider = ViewOutlineProvider.BACKGROUND
            }
            val image = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            tile.addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            val localUri = item.optString("local_uri")
            val attachmentId = item.optString("id")
            // Without a progress value, a pending message counts as 0% and a sent one as 100%.
            // Below 100%, a percentage badge is drawn over the tile.
            val progress = item.optInt("progress", if (m.optBoolean("pending")) 0 else 100)
            if (progress < 100) {
                tile.addView(TextView(ctx).apply {
                    text = "$progress%"
                    textSize = 13f
                    gravity = Gravity.CENTER
                    setTextColor(Color.WHITE)
                    setBackground(rounded(0x99000000.toInt(), 999f))
                }, FrameLayout.LayoutParams(ctx.dp(52), ctx.dp(52), Gravity.CENTER))
            }
            // Outside selection mode a tap passes onMedia a copy of the message. The copy carries
            // the tapped tile's id as attachment_id and as _media_attachment_id, which mediaIndex
            // reads.
            tile.setOnClickListener {
                if (selectedMessageIds.isNotEmpty()) onAction(m, tile, false)
                else if (attachmentId.isNotBlank()) onMedia(JSONObject(m.toString()).put("attachment_id", attachmentId).put("_media_attachment_id", attachmentId))
            }
            tile.setOnLongClickListener { onAction(m, tile, true); true }
            // A single image, or the first of an odd count, spans both columns.
            val gridSpan = if (count == 1 || (count % 2 == 1 && index == 0)) 2 else 1
            h.album.addView(tile, GridLayout.LayoutParams().apply {
                // Zero width with column weight 1 lets the two columns share the album width
                // equally.
                width = 0; height = if (gridSpan > 1 && count > 1) ctx.dp(150) else if (count == 1) ctx.dp(210) else ctx.dp(tileHeight)
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, gridSpan, 1f)
                setMargins(ctx.dp(1), ctx.dp(1), ctx.dp(1), ctx.dp(1))
            })
            val action: (Bitmap) -> Unit = AlbumImageReadyCallback(count, h, this, m, ctx, tile)
            // A local URI, for example from a pending upload, is preferred over downloading by
            // attachment id. Both requests ask for size 420.
            if (localUri.isNotBlank()) MediaThumbnailLoader.loadLocal(image, Uri.parse(localUri), 420, action)
            else if (attachmentId.isNotBlank()) MediaThumbnailLoader.load(image, attachmentId, 420, action)
        }
    }

    /**
     * Rebuilds the reaction chips from scratch. Each chip has an emoji, up to three overlapping
     * user avatars and a "+N" counter. Chips whose emoji is in my_reactions get the highlighted
     * fill and a blue border.
     */
    private fun bindReactions(h: Holder, m: JSONObject) {
        val ctx = h.root.context
        h.reactions.removeAllViews()
        val items = m.optJSONArray("reactions") ?: JSONArray()
        val myEmojis = (m.optJSONArray("my_reactions") ?: JSONArray()).let { emojis ->
            (0 until emojis.length()).map(emojis::optString).toSet()
        }
        h.reactions.visibility = if (items.length() > 0) View.VISIBLE else View.GONE
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val emoji = item.optString("emoji")
            val selected = emoji in myEmojis
            val users = item.optJSONArray("users") ?: JSONArray()
            val totalCount = item.optInt("count")
            val chip = LinearLayout(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(ctx.dp(7), 0, ctx.dp(7), 0)
                background = rounded(
                    if (selected) (if (isDark(ctx)) 0xff25475c.toInt() else 0xffd9effa.toInt()) else (if (isDark(ctx)) 0xff2b3944.toInt() else 0xffedf1f4.toInt()),
                    999f,
                    if (selected) Palette.BLUE else Color.TRANSPARENT,
                    ctx.dp(1),
                )
                // Passes whether the reaction is already mine, so the host can tell adding from
                // removing.
                setOnClickListener { onReaction(m, emoji, selected) }
                setOnLongClickListener { onAction(m, this, true); true }
            }
            chip.addView(TextView(ctx).apply { text = emoji; textSize = 17f; gravity = Gravity.CENTER }, LinearLayout.LayoutParams(ctx.dp(27), ctx.dp(31)))
            if (users.length() > 0) {
                // Avatars are shifted 14dp apart, and a higher elevation draws each later one over
                // the one before.
                val visible = users.length().coerceAtMost(3)
                val stack = FrameLayout(ctx).apply { clipChildren = false; clipToPadding = false }
                for (userIndex in 0 until visible) {
                    val user = users.optJSONObject(userIndex) ?: continue
                    stack.addView(AvatarView(ctx).apply {
                        elevation = userIndex.toFloat()
                        bind(user.optString("display_name"), user.optString("avatar_url").takeUnless { it.isBlank() || it == "null" })
                    }, FrameLayout.LayoutParams(ctx.dp(24), ctx.dp(24)).apply { leftMargin = ctx.dp(userIndex * 14); gravity = Gravity.CENTER_VERTICAL })
                }
                // The stack is 24dp wide plus 14dp for each extra avatar, plus 1dp; three avatars
                // give 53dp.
                chip.addView(stack, LinearLayout.LayoutParams(ctx.dp(24 + (visible - 1) * 14 + 1), ctx.dp(30)))
            }
            // Shows how many reactors exceed three, so a count of 5 shows "+2".
            if (totalCount > 3) {
                chip.addView(TextView(ctx).apply {
                    text = "+${totalCount - 3}"
                    textSize = 11f
                    gravity = Gravity.CENTER
                    setTextColor(if (selected) Palette.BLUE else Palette.secondary(ctx))
                }, LinearLayout.LayoutParams(ctx.dp(25), ctx.dp(31)))
            }
            h.reactions.addView(chip, LinearLayout.LayoutParams(WRAP_CONTENT, ctx.dp(34)).apply { marginEnd = ctx.dp(4) })
        }
    }

    private fun loadThumb(view: ImageView, id: String) {
        MediaThumbnailLoader.load(view, id, 420)
    }

    /**
     * The first row, or a position with no row, always starts a series.
     */
    private fun isFirstInSeries(position: Int): Boolean {
        val current = rows.getOrNull(position) ?: return true
        val previous = rows.getOrNull(position - 1) ?: return true
        return !sameSeries(previous, current)
    }

    /**
     * The last row always ends a series.
     */
    private fun isLastInSeries(position: Int): Boolean {
        val current = rows.getOrNull(position) ?: return true
        val next = rows.getOrNull(position + 1) ?: return true
        return !sameSeries(current, next)
    }

    /**
     * Two messages form one series when they share a local day and a side, mine or not. Outside
     * groups, and for own messages, that is enough. In a group, other senders must also match by
     * sender_name, or by sender_id when the name is blank.
     */
    private fun sameSeries(earlier: JSONObject, later: JSONObject): Boolean {
        if (messageDate(earlier) != messageDate(later)) return false
        val mine = earlier.optString("sender_id") == ownId
        if (mine != (later.optString("sender_id") == ownId)) return false
        if (!group || mine) return true
        val previousId = earlier.optString("sender_name").ifBlank { earlier.optString("sender_id") }
        val currentId = later.optString("sender_name").ifBlank { later.optString("sender_id") }
        return previousId == currentId
    }

    private fun loadVideo(
        view: LoopingVideoView,
        attachmentId: String,
        muted: Boolean,
        loop: Boolean = true,
        onCompletion: (() -> Unit)? = null,
        onProgress: ((Float) -> Unit)? = null,
    ) {
        // The key combines the id, muting and looping, so the same clip requested in another mode
        // gets a different key.
        val requestKey = "$attachmentId:$muted:$loop"
        view.tag = requestKey
        // Missing callbacks become no-ops, and the first request is attempt 0.
        loadVideoRequest(view, attachmentId, requestKey, muted, loop, onCompletion ?: {}, onProgress ?: {}, 0)
    }

    // Fetches the clip off the main thread; VideoLoadRequest binds it while the view still wants it.
    internal fun loadVideoRequest(view: LoopingVideoView, attachmentId: String, requestKey: String, muted: Boolean, loop: Boolean, onCompletion: () -> Unit, onProgress: (Float) -> Unit, attempt: Int) {
        // Each request runs on its own new thread.
        thread(block = VideoLoadRequest(this, view, attachmentId, requestKey, muted, loop, onCompletion, onProgress, attempt))
    }

    /**
     * Runs on a background thread. It fetches the attachment into the cache, exposes it through
     * the FileProvider authority "<package>.files" with read permission, and posts a chooser to
     * the main thread. A failed fetch and a missing viewer app each post their own toast.
     */
    private fun openFile(button: TextView, m: JSONObject) = thread {
        runCatching {
            val file = MediaCache.fetch(button.context, m.getString("attachment_id"))
            val uri = FileProvider.getUriForFile(button.context, "${button.context.packageName}.files", file)
            // Falls back to a generic binary type when no content type is given.
            val open = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, m.optString("attachment_content_type", "application/octet-stream"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            button.post {
                runCatching {
                    button.context.startActivity(Intent.createChooser(open, "Открыть файл").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure {
                    Toast.makeText(button.context, "Нет приложения для открытия файла", Toast.LENGTH_LONG).show()
                }
            }
        }.onFailure {
            button.post { Toast.makeText(button.context, "Не удалось загрузить файл", Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * Uses 1024-based units. 512 gives "512 Б", 2048 gives "2 КБ", and 3,145,728 gives "3.0 МБ";
     * format uses the default locale, so the decimal separator may be a comma.
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1024L * 1024 -> "%.1f МБ".format(bytes / 1024.0 / 1024.0)
        bytes >= 1024 -> "%.0f КБ".format(bytes / 1024.0)
        else -> "$bytes Б"
    }

    /**
     * Replaces the rows with the server list. Pending local rows whose client_message_id is absent
     * from it are kept and appended after it. DiffUtil runs without move detection, then the same
     * rows list is cleared, refilled and the updates dispatched.
     */
    fun replace(values: List<JSONObject>) {
        val serverClientIds = values.map { it.optString("client_message_id") }.toSet()
        val unresolvedLocal = rows.filter { local ->
            local.optBoolean("pending") && local.optString("client_message_id") !in serverClientIds
        }
        val replacement = values + unresolvedLocal
        // The copy keeps the old contents apart from the list that is cleared and refilled.
        val oldRows = rows.toList()
        val diff = DiffUtil.calculateDiff(MessageDiffCallback(oldRows, replacement), false)
        rows.clear()
        rows.addAll(replacement)
        diff.dispatchUpdatesTo(this)
    }

    /**
     * Pending messages are always appended at the end.
     */
    fun addPending(value: JSONObject) {
        rows.add(value); notifyItemInserted(rows.lastIndex)
    }

    /**
     * Changes the stored JSON object in place and rebinds its row. An unknown client id is
     * ignored.
     */
    fun updatePending(clientId: String, attachments: JSONArray) {
        val index = rows.indexOfFirst { it.optString("client_message_id") == clientId }
        if (index >= 0) { rows[index].put("attachments", attachments); notifyItemChanged(index) }
    }


    fun item(position: Int): JSONObject? = rows.getOrNull(position)

    /**
     * Copies the list; the message objects themselves are shared.
     */
    fun snapshot(): List<JSONObject> = rows.toList()

    /**
     * Skips the full rebind when the selection has not changed.
     */
    fun setSelectedMessages(ids: Set<String>) {
        if (selectedMessageIds == ids) return
        selectedMessageIds.clear()
        selectedMessageIds.addAll(ids)
        notifyDataSetChanged()
    }

    /**
     * Returns the first row whose id is expanded, or -1.
     */
    fun expandedVideoPosition(): Int = rows.indexOfFirst { it.optString("id") in expandedVideoIds }

    fun collapseExpandedVideo() {
        val position = expandedVideoPosition()
        if (position >= 0) collapseVideoNote(rows[position])
    }

    fun positionOf(id: String): Int = rows.indexOfFirst { it.optString("id") == id }

    /**
     * Marks every own unread message as read in place and rebinds each of them.
     */
    fun markOwnRead() {
        rows.forEachIndexed { index, message ->
            if (message.optString("sender_id") == ownId && !message.optBoolean("read_by_all")) {
                message.put("read_by_all", true)
                notifyItemChanged(index)
            }
        }
    }

    /**
     * An incoming message replaces the row with the same id or the same client_message_id, which
     * covers a pending row echoed back by the server. Otherwise it is appended. Returns the row's
     * position.
     */
    fun applyRealtimeCreated(created: JSONObject): Int {
        val id = created.optString("id")
        val clientId = created.optString("client_message_id")
        val existing = rows.indexOfFirst {
            (id.isNotBlank() && it.optString("id") == id) || (clientId.isNotBlank() && it.optString("client_message_id") == clientId)
        }
        if (existing >= 0) {
            rows[existing] = created
            notifyItemChanged(existing)
            return existing
        }
        rows.add(created)
        notifyItemInserted(rows.lastIndex)
        // The row before may no longer end its series, so it is rebound too.
        if (rows.size > 1) notifyItemChanged(rows.lastIndex - 1)
        return rows.lastIndex
    }

    /**
     * Removes the row with this id and returns false when no such row exists.
     */
    fun applyRealtimeDeleted(messageId: String): Boolean {
        val index = positionOf(messageId)
        if (index < 0) return false
        rows.removeAt(index)
        notifyItemRemoved(index)
        // The neighbours are rebound: the row before may now end a series, the row after start a day or a series.
        if (index > 0) notifyItemChanged(index - 1); if (index < rows.size) notifyItemChanged(index)
        return true
    }

    /**
     * Merges the update into a copy of the stored message, letting the update's keys overwrite,
     * and stores the copy. Location messages get the "location" payload for a partial rebind;
     * others get a full rebind. Returns the merged message, or null when the id is unknown.
     */
    fun applyRealtimeUpdate(updated: JSONObject): JSONObject? {
        val index = positionOf(updated.optString("id"))
        if (index < 0) return null
        val merged = JSONObject(rows[index].toString())
        updated.keys().forEach { merged.put(it, updated.opt(it)) }
        rows[index] = merged
        notifyItemChanged(index, if (merged.optString("kind") == "location") "location" else "message")
        return merged
    }

    /**
     * Replaces the reaction list. my_reactions is taken from the update only when ownId made the
     * reaction, otherwise the stored one is kept. The "reactions" payload leads to a full bind.
     */
    fun applyRealtimeReaction(updated: JSONObject) {
        val index = positionOf(updated.optString("id"))
        if (index < 0) return
        val message = rows[index]
        val myReactions = if (updated.optString("reaction_actor_id") == ownId) updated.optJSONArray("my_reactions")
        else message.optJSONArray("my_reactions")
        message.put("reactions", updated.optJSONArray("reactions") ?: JSONArray())
        if (myReactions != null) message.put("my_reactions", myReactions)
        notifyItemChanged(index, "reactions")
    }

    /**
     * Lists every image and video note attachment in row order as a JSON string. An album adds one
     * item per attachment; a message without one adds its attachment_id. Each item records its
     * kind and message id.
     */
    fun mediaItems(): String =
        JSONArray().also { items ->
            rows.filter { it.optString("kind") in setOf("image", "video_note") }.forEach { message ->
                val album = message.optJSONArray("attachments")
                if (album != null && album.length() > 0) {
                    for (index in 0 until album.length()) album.optJSONObject(index)?.let {
                        items.put(JSONObject().put("id", it.optString("id")).put("kind", message.optString("kind")).put("message_id", message.optString("id")))
                    }
                } else items.put(JSONObject().put("id", message.optString("attachment_id")).put("kind", message.optString("kind")).put("message_id", message.optString("id")))
            }
        }.toString()

    /**
     * Finds a message's place in mediaItems, preferring the _media_attachment_id set by album
     * taps. Returns 0 when the id is not found.
     */
    fun mediaIndex(message: JSONObject): Int {
        val id = message.optString("_media_attachment_id", message.optString("attachment_id"))
        val items = JSONArray(mediaItems())
        for (index in 0 until items.length()) if (items.optJSONObject(index)?.optString("id") == id) return index
        return 0
    }

    /**
     * Gives the creation date in the device time zone. An unparseable timestamp counts as today.
     */
    private fun messageDate(value: JSONObject) = runCatching {
        OffsetDateTime.parse(value.optString("created_at"))
            .atZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
    }.getOrDefault(LocalDate.now())

    /**
     * Today and yesterday get fixed words. Other dates show day and month in Russian, add the year
     * outside the current year, and capitalise the first character.
     */
    private fun dateLabel(value: LocalDate): String {
        val today = LocalDate.now()
        return when (value) {
            today -> "Сегодня"
            today.minusDays(1) -> "Вчера"
            else -> value.format(DateTimeFormatter.ofPattern(if (value.year == today.year) "d MMMM" else "d MMMM yyyy", Locale("ru"))).replaceFirstChar { it.titlecase(Locale("ru")) }
        }
    }

    /**
     * Gives local 24-hour "HH:mm" time, or an empty string when parsing fails.
     */
    private fun formatTime(value: String): String = runCatching {
        OffsetDateTime.parse(value)
            .atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("HH:mm"))
    }.getOrDefault("")

    companion object {
        /** What a message of [kind] is called where its text would stand (reply previews, the chat list). */
        internal fun kindLabel(kind: String) = when (kind) {
            "image" -> "Фото"
            "video_note" -> "Видеосообщение"
            "audio" -> "Голосовое сообщение"
            "location" -> "Геопозиция"
            "file" -> "Файл"
            else -> "Сообщение"
        }

        // A mention needs 3 to 64 of [A-Za-z0-9_.-] after an "@" that does not follow one of those
        // characters; the group is the name without the "@".
        internal val mentionPattern = Regex("""(?<![A-Za-z0-9_.-])@([A-Za-z0-9_.-]{3,64})""")

        // The message text's touch handling, shared by MessageTouchListener; startX and startY
        // keep the down point across events.
        fun handleMessageTextTouch(startX: Ref.FloatRef, startY: Ref.FloatRef, context: Context, adapter: MessageAdapter, message: JSONObject, holder: Holder, view: View, event: MotionEvent): Boolean =
                when (event.actionMasked) {
                    // Records the down point and returns false, so the TextView still runs its own
                    // selection and long-press handling.
                    MotionEvent.ACTION_DOWN -> { startX.element = event.x; startY.element = event.y; false }
                    MotionEvent.ACTION_UP -> run {
                        // Clickable spans under the finger get the tap; a short tap
                        // elsewhere on the text opens the message actions.
                        val view = view as TextView
                        val spanned = view.text as? Spanned ?: return@run false
                        // Converts the touch to layout coordinates by removing the padding and
                        // adding the scroll.
                        val x = (event.x - view.totalPaddingLeft + view.scrollX).toInt()
                        val y = (event.y - view.totalPaddingTop + view.scrollY).toInt()
                        val layout = view.layout ?: return@run false
                        // Touches outside the text layout are left to the TextView.
                        if (x < 0 || y < 0 || y > layout.height) return@run false
                        val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
                            .coerceIn(0, spanned.length)
                        val span = spanned.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()
                        if (span != null) {
                            span.onClick(view); true
                        } else {
                            // A tap counts as short under 350ms and under 12dp of travel from the
                            // down point. Longer presses fall through to the TextView's text
                            // selection.
                            val shortTap = event.eventTime - event.downTime < 350L &&
                                kotlin.math.hypot((event.x - startX.element).toDouble(), (event.y - startY.element).toDouble()) < context.dp(12)
                            if (shortTap) {
                                adapter.onAction(message, holder.bubble, false)
                                true
                            } else false
                        }
                    }
                    else -> false
                }
    }
}
