/*
 * Builds and animates a left-side navigation drawer inside a full-screen translucent Dialog over
 * HomeActivity. show assembles a root holding a dimming shade and a panel with a profile header,
 * menu rows and a security card. It then reveals the panel in one of three ways: a slide-in
 * animation, a gesture-driven controller, or instantly. Menu rows, the profile row and the
 * security card all close the drawer first and run their action only after the dialog is
 * dismissed. The theme button snapshots the screen, flips the stored theme and calls show again on
 * the same dialog, and a reveal overlay animates from that snapshot. A per-call closing flag,
 * shared by close and switchThemeFrom, makes sure only one teardown or rebuild starts.
 */
package com.ralvevan.messenger

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

internal object HomeDrawer {
    /**
     * Destination callbacks for the drawer entries. Each one is handed to close as its
     * after-action, so it runs only once the slide-out has finished and the dialog has been
     * dismissed.
     */
    data class Actions(
        val chats: () -> Unit,
        val newChat: () -> Unit,
        val newGroup: () -> Unit,
        val contacts: () -> Unit,
        val findUser: () -> Unit,
        val profile: () -> Unit,
        val settings: () -> Unit,
        val security: () -> Unit
    )

    /**
     * Returned by show only when interactive is true. update receives a raw drag distance in
     * pixels, which show's callback divides by the drawer width. finish(true) settles the drawer
     * open, and finish(false) runs the normal close.
     */
    class GestureController(
    private val progressCallback: (Float) -> Unit,
    private val finishCallback: (Boolean) -> Unit
) {
        fun update(distancePx: Float) {
            progressCallback(distancePx)
        }

        fun finish(open: Boolean) {
            finishCallback(open)
        }
    }

    /**
     * icon is a drawable resource id. title is both the label and the key that isActive compares
     * against the current screen title.
     */
    private data class Item(val icon: Int, val title: String, val action: () -> Unit)

    /**
     * Screen image captured just before a theme switch. centerX and centerY are the theme button's
     * centre in root coordinates and serve as the reveal origin.
     */
    data class ThemeTransition(
        val snapshot: Bitmap,
        val centerX: Int,
        val centerY: Int
    )

    /**
     * When existingDialog is given, the dialog is reused: no window feature is requested, show()
     * is not called, and the reveal runs immediately. The return value is non-null only for
     * interactive calls.
     */
    internal fun show(
        activity: HomeActivity,
        user: JSONObject,
        connected: Boolean,
        currentTitle: String,
        actions: Actions,
        animateOpen: Boolean = true,
        existingDialog: Dialog? = null,
        transitionOnShow: ThemeTransition? = null,
        interactive: Boolean = false,
        initialProgress: Float = 0f
    ): GestureController? {
        val dark = isDark(activity)
        /**
         * Width is 76% of the screen, capped by dp(activity, 360). For example, a 1080 px-wide
         * screen gives 820 px, unless the cap is smaller.
         */
        val drawerWidth = minOf((activity.resources.displayMetrics.widthPixels * 0.76f).toInt(), dp(activity, 360))
        val dialog: Dialog = existingDialog ?: Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
        /**
         * requestWindowFeature must come before any content is set, so it is only called on a
         * fresh dialog. A reused dialog already has content.
         */
        if (existingDialog == null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }

        val root = FrameLayout(activity).apply {
            setBackgroundColor(Color.TRANSPARENT)
            isClickable = true
        }
        /**
         * Full-screen black layer whose alpha follows drawer progress, reaching 0.52 when fully
         * open. Being clickable, it catches taps outside the panel and closes the drawer.
         */
        val shade = View(activity).apply {
            setBackgroundColor(Color.BLACK)
            alpha = 0f
            isClickable = true
        }
        root.addView(shade, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val sheetColor = if (dark) 0xFF0F1724.toInt() else Color.WHITE
        /**
         * The panel itself stays transparent. The header and the scroll host each paint their own
         * background with a 28 dp right-side corner.
         */
        val panel = RightRoundedLinearLayout(activity, dp(activity, 28)).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.TRANSPARENT)
            elevation = dp(activity, 22).toFloat()
            isClickable = true
        }
        val panelParams = FrameLayout.LayoutParams(drawerWidth, MATCH_PARENT, Gravity.START)
        root.addView(panel, panelParams)

        /**
         * Set by the first close or theme switch so later taps, back presses or gesture finishes
         * do nothing. Each call to show has its own flag.
         */
        var closing = false
        /**
         * Maps progress to position: 0 puts the panel fully off-screen at -drawerWidth with no
         * shade, and 1 puts it at 0 with shade 0.52. With drawerWidth 820 and progress 0.25,
         * translationX is -615 and the shade alpha is 0.13. Values outside 0..1 are clamped.
         */
        fun applyGestureProgress(progress: Float) {
            val clamped = progress.coerceIn(0f, 1f)
            panel.translationX = -drawerWidth.toFloat() * (1f - clamped)
            shade.alpha = 0.52f * clamped
        }

        /**
         * The shade fades in 230 ms while the panel slides out in 240 ms. The dismissal and the
         * after-action wait for the panel's end action, so an action never runs while the drawer
         * is still visible. A repeated call returns at once, so a double tap cannot run two
         * actions.
         */
        fun close(after: (() -> Unit)? = null) {
            if (closing) return
            closing = true
            shade.animate().alpha(0f).setDuration(230L).setInterpolator(AccelerateInterpolator()).start()
            panel.animate()
                .translationX(-drawerWidth.toFloat())
                .setDuration(240L)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction {
                    dialog.dismiss()
                    after?.invoke()
                }
                .start()
        }

        /**
         * A 410 px drag on an 820 px drawer becomes progress 0.5. Settling open clears
         * FLAG_NOT_FOCUSABLE only when the animation ends, so the window can take key input, such
         * as Back, from then on.
         */
        val gestureController = if (interactive) {
            GestureController(
                { applyGestureProgress(it / drawerWidth.toFloat()) },
                { open ->
                    if (open) {
                        shade.animate().alpha(0.52f).setDuration(170L).setInterpolator(DecelerateInterpolator()).start()
                        panel.animate()
                            .translationX(0f)
                            .setDuration(180L)
                            .setInterpolator(DecelerateInterpolator(1.45f))
                            .withEndAction { dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) }
                            .start()
                    } else {
                        close()
                    }
                }
            )
        } else {
            null
        }

        shade.setOnClickListener { close() }
        /**
         * Only the up event of Back is consumed. This runs the animated close instead of the
         * dialog's own immediate dismissal.
         */
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                close()
                true
            } else {
                false
            }
        }

        /**
         * Captures the current screen and stores the opposite theme. It then rebuilds the drawer
         * into the same dialog, fully open and non-interactive, with a ThemeTransition for the
         * reveal. Setting closing first keeps a close from starting on the old views during the
         * rebuild.
         */
        fun switchThemeFrom(source: View) {
            if (closing) return
            closing = true
            val location = IntArray(2)
            val rootLocation = IntArray(2)
            source.getLocationOnScreen(location)
            root.getLocationOnScreen(rootLocation)
            // Converts the button's centre from screen to root coordinates. A 132 px button at
            // screen (700, 120), with root at (0, 0), gives a centre of (766, 186).
            val centerX = location[0] - rootLocation[0] + source.width / 2
            val centerY = location[1] - rootLocation[1] + source.height / 2
            // The root must already be laid out, because Bitmap.createBitmap rejects a zero width
            // or height. The activity's decor view is drawn first and the drawer on top, so the
            // snapshot shows both.
            val snapshot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(snapshot)
            activity.window.decorView.draw(canvas)
            root.draw(canvas)
            // Cancels any pending press-scale animation on the button and restores its normal
            // size.
            source.animate().cancel()
            source.scaleX = 1f
            source.scaleY = 1f
            // The value written under "theme" is the inverse of the dark flag read at the start of
            // this call.
            AppSettings.prefs(activity).edit()
                .putString("theme", if (dark) "light" else "dark").apply()
            activity.applyDrawerThemeInPlace()
            // The recursive call replaces the dialog's content with a fresh root built from the
            // new theme. The old root, including its closing flag, is simply dropped.
            show(
                activity,
                user,
                connected,
                currentTitle,
                actions,
                animateOpen = false,
                existingDialog = dialog,
                transitionOnShow = ThemeTransition(snapshot, centerX, centerY),
                interactive = false,
                initialProgress = 0f
            )
        }

        panel.addView(
            profileHeader(activity, user, connected, drawerWidth, dark, { close(it) }, { switchThemeFrom(it) }, actions),
            LinearLayout.LayoutParams(MATCH_PARENT, dp(activity, 196))
        )

        /**
         * Takes all height below the 196 dp header through its weight. isFillViewport together
         * with the layout listener below lets the list fill it even when the list's content is
         * short.
         */
        val scrollHost = ScrollView(activity).apply {
            isFillViewport = true
            clipToPadding = false
            isVerticalScrollBarEnabled = false
            background = bottomRightRounded(sheetColor, dp(activity, 28).toFloat())
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        }
        val list = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // The bottom padding is a 12 dp base plus bottomSystemInset(activity).
            setPadding(
                dp(activity, 16), dp(activity, 14),
                dp(activity, 16),
                dp(activity, 12) + bottomSystemInset(activity)
            )
            setBackgroundColor(Color.TRANSPARENT)
        }
        /**
         * These titles are compared with currentTitle through isActive to highlight the current
         * screen.
         */
        val upperItems = listOf(
            Item(R.drawable.ic_chats, "Чаты", actions.chats),
            Item(R.drawable.ic_compose_chat, "Новая беседа", actions.newChat),
            Item(R.drawable.ic_group_add, "Новая группа", actions.newGroup),
            Item(R.drawable.ic_contacts, "Контакты", actions.contacts),
            Item(R.drawable.ic_search_people, "Найти пользователя", actions.findUser)
        )
        /**
         * Each row closes the drawer and then runs its own Item's action.
         */
        upperItems.forEach { item ->
            list.addView(menuRow(activity, item, isActive(item.title, currentTitle), dark) { close(item.action) }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        list.addView(divider(activity, dark), LinearLayout.LayoutParams(MATCH_PARENT, 1).apply {
            topMargin = dp(activity, 7); bottomMargin = dp(activity, 7)
        })
        listOf(
            Item(R.drawable.ic_profile, "Мой профиль", actions.profile),
            Item(R.drawable.ic_settings, "Настройки", actions.settings)
        ).forEach { item ->
            list.addView(menuRow(activity, item, isActive(item.title, currentTitle), dark) { close(item.action) }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        // Weighted spacer pushes the security card to the bottom of the list.
        list.addView(View(activity), LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        /**
         * The security card has a fixed 72 dp height and sits below the weighted spacer, so it
         * lands at the bottom whenever there is spare height.
         */
        list.addView(securityCard(activity, dark) { close(actions.security) }, LinearLayout.LayoutParams(MATCH_PARENT, dp(activity, 72)).apply {
            topMargin = dp(activity, 12)
        })
        scrollHost.addView(list, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        /**
         * Keeps the list at least as tall as the viewport after every layout, so the spacer has
         * room to expand. When the items are taller than the viewport, the list simply scrolls.
         */
        scrollHost.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            list.minimumHeight = scrollHost.height
        }
        panel.addView(scrollHost, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        /**
         * On a reused dialog this replaces the previous root entirely.
         */
        dialog.setContentView(root)
        /**
         * The dimming comes from the shade view, not the window, so FLAG_DIM_BEHIND is cleared.
         * The layout flags let content extend under the status bar, which is why the theme button
         * adds the status bar height to its top margin. The navigation bar takes the sheet colour.
         */
        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            setLayout(-1, -1)
            setGravity(Gravity.TOP or Gravity.START)
            statusBarColor = Color.TRANSPARENT
            navigationBarColor = sheetColor
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            // While a drag is in progress the window does not take key focus. finish(true) clears
            // the flag once the drawer settles open.
            if (interactive) addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }

        /**
         * Runs after the window exists, which is why it sets the full-size layout again.
         * Interactive mode only places the panel at initialProgress and waits for the controller.
         * animateOpen slides the panel in over about 285 ms. Otherwise the drawer appears fully
         * open, which is the theme-rebuild path.
         */
        val revealAfterShow = {
            dialog.window?.setLayout(-1, -1)
            if (interactive) {
                applyGestureProgress(initialProgress)
            } else if (animateOpen) {
                panel.translationX = -drawerWidth.toFloat()
                shade.animate().alpha(0.52f).setDuration(280L).setInterpolator(DecelerateInterpolator()).start()
                panel.animate().translationX(0f).setDuration(285L).setInterpolator(DecelerateInterpolator(1.55f)).start()
            } else {
                panel.translationX = 0f
                shade.alpha = 0.52f
            }
            transitionOnShow?.let { transition ->
                val overlay = ThemeRevealOverlay(
                    activity,
                    transition.snapshot,
                    transition.centerX,
                    transition.centerY
                ).apply {
                    // Keep the reveal overlay above every other view of the drawer.
                    elevation = dp(activity, 1000).toFloat()
                    translationZ = dp(activity, 1000).toFloat()
                }
                // The overlay is added last and given a very high elevation and translationZ.
                // Without that, the panel's 22 dp elevation would draw the panel above it.
                root.addView(overlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                overlay.bringToFront()
                // start is posted so it runs after the overlay has been attached to the root.
                overlay.post { overlay.start() }
            }
        }
        /**
         * A new dialog must wait for its show callback before it can be positioned. A reused
         * dialog is already on screen, so the reveal runs immediately.
         */
        if (existingDialog == null) {
            dialog.setOnShowListener { revealAfterShow() }
            dialog.show()
        } else {
            revealAfterShow()
        }
        return gestureController
    }

    /**
     * Builds the gradient header: background art, a theme toggle in the top-right corner, and a
     * clickable profile row along the bottom. close takes the action to run after dismissal, and
     * switchTheme receives the tapped view so the reveal can centre on it.
     */
    private fun profileHeader(
        activity: HomeActivity,
        user: JSONObject,
        connected: Boolean,
        drawerWidth: Int,
        dark: Boolean,
        close: (() -> Unit) -> Unit,
        switchTheme: (View) -> Unit,
        actions: Actions
    ): FrameLayout {
        // If display_name is missing, the name falls back to "Пользователь". A missing username
        // yields an empty string, so only "@" is shown.
        val name = user.optString("display_name", "Пользователь")
        val username = user.optString("username")
        val header = FrameLayout(activity).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFF03142F.toInt(), 0xFF06275C.toInt(), 0xFF083D92.toInt())
            ).apply {
                // Corner radii come as x/y pairs in the order top-left, top-right, bottom-right,
                // bottom-left. Only top-right is rounded here, matching the panel's right edge.
                cornerRadii = floatArrayOf(0f, 0f, dp(activity, 28).toFloat(), dp(activity, 28).toFloat(), 0f, 0f, 0f, 0f)
            }
        }
        header.addView(DrawerHeaderArtView(activity), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val themeButton = FrameLayout(activity).apply {
            background = rounded(0x17FFFFFF, dp(activity, 23).toFloat(), 0x24FFFFFF, dp(activity, 1))
            elevation = dp(activity, 7).toFloat()
            isClickable = true
            isFocusable = true
        }
        themeButton.addView(ImageView(activity).apply {
            // The icon shows the theme the button switches to.
            setImageResource(if (dark) R.drawable.ic_theme_sun else R.drawable.ic_theme_moon)
            imageTintList = ColorStateList.valueOf(Color.WHITE)
            setPadding(dp(activity, 11), dp(activity, 11), dp(activity, 11), dp(activity, 11))
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        pressFeedback(themeButton)
        // Passes the button itself so the snapshot's reveal centre is this button.
        themeButton.setOnClickListener { switchTheme(themeButton) }
        header.addView(themeButton, FrameLayout.LayoutParams(dp(activity, 44), dp(activity, 44), Gravity.TOP or Gravity.END).apply {
            // Because the window lays out under the status bar, the button is pushed down by the
            // status bar height plus 13 dp. If the dimension is not found, only the 13 dp applies.
            topMargin = systemBarDimension(activity, "status_bar_height") + dp(activity, 13); rightMargin = dp(activity, 18)
        })

        val profileRow = FrameLayout(activity).apply { isClickable = true; isFocusable = true }
        pressFeedback(profileRow)
        // Tapping anywhere on the row closes the drawer and then opens the profile.
        profileRow.setOnClickListener { close(actions.profile) }

        val avatarHolder = FrameLayout(activity)
        val avatarRing = FrameLayout(activity).apply {
            setPadding(dp(activity, 3), dp(activity, 3), dp(activity, 3), dp(activity, 3))
            background = rounded(Color.TRANSPARENT, dp(activity, 42).toFloat(), 0xFF168CFF.toInt(), dp(activity, 2))
        }
        avatarRing.addView(AvatarView(activity).apply {
            val avatar = user.optString("avatar_url")
            // Android's JSONObject.optString returns the text "null" for a JSON null, so that
            // value and blank strings are both passed to the avatar as no URL.
            bind(name, if (avatar.isBlank() || avatar == "null") null else avatar)
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The 82 dp ring sits inside an 88 dp holder.
        avatarHolder.addView(avatarRing, FrameLayout.LayoutParams(dp(activity, 82), dp(activity, 82), Gravity.TOP or Gravity.START))
        profileRow.addView(avatarHolder, FrameLayout.LayoutParams(dp(activity, 88), dp(activity, 88), Gravity.CENTER_VERTICAL or Gravity.START).apply {
            leftMargin = dp(activity, 20)
        })

        val textColumn = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.TRANSPARENT)
        }
        textColumn.addView(TextView(activity).apply {
            text = name; textSize = 20f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.WHITE)
            maxLines = 1; includeFontPadding = false
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        textColumn.addView(TextView(activity).apply {
            text = "@$username"; textSize = 14.5f; setTextColor(0xADFFFFFF.toInt()); includeFontPadding = false
            setPadding(0, dp(activity, 3), 0, dp(activity, 7))
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        textColumn.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(activity, 10), 0, dp(activity, 11), 0)
            // Pill colours follow the connection state: translucent green when connected, faint
            // white otherwise.
            background = rounded(if (connected) 0x1A27C979 else 0x12FFFFFF, dp(activity, 16).toFloat(), if (connected) 0xA627C979.toInt() else 0x38FFFFFF, dp(activity, 1))
            addView(TextView(activity).apply {
                text = if (connected) "Онлайн" else "Нет соединения"; textSize = 13f; typeface = Typeface.DEFAULT_BOLD
                setTextColor(if (connected) 0xFF41DD91.toInt() else 0xFFC8D0DB.toInt()); gravity = Gravity.CENTER; includeFontPadding = false
            }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(activity, 27)))
        }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(activity, 28)))
        // The text column starts 116 dp in, past the avatar, and its width leaves room on the
        // right for the chevron.
        profileRow.addView(textColumn, FrameLayout.LayoutParams(drawerWidth - dp(activity, 160), WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.START).apply {
            leftMargin = dp(activity, 116)
        })
        profileRow.addView(ImageView(activity).apply {
            setImageResource(R.drawable.ic_chevron_right)
            imageTintList = ColorStateList.valueOf(0xE6FFFFFF.toInt()); setPadding(dp(activity, 7), dp(activity, 7), dp(activity, 7), dp(activity, 7))
        }, FrameLayout.LayoutParams(dp(activity, 32), dp(activity, 32), Gravity.CENTER_VERTICAL or Gravity.END).apply { rightMargin = dp(activity, 14) })
        header.addView(profileRow, FrameLayout.LayoutParams(MATCH_PARENT, dp(activity, 108), Gravity.BOTTOM).apply { bottomMargin = dp(activity, 10) })
        return header
    }

    /**
     * Builds one menu row: a ripple background, a 44 dp icon tile, a title that takes the
     * remaining width, and a chevron. When active is true, the row gets a tinted background, a
     * highlighted tile and a bold blue title.
     */
    private fun menuRow(
        activity: Context,
        item: Item,
        active: Boolean,
        dark: Boolean,
        click: () -> Unit
    ): LinearLayout {
        val row = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(activity, 56)
            setPadding(dp(activity, 8), 0, dp(activity, 6), 0)
            // The third RippleDrawable argument is a mask that keeps the ripple inside the 17 dp
            // rounded shape. When the row is not active, its content is transparent.
            background = RippleDrawable(
                ColorStateList.valueOf(if (dark) 0x20FFFFFF else 0x160D6EFD),
                if (active) {
                    if (dark) rounded(0x24197EF5, dp(activity, 17).toFloat()) else
                        GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xFFF3F8FF.toInt(), 0xFFEAF3FF.toInt()))
                            .apply { cornerRadius = dp(activity, 17).toFloat() }
                } else ColorDrawable(Color.TRANSPARENT),
                rounded(Color.WHITE, dp(activity, 17).toFloat())
            )
            isClickable = true; isFocusable = true
        }
        pressFeedback(row)
        row.addView(FrameLayout(activity).apply {
            // Tile fill and outline are chosen from three cases: active in light mode, any row in
            // dark mode, or inactive in light mode.
            background = rounded(if (active && !dark) 0xEAFFFFFF.toInt() else if (dark) 0xFF172233.toInt() else 0xFFF5F8FC.toInt(), dp(activity, 14).toFloat(), if (active && !dark) 0xFFD4E6FF.toInt() else if (dark) 0x18FFFFFF else 0x0A8A94A6, dp(activity, 1))
            addView(ImageView(activity).apply {
                setImageResource(item.icon); imageTintList = ColorStateList.valueOf(0xFF147CEC.toInt())
                setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10))
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }, LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)).apply { marginEnd = dp(activity, 12) })
        row.addView(TextView(activity).apply {
            text = item.title; textSize = 16.5f; includeFontPadding = false
            typeface = if (active) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            setTextColor(if (active) 0xFF147CEC.toInt() else if (dark) 0xFFF5F7FA.toInt() else 0xFF111827.toInt())
            // Long titles wrap onto at most two lines. The zero width with weight 1 keeps the
            // chevron pinned to the right edge.
            gravity = Gravity.CENTER_VERTICAL; maxLines = 2
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        row.addView(ImageView(activity).apply {
            setImageResource(R.drawable.ic_chevron_right)
            imageTintList = ColorStateList.valueOf(if (active) 0xFF147CEC.toInt() else 0xFF8A94A6.toInt())
            setPadding(dp(activity, 6), dp(activity, 6), dp(activity, 6), dp(activity, 6))
        }, LinearLayout.LayoutParams(dp(activity, 30), dp(activity, 30)))
        row.setOnClickListener { click() }
        return row
    }

    /**
     * Builds the same layout as menuRow but with an always-visible outlined card and two lines of
     * text. It has no active state. strongOutline is shared by the card and its icon tile.
     */
    private fun securityCard(activity: Context, dark: Boolean, click: () -> Unit): LinearLayout {
        val strongOutline = if (dark) 0x18FFFFFF else 0xFFE2E8F0.toInt()
        val row = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(activity, 8), 0, dp(activity, 6), 0)
            background = RippleDrawable(
                ColorStateList.valueOf(if (dark) 0x20FFFFFF else 0x160D6EFD),
                rounded(if (dark) 0xFF172233.toInt() else 0xFFF7F9FC.toInt(), dp(activity, 17).toFloat(), strongOutline, dp(activity, 1)),
                rounded(Color.WHITE, dp(activity, 17).toFloat())
            )
            isClickable = true; isFocusable = true
        }
        pressFeedback(row)
        row.addView(FrameLayout(activity).apply {
            background = rounded(if (dark) 0xFF1D2C40.toInt() else Color.WHITE, dp(activity, 14).toFloat(), strongOutline, dp(activity, 1))
            addView(ImageView(activity).apply {
                setImageResource(R.drawable.ic_security_shield); imageTintList = ColorStateList.valueOf(0xFF147CEC.toInt())
                setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10))
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }, LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)).apply { marginEnd = dp(activity, 11) })
        row.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.TRANSPARENT)
            addView(TextView(activity).apply {
                text = "Безопасность и выход"; textSize = 15.5f; typeface = Typeface.DEFAULT_BOLD
                setTextColor(if (dark) 0xFFF5F7FA.toInt() else 0xFF111827.toInt()); includeFontPadding = false
            })
            addView(TextView(activity).apply {
                text = "Управление аккаунтом, выход"; textSize = 12.5f; setTextColor(0xFF8A94A6.toInt())
                includeFontPadding = false; setPadding(0, dp(activity, 3), 0, 0)
            })
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        row.addView(ImageView(activity).apply {
            setImageResource(R.drawable.ic_chevron_right)
            imageTintList = ColorStateList.valueOf(0xFF8A94A6.toInt()); setPadding(dp(activity, 6), dp(activity, 6), dp(activity, 6), dp(activity, 6))
        }, LinearLayout.LayoutParams(dp(activity, 30), dp(activity, 30)))
        row.setOnClickListener { click() }
        return row
    }

    private fun divider(activity: Context, dark: Boolean) = View(activity).apply {
        setBackgroundColor(if (dark) 0x14FFFFFF else 0xFFE8EDF4.toInt())
    }

    /**
     * A title matches itself exactly. "Чаты" also counts as active while the screen title shows a
     * connection state. For example, a current title of "Соединение…" highlights the Чаты row.
     */
    private fun isActive(item: String, current: String): Boolean =
        item == current || (item == "Чаты" && current in setOf("Чаты", "Соединение…", "Нет подключения"))

    /**
     * Only the bottom-right corner (the third x/y pair) is rounded. This matches the header's
     * top-right corner and gives the panel a rounded right edge.
     */
    private fun bottomRightRounded(color: Int, radius: Float): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, radius, radius, 0f, 0f)
    }

    private fun systemBarDimension(activity: Context, name: String): Int {
        // Looks up the framework dimension by name. getIdentifier returns 0 when the name is
        // unknown, and then the function returns 0 pixels.
        val id = activity.resources.getIdentifier(name, "dimen", "android")
        return if (id != 0) activity.resources.getDimensionPixelSize(id) else 0
    }

    // Scales the view down slightly while it is pressed.
    private fun pressFeedback(target: View) {
        // Returning false lets the view's own touch handling still run, so ripples and click
        // listeners keep working. ACTION_CANCEL restores the scale when a parent, such as the
        // scroll view, takes over the gesture.
        target.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN ->
                    view.animate().scaleX(.98f).scaleY(.98f).setDuration(80L).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    view.animate().scaleX(1f).scaleY(1f).setDuration(120L).start()
            }
            false
        }
    }
}
