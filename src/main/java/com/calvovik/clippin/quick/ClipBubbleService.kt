package com.calvovik.clippin.quick

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.calvovik.clippin.capture.ClipAccessibilityService
import com.calvovik.clippin.data.Clip
import com.calvovik.clippin.data.ClipRepository
import com.calvovik.clippin.data.Prefs
import com.calvovik.clippin.ui.MainActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop

/**
 * Floating clip bubble, drawn as an app-level overlay. The bubble is dragged by a touch
 * listener that adjusts its WindowManager.LayoutParams manually (FLAG_NOT_FOCUSABLE, set in
 * showBubble()), and the panel is dismissed on an outside touch (FLAG_WATCH_OUTSIDE_TOUCH,
 * set in showPanel()).
 */
class ClipBubbleService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var wm: WindowManager
    private lateinit var repo: ClipRepository
    private lateinit var prefs: Prefs

    private var bubble: View? = null
    private var panel: View? = null
    private val overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

    // The bubble's last position (kept across rebuilds), and when the panel was last dismissed.
    private var bubbleX = 0
    /**
     * A negative value means the bubble has never been placed, and showBubble() then moves it 220
     * dp from the top.
     */
    private var bubbleY = -1
    private var lastDismissAt = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
        repo = ClipRepository.get(this)
        prefs = Prefs.get(this)
        createChannel()
        // Called before the permission check because a service started with
        // startForegroundService() must call startForeground() promptly, even if it stops itself
        // right after.
        startForeground(NOTIF_ID, notification())
        // Without the overlay permission addView() would throw, so stop instead of showing the bubble.
        if (!isAllowed(this)) { stopSelf(); return }
        showBubble()
        // Rebuild the bubble (not just recolor it in place) on any appearance change, since
        // size and border changes need a fresh window and drawable.
        scope.launch {
            combine<Any, Unit>(
                prefs.bubbleIcon, prefs.bubbleColor, prefs.bubbleSize, prefs.bubbleOpacity,
                prefs.bubbleCorner, prefs.bubbleIconOpacity, prefs.bubbleBorderWidth, prefs.bubbleBorder
            ) { _ -> }.drop(1).collect { rebuildBubble() }
        }
        // Hide the bubble when the focused field isn't a text input, if the setting is on.
        // Only honors the hide when the accessibility service is actually running — without it,
        // editableFocused.value stays false forever and the bubble would never show at all.
        scope.launch {
            combine(prefs.bubbleOnlyWhenTyping, ClipAccessibilityService.editableFocused) { onlyTyping, editable ->
                !onlyTyping || editable || !ClipAccessibilityService.isRunning()
            }.collect { setBubbleVisible(it) }
        }
    }

    private fun setBubbleVisible(visible: Boolean) {
        // Never hide the bubble out from under an open panel.
        val v = visible || panel != null
        bubble?.visibility = if (v) View.VISIBLE else View.GONE
    }

    private fun rebuildBubble() {
        // A missing bubble counts as visible, since null is never equal to GONE.
        val wasVisible = bubble?.visibility != View.GONE
        // Removal is best effort. A view that is no longer attached would throw, and the rebuild
        // should still go on.
        bubble?.let { runCatching { wm.removeView(it) } }
        bubble = null
        // The overlay permission can be revoked while the service runs, and addView() would then
        // throw.
        if (isAllowed(this)) {
            showBubble()
            setBubbleVisible(wasVisible)
        }
    }

    override fun onDestroy() {
        // Cancel the collectors first so neither can rebuild or re-show the bubble after its view
        // is removed below.
        scope.cancel()
        removePanel()
        bubble?.let { runCatching { wm.removeView(it) } }
        bubble = null
        super.onDestroy()
    }

    private fun showBubble() {
        val sizeDp = prefs.bubbleSize.value
        val size = dp(sizeDp)
        val bubbleColor = prefs.bubbleColor.value
        val borderWidthDp = prefs.bubbleBorderWidth.value
        val borderColorHex = prefs.bubbleBorder.value.hex(bubbleColor)

        // Two sibling views stacked inside one touch target: the shape and the glyph. Each has
        // its own alpha, so the icon-opacity and bubble-opacity settings stay independent.
        val circle = View(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // For example, a 50 setting on a 150 px bubble gives a 75 px radius, which makes a
                // full circle.
                cornerRadius = size * (prefs.bubbleCorner.value / 100f) // corner roundness as a percentage of the size
                setColor(Color.parseColor(bubbleColor.hex))
                if (borderWidthDp > 0) setStroke(dp(borderWidthDp), Color.parseColor(borderColorHex))
            }
            // Settings run as percentages, so 80 gives an alpha of 0.8.
            alpha = prefs.bubbleOpacity.value / 100f
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val icon = TextView(this).apply {
            text = prefs.bubbleIcon.value.glyph
            gravity = Gravity.CENTER
            // The glyph scales with the bubble. A size of 56 gives about 23.5 sp.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeDp * 0.42f)
            alpha = prefs.bubbleIconOpacity.value / 100f
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val container = FrameLayout(this).apply {
            addView(circle)
            addView(icon)
        }

        if (bubbleY < 0) bubbleY = dp(220)
        val lp = WindowManager.LayoutParams(
            size, size, overlayType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START; x = bubbleX; y = bubbleY }

        val handler = Handler(Looper.getMainLooper())
        var downX = 0f; var downY = 0f; var startX = 0; var startY = 0
        var moved = false; var longPressed = false
        // Setting longPressed keeps the ACTION_UP that ends this press from also toggling the
        // panel.
        val longPress = Runnable { longPressed = true; openApp() }
        val longPressTimeout = ViewConfiguration.getLongPressTimeout().toLong()

        container.setOnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Deltas come from raw screen coordinates because the window itself moves
                    // under the finger, and view-relative coordinates would shift along with it.
                    downX = e.rawX; downY = e.rawY; startX = lp.x; startY = lp.y
                    moved = false; longPressed = false
                    handler.postDelayed(longPress, longPressTimeout)
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = (e.rawX - downX).toInt(); val dy = (e.rawY - downY).toInt()
                    // A 6 dp slop separates a tap from a drag. Once a drag starts, every later
                    // move follows the finger with no threshold.
                    if (moved || Math.abs(dx) > dp(6) || Math.abs(dy) > dp(6)) {
                        if (!moved) handler.removeCallbacks(longPress) // moved too far to be a long-press
                        moved = true
                        // Position is the start plus the total offset, not a running sum. For
                        // example, a start of 40 px and a 100 px drag gives 140.
                        lp.x = startX + dx; lp.y = startY + dy
                        bubbleX = lp.x; bubbleY = lp.y
                        // Best effort, because the view may already have been removed by a rebuild
                        // mid-drag.
                        runCatching { wm.updateViewLayout(container, lp) }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    handler.removeCallbacks(longPress)
                    if (!moved && !longPressed) togglePanel() // short tap = pick a clip; long-press = open app
                }
                // A cancelled gesture is neither a tap nor a long-press, so it only drops the
                // pending long-press.
                MotionEvent.ACTION_CANCEL -> handler.removeCallbacks(longPress)
                else -> return@setOnTouchListener false
            }
            true
        }
        wm.addView(container, lp)
        bubble = container
        // New view — apply the current hide state immediately rather than waiting for the next
        // StateFlow emission, so the bubble doesn't flash visible for a frame when a rebuild
        // happens while the focused field isn't a text input.
        setBubbleVisible(!prefs.bubbleOnlyWhenTyping.value || ClipAccessibilityService.editableFocused.value || !ClipAccessibilityService.isRunning())
    }


    private fun openApp() {
        removePanel()
        runCatching {
            val i = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(i)
        }.onFailure { Toast.makeText(this, "Couldn't open ClipPin", Toast.LENGTH_SHORT).show() }
    }

    private fun togglePanel() {
        // A tap on the bubble right after an outside-touch dismissal must not reopen the panel.
        if (panel == null && System.currentTimeMillis() - lastDismissAt >= 250) showPanel() else removePanel()
    }

    private fun removePanel() {
        // lastDismissAt changes only when a panel actually existed, so closing nothing doesn't
        // block the next tap.
        panel?.let { runCatching { wm.removeView(it) }; lastDismissAt = System.currentTimeMillis() }
        panel = null
    }

    private fun showPanel() {
        val pad = dp(8)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(Color.parseColor("#1C1C1E")); setStroke(dp(1), Color.parseColor("#3A3A3C")) }
            setPadding(pad, dp(10), pad, dp(10))
        }
        // Header with close (X)
        root.addView(header())

        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // These are snapshots taken when the panel opens. The list doesn't refresh while it stays
        // open.
        val pinned = repo.pinned.value
        // Only the newest displayLimit history entries are shown. A limit of 20 shows the first
        // 20.
        val recent = repo.history.value.take(prefs.displayLimit.value)
        // One counter runs across both sections, so the row shading keeps alternating past the
        // RECENT label.
        var index = 0
        if (pinned.isNotEmpty()) { list.addView(label("PINNED")); pinned.forEach { list.addView(row(it, pinned = true, index = index++)) } }
        if (recent.isNotEmpty()) { list.addView(label("RECENT")); recent.forEach { list.addView(row(it, pinned = false, index = index++)) } }
        if (pinned.isEmpty() && recent.isEmpty()) list.addView(label("Nothing copied yet"))
        val scroll = ScrollView(this).apply { addView(list); layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(360)) }
        root.addView(scroll)

        // The panel always opens at a fixed spot, 12 dp by 160 dp, wherever the bubble has been
        // dragged.
        val lp = WindowManager.LayoutParams(
            dp(300), WindowManager.LayoutParams.WRAP_CONTENT, overlayType,
            // FLAG_WATCH_OUTSIDE_TOUCH makes a tap outside this panel arrive as ACTION_OUTSIDE,
            // which closes the panel.
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START; x = dp(12); y = dp(160) }

        root.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_OUTSIDE) { removePanel(); true } else false
        }

        // panel is set only after addView() returns, so a failed add leaves it null and the next
        // tap tries again.
        wm.addView(root, lp); panel = root
    }

    private fun header(): View = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(TextView(context).apply {
            text = "ClipPin"; setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            setPadding(dp(8), 0, 0, dp(6))
        })
        addView(TextView(context).apply {
            text = "✕"; setTextColor(Color.parseColor("#8E8E93"))
            setPadding(dp(10), 0, dp(10), dp(6))
            setOnClickListener { removePanel() }
        })
    }

    private fun label(t: String) = TextView(this).apply {
        text = t; setTextColor(Color.parseColor("#8E8E93")); setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
        setPadding(dp(8), dp(8), dp(8), dp(2))
    }

    private fun row(clip: Clip, pinned: Boolean, index: Int) = TextView(this).apply {
        // Only the first line of the trimmed text is shown. Blank text gives an empty row apart
        // from any pin prefix.
        text = (if (pinned) "\uD83D\uDCCC  " else "") + clip.text.trim().lineSequence().firstOrNull().orEmpty()
        setBackgroundColor(Color.parseColor(if (index % 2 == 0) "#26262B" else "#1C1C1E")) // alternating rows
        setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        // Always single-line with end-ellipsis, so the panel stays a compact picker.
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setPadding(dp(10), dp(10), dp(10), dp(10))
        setOnClickListener {
            // The panel closes before the paste or copy, whatever the outcome.
            removePanel()
            // Paste straight into the focused field if that setting is on; otherwise just set
            // the clipboard.
            if (prefs.pasteDirectly.value) {
                ClipAccessibilityService.pasteIntoFocusedField(this@ClipBubbleService, clip.text) { pasted ->
                    Toast.makeText(this@ClipBubbleService, if (pasted) "Pasted" else "Copied — no text field was focused, so long-press and Paste", Toast.LENGTH_SHORT).show()
                }
            } else {
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("ClipPin", clip.text))
                Toast.makeText(this@ClipBubbleService, "Copied — long-press and Paste", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The result is truncated, not rounded. At a density of 2.75, 6 dp gives 16.5, which becomes
     * 16 px.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private fun createChannel() {
        // The channel has to exist before startForeground() posts a notification on it.
        val ch = NotificationChannel(CHANNEL_ID, "Floating bubble", NotificationManager.IMPORTANCE_MIN)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
    }

    private fun notification(): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        val stopPi = PendingIntent.getBroadcast(this, 0, Intent(this, BubbleControlReceiver::class.java).setAction(BubbleControlReceiver.ACTION_OFF),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("ClipPin bubble")
            .setContentText("Tap the bubble to pick a clip · long-press to open ClipPin")
            .setSmallIcon(android.R.drawable.ic_menu_edit)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Turn off", stopPi).build())
            .build()
    }

    companion object {
        private const val NOTIF_ID = 2
        private const val CHANNEL_ID = "clippin_bubble"

        fun isAllowed(context: Context) = Settings.canDrawOverlays(context)

        fun start(context: Context) {
            // Without the overlay permission this does nothing, so no foreground service starts
            // only to stop at once.
            if (!isAllowed(context)) return
            context.startForegroundService(Intent(context, ClipBubbleService::class.java))
        }

        fun stop(context: Context) { context.stopService(Intent(context, ClipBubbleService::class.java)) }

        fun requestPermission(context: Context) {
            context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
