/*
 * Shared view and formatting helpers for the messenger screens: density conversion, theme
 * detection, system bar insets, gradient and rounded backgrounds, a top bar builder, avatar colors
 * and Russian-language chat time and presence labels. The layout helpers call each other: topBar
 * reads topSystemInset, which uses systemBarInset, and it paints with brandGradient. Theme-aware
 * pieces read AppSettings and Palette against the passed Context. The time helpers turn ISO offset
 * timestamps into the device's local time and fall back to fixed text when parsing fails.
 */
package com.ralvevan.messenger

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Converts dp to pixels and truncates the result, so 56 dp at density 2.75 gives 154 px.
 */
fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/**
 * A stored "dark" forces dark and "light" forces light; any other value follows the system
 * night-mode flag.
 */
fun Context.isDark(): Boolean {
    val mode = AppSettings.theme(this)
    return mode == "dark" || (mode != "light" && resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
}

// On edge-to-edge devices prefer the real window insets, then the system dimension resource.
private fun Context.systemBarInset(statusBar: Boolean, fallbackResource: String): Int {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && this is Activity) {
        val rootInsets = ViewCompat.getRootWindowInsets(window.decorView)
        val edgeToEdgeInset = if (statusBar) {
            rootInsets?.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars())?.top ?: 0
        } else {
            rootInsets?.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
        }
        if (edgeToEdgeInset > 0) return edgeToEdgeInset
    }

    // Below API 35 there is no fallback, so the inset is 0. On API 35 and later, a non-Activity
    // context or a zero window inset falls through to the named android dimen.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return 0
    val id = resources.getIdentifier(fallbackResource, "dimen", "android")
    return if (id != 0) resources.getDimensionPixelSize(id) else 0
}

fun Context.topSystemInset(): Int = systemBarInset(statusBar = true, fallbackResource = "status_bar_height")

fun Context.bottomSystemInset(): Int = systemBarInset(statusBar = false, fallbackResource = "navigation_bar_height")

/**
 * The first color stop matches the status bar color set in telegramWindow, so the top bar blends
 * into the status bar.
 */
fun brandGradient(radius: Float = 0f): GradientDrawable =
    GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(0xFF073DA8.toInt(), 0xFF087EE5.toInt(), 0xFF19D9E6.toInt()),
    ).apply { cornerRadius = radius }

/**
 * An unrecognised style falls to the else branch. "classic" uses one Palette color twice, which
 * gives a flat fill.
 */
internal fun chatGradient(context: Context, style: String): GradientDrawable =
    when (style) {
        "classic" -> GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(Palette.chat(context), Palette.chat(context)),
        )
        "mist" -> GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            if (context.isDark()) intArrayOf(0xFF17212B.toInt(), 0xFF243746.toInt()) else intArrayOf(0xFFF2F5F7.toInt(), 0xFFDFE9F0.toInt()),
        )
        "midnight" -> GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(0xFF071A39.toInt(), 0xFF073658.toInt(), 0xFF07516A.toInt()),
        )
        else -> GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            if (context.isDark()) intArrayOf(0xFF0B1D3C.toInt(), 0xFF083849.toInt()) else intArrayOf(0xFFE4F1FF.toInt(), 0xFFDCFBF7.toInt()),
        )
    }

fun rounded(color: Int, radius: Float, strokeColor: Int? = null, strokeWidth: Int = 1): GradientDrawable =
    GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
        if (strokeColor != null) setStroke(strokeWidth, strokeColor)
    }

fun Activity.telegramWindow() {
    window.statusBarColor = 0xFF073DA8.toInt()
    window.navigationBarColor = Palette.panel(this)
    // Clearing every flag removes any light-status-bar or light-nav-bar appearance, so bar icons
    // draw in their default color.
    window.decorView.systemUiVisibility = 0
}

fun vertical(context: Context): LinearLayout =
    LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Palette.screen(context))
    }

fun topBar(
    context: Context,
    title: String,
    leading: String = "☰",
    onLeading: (() -> Unit)? = null,
    trailing: String? = null,
    onTrailing: (() -> Unit)? = null,
): LinearLayout {
    // The status bar inset becomes top padding and is added to the minimum height. With gravity
    // BOTTOM, the 56 dp action row sits below the status bar and is not covered by it.
    val statusInset = context.topSystemInset()
    return LinearLayout(context).apply {
        gravity = Gravity.BOTTOM
        setPadding(context.dp(4), statusInset, context.dp(4), 0)
        background = brandGradient()
        minimumHeight = context.dp(56) + statusInset
        addView(topBarAction(context, leading, onLeading), LinearLayout.LayoutParams(context.dp(56), context.dp(56)))
        val titleView = TextView(context).apply {
            text = title
            textSize = 20f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
        }
        addView(titleView, LinearLayout.LayoutParams(0, context.dp(56), 1f))
        // The trailing action is added only when its text is given. A title with no trailing
        // action stretches to the right edge through its weight of 1.
        if (trailing != null) {
            addView(topBarAction(context, trailing, onTrailing), LinearLayout.LayoutParams(context.dp(56), context.dp(56)))
        }
    }
}

private fun topBarAction(context: Context, text: String, onClick: (() -> Unit)?): TextView =
    TextView(context).apply {
        this.text = text
        textSize = 26f
        gravity = Gravity.CENTER
        setTextColor(0xFFFFFFFF.toInt())
        isClickable = onClick != null
        setOnClickListener { onClick?.invoke() }
    }

internal fun avatarColor(label: String): Int {
    // Masking off the sign bit keeps a negative hashCode in range 0..5. A hash of -7 becomes
    // 2147483641, which gives index 1. The same label always gets the same color.
    val index = (label.hashCode() and Int.MAX_VALUE) % 6
    return intArrayOf(
        0xFFE17076.toInt(),
        0xFF7A9BD1.toInt(),
        0xFF5FB6A8.toInt(),
        0xFFB07BC8.toInt(),
        0xFFE3A34F.toInt(),
        0xFF5AA8D8.toInt(),
    )[index]
}

/**
 * A timestamp from today shows as hours and minutes, one from earlier this year as day and Russian
 * short month, and older ones as a numeric date. Any parse failure returns an empty string.
 */
internal fun formatChatTime(timestamp: String): String = runCatching {
    val date = OffsetDateTime.parse(timestamp).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
    val now = OffsetDateTime.now().atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
    val formatter = when {
        date.toLocalDate() == now.toLocalDate() -> DateTimeFormatter.ofPattern("HH:mm")
        date.year == now.year -> DateTimeFormatter.ofPattern("d MMM", Locale("ru"))
        else -> DateTimeFormatter.ofPattern("dd.MM.yy")
    }
    date.format(formatter)
}.getOrDefault("")

fun presenceLabel(online: Boolean, lastSeen: String?): String {
    if (online) return "в сети"
    // The literal text "null" is treated like a missing value.
    if (lastSeen.isNullOrBlank() || lastSeen == "null") return "был(а) давно"
    return runCatching {
        val date = OffsetDateTime.parse(lastSeen).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
        val now = OffsetDateTime.now().atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
        // Whole days are truncated. Something 3 days 20 hours ago gives 3, which is not above 3,
        // so it reaches the date branch. The return exits presenceLabel itself, because
        // runCatching is inline.
        val days = Duration.between(date, now).toDays()
        if (days > 3) return "был(а) давно"
        when {
            date.toLocalDate() == now.toLocalDate() -> "был(а) сегодня в ${date.format(DateTimeFormatter.ofPattern("HH:mm"))}"
            date.toLocalDate() == now.toLocalDate().minusDays(1) -> "был(а) вчера в ${date.format(DateTimeFormatter.ofPattern("HH:mm"))}"
            else -> "был(а) ${date.format(DateTimeFormatter.ofPattern(if (date.year == now.year) "d MMM в HH:mm" else "d MMM yyyy в HH:mm", Locale("ru")))}"
        }
    }.getOrDefault("был(а) недавно")
}

fun spacer(context: Context, height: Int): View =
    View(context).apply {
        // The 1 px width and LinearLayout params assume a LinearLayout parent, where only the dp
        // height matters.
        layoutParams = LinearLayout.LayoutParams(1, context.dp(height))
    }
