/*
 * Keeps the app's settings in one private SharedPreferences file and mirrors each setting in an
 * in-memory StateFlow, so observers react to changes while writes are persisted. Each property is
 * built once at construction by a helper that reads the stored value, or the default, and
 * registers the flow in a per-type map under its key. The set overloads find the key by matching
 * the identity of the flow passed in. They clamp ints to per-key ranges, save with apply and then
 * update the flow. One shared instance is created lazily through get.
 */
package com.calvovik.clippin.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Typed preferences exposed as StateFlows, so observers react to settings changes.
 */
class Prefs private constructor(context: Context) {

    /**
     * All settings live in this single private file, keyed by the same strings used for the flows.
     */
    private val sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * The set overloads find keys by reference in these maps, so only flows created by this class
     * can be written; any other flow is silently ignored.
     */
    private val intFlows = mutableMapOf<String, MutableStateFlow<Int>>()
    private val boolFlows = mutableMapOf<String, MutableStateFlow<Boolean>>()
    /**
     * Star-projected because it holds flows of several enum types; readers cast back to the
     * concrete type.
     */
    private val enumFlows = mutableMapOf<String, MutableStateFlow<*>>()

    // --- Limits ---
    val historyLimit: StateFlow<Int> = flow("historyLimit", 100)
    /**
     * Values loaded from storage are not clamped, so the ranges below, including displayLimit
     * staying at or below historyLimit, are enforced only when set is called.
     */
    val displayLimit: StateFlow<Int> = flow("displayLimit", 25)
    val pinLimit: StateFlow<Int> = flow("pinLimit", 3)

    // --- Capture behaviour ---
    val ignoreDuplicates: StateFlow<Boolean> = flow("ignoreDuplicates", true)
    val trimWhitespace: StateFlow<Boolean> = flow("trimWhitespace", false)
    val skipShortClips: StateFlow<Boolean> = flow("skipShortClips", false)
    val maxClipLength: StateFlow<Int> = flow("maxClipLength", 0)

    // --- Interaction ---
    val copyFeedback: StateFlow<Boolean> = flow("copyFeedback", true)
    val confirmClear: StateFlow<Boolean> = flow("confirmClear", true)
    val moveToTopOnCopy: StateFlow<Boolean> = flow("moveToTopOnCopy", false)

    // --- Appearance ---
    val theme: StateFlow<AppTheme> = enumFlow("theme", AppTheme.SYSTEM, AppTheme::valueOf)
    val density: StateFlow<RowDensity> = enumFlow("density", RowDensity.STANDARD, RowDensity::valueOf)
    val showLineBadge: StateFlow<Boolean> = flow("showLineBadge", true)
    val showSourceApp: StateFlow<Boolean> = flow("showSourceApp", true)

    // --- System / quick access ---
    val quickAccessNotification: StateFlow<Boolean> = flow("quickAccessNotification", false)

    // --- Paste bubble ---
    val bubbleEnabled: StateFlow<Boolean> = flow("bubbleEnabled", false)
    val pasteDirectly: StateFlow<Boolean> = flow("pasteDirectly", true)
    val bubbleOnlyWhenTyping: StateFlow<Boolean> = flow("bubbleOnlyWhenTyping", true)
    val bubbleIcon: StateFlow<BubbleIcon> = enumFlow("bubbleIcon", BubbleIcon.CLIPBOARD, BubbleIcon::valueOf)
    val bubbleColor: StateFlow<BubbleColor> = enumFlow("bubbleColor", BubbleColor.INDIGO, BubbleColor::valueOf)

    // Look & style customisation of the bubble.
    val bubbleSize: StateFlow<Int> = flow("bubbleSize", 48)          // 32..80
    val bubbleOpacity: StateFlow<Int> = flow("bubbleOpacity", 92)    // 0..100
    val bubbleIconOpacity: StateFlow<Int> = flow("bubbleIconOpacity", 100) // 20..100
    val bubbleBorderWidth: StateFlow<Int> = flow("bubbleBorderWidth", 2) // 0..8
    val bubbleBorder: StateFlow<BubbleBorder> =
        enumFlow("bubbleBorder", BubbleBorder.AUTO, BubbleBorder::valueOf)
    val bubbleCorner: StateFlow<Int> = flow("bubbleCorner", 50)      // 0..50

    // --- Sync ---
    val syncSend: StateFlow<Boolean> = flow("syncSend", true)
    val syncReceive: StateFlow<Boolean> = flow("syncReceive", true)
    val notifyOnRemoteClip: StateFlow<Boolean> = flow("notifyOnRemoteClip", true)

    // ---------------------------------------------------------------------

    private fun flow(key: String, default: Int) =
        intFlows.getOrPut(key) { MutableStateFlow(sp.getInt(key, default)) }

    /**
     * getOrPut returns the existing flow if the key was already registered, so a second
     * declaration of the same key would share its flow and keep the first default.
     */
    private fun flow(key: String, default: Boolean) =
        boolFlows.getOrPut(key) { MutableStateFlow(sp.getBoolean(key, default)) }

    private fun <T : Enum<T>> enumFlow(key: String, default: T, parse: (String) -> T): StateFlow<T> {
        @Suppress("UNCHECKED_CAST")
        return enumFlows.getOrPut(key) {
            // Null when the key was never written.
            val stored = sp.getString(key, null)
            // valueOf throws for a stored name that matches no constant; runCatching turns that
            // into null, so the default is used instead.
            MutableStateFlow<T>(stored?.let { runCatching { parse(it) }.getOrNull() } ?: default)
        } as StateFlow<T>
    }

    // --- Writers (also update the live flow) ---

    fun set(flow: StateFlow<Int>, value: Int) {
        // Linear search comparing flow references.
        val key = intFlows.entries.firstOrNull { it.value === flow }?.key ?: return
        val clamped = clamp(key, value)
        // apply writes to disk in the background, and the flow is updated right after, so
        // observers see the new value without waiting for the disk write.
        sp.edit().putInt(key, clamped).apply()
        // The flow is updated before the check below, so the recursive clamp already reads the new
        // history limit. For example, with historyLimit 100 and displayLimit 25, setting history
        // to 5 clamps to 10, then displayLimit 25 > 10 triggers set(displayLimit, 10), which is
        // clamped to 5..10 and gives 10.
        intFlows[key]?.value = clamped
        // Keep display limit no bigger than the history limit.
        if (key == "historyLimit" && displayLimit.value > clamped) {
            set(displayLimit, clamped)
        }
    }

    fun set(flow: StateFlow<Boolean>, value: Boolean) {
        val key = boolFlows.entries.firstOrNull { it.value === flow }?.key ?: return
        sp.edit().putBoolean(key, value).apply()
        boolFlows[key]?.value = value
    }

    /**
     * Enum values take no clamping; any constant of the type is accepted.
     */
    fun <T : Enum<T>> set(flow: StateFlow<T>, value: T) {
        val key = enumFlows.entries.firstOrNull { it.value === flow }?.key ?: return
        sp.edit().putString(key, value.name).apply()
        @Suppress("UNCHECKED_CAST")
        (enumFlows[key] as MutableStateFlow<T>).value = value
    }

    /**
     * Keys with no branch pass through unchanged. The upper bound for displayLimit is the live
     * historyLimit value, not a constant.
     */
    private fun clamp(key: String, value: Int): Int = when (key) {
        "historyLimit" -> value.coerceIn(10, 1000)
        "displayLimit" -> value.coerceIn(5, historyLimit.value)
        "pinLimit" -> value.coerceIn(1, 3)
        "maxClipLength" -> value.coerceIn(0, 1_000_000)
        "bubbleSize" -> value.coerceIn(32, 80)
        "bubbleOpacity" -> value.coerceIn(0, 100)
        "bubbleIconOpacity" -> value.coerceIn(20, 100)
        "bubbleBorderWidth" -> value.coerceIn(0, 8)
        "bubbleCorner" -> value.coerceIn(0, 50)
        else -> value
    }

    /** Restores every setting to its default value. */
    fun resetToDefaults() {
        // Clearing removes every stored key, so future reads fall back to defaults. The defaults
        // below are repeated by hand and must be kept in step with the property declarations, or
        // the live flows and a fresh start would disagree.
        sp.edit().clear().apply()
        intFlows["historyLimit"]?.value = 100
        intFlows["displayLimit"]?.value = 25
        intFlows["pinLimit"]?.value = 3
        intFlows["maxClipLength"]?.value = 0
        boolFlows["ignoreDuplicates"]?.value = true
        boolFlows["trimWhitespace"]?.value = false
        boolFlows["skipShortClips"]?.value = false
        boolFlows["copyFeedback"]?.value = true
        boolFlows["confirmClear"]?.value = true
        boolFlows["moveToTopOnCopy"]?.value = false
        boolFlows["showLineBadge"]?.value = true
        boolFlows["showSourceApp"]?.value = true
        boolFlows["quickAccessNotification"]?.value = false
        boolFlows["bubbleEnabled"]?.value = false
        boolFlows["pasteDirectly"]?.value = true
        boolFlows["bubbleOnlyWhenTyping"]?.value = true
        intFlows["bubbleSize"]?.value = 48
        intFlows["bubbleOpacity"]?.value = 92
        intFlows["bubbleIconOpacity"]?.value = 100
        intFlows["bubbleBorderWidth"]?.value = 2
        @Suppress("UNCHECKED_CAST")
        (enumFlows["bubbleBorder"] as? MutableStateFlow<BubbleBorder>)?.value = BubbleBorder.AUTO
        intFlows["bubbleCorner"]?.value = 50
        @Suppress("UNCHECKED_CAST")
        (enumFlows["bubbleIcon"] as? MutableStateFlow<BubbleIcon>)?.value = BubbleIcon.CLIPBOARD
        @Suppress("UNCHECKED_CAST")
        (enumFlows["bubbleColor"] as? MutableStateFlow<BubbleColor>)?.value = BubbleColor.INDIGO
        boolFlows["syncSend"]?.value = true
        boolFlows["syncReceive"]?.value = true
        boolFlows["notifyOnRemoteClip"]?.value = true
        @Suppress("UNCHECKED_CAST")
        (enumFlows["theme"] as? MutableStateFlow<AppTheme>)?.value = AppTheme.SYSTEM
        @Suppress("UNCHECKED_CAST")
        (enumFlows["density"] as? MutableStateFlow<RowDensity>)?.value = RowDensity.STANDARD
    }

    companion object {
        private const val FILE = "clippin_prefs"

        /**
         * Volatile, together with the second null check inside synchronized, means that racing
         * threads build only one Prefs and see it fully constructed.
         */
        @Volatile
        private var instance: Prefs? = null

        fun get(context: Context): Prefs =
            instance ?: synchronized(this) {
                // The application context is stored, so the singleton does not hold an Activity.
                // Later calls ignore the context they pass.
                instance ?: Prefs(context.applicationContext).also { instance = it }
            }
    }
}
