/*
 * Checks that Prefs.set bounds each numeric limit to its range and keeps displayLimit no higher
 * than historyLimit. It also checks that resetToDefaults restores every StateFlow-exposed value,
 * both in memory and in storage. Fresh instances come from the private Context constructor, so
 * they show what was stored.
 */
package com.calvovik.clippin.data

import android.content.Context
import com.calvovik.clippin.AppTest
import kotlinx.coroutines.flow.StateFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun clampsLimitsAndCascadesDisplayLimit() {
        val p = Prefs.get(app)
        fun values() = listOf(p.historyLimit, p.displayLimit, p.pinLimit, p.bubbleSize, p.bubbleIconOpacity).map { it.value }
        // historyLimit 5000 clamps to 1000, pinLimit 0 to 1, bubbleSize 10 to 32, and opacity 0 to
        // 20. displayLimit stays at 25.
        p.set(p.historyLimit, 5000); p.set(p.pinLimit, 0); p.set(p.bubbleSize, 10); p.set(p.bubbleIconOpacity, 0)
        assertEquals(listOf(1000, 25, 1, 32, 20), values())
        // Lowering historyLimit to 20 pulls displayLimit down to 20. pinLimit 9 caps at 3, and
        // bubbleSize 99 caps at 80.
        p.set(p.historyLimit, 20); p.set(p.pinLimit, 9); p.set(p.bubbleSize, 99)
        assertEquals(listOf(20, 20, 3, 80, 20), values())
        p.set(p.displayLimit, 50)
        assertEquals(20, p.displayLimit.value)
        // Lower bounds: displayLimit 1 becomes 5, and historyLimit 1 becomes 10.
        p.set(p.displayLimit, 1); p.set(p.historyLimit, 1)
        assertEquals(listOf(10, 5), values().take(2))
    }

    @Test fun resetToDefaultsRestoresEveryValue() {
        val p = Prefs.get(app)
        val make = Prefs::class.java.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }
        val defaults = make.newInstance(app)
        p.set(p.historyLimit, 50); p.set(p.bubbleSize, 70); p.set(p.confirmClear, false)
        p.set(p.theme, AppTheme.DARK); p.set(p.bubbleBorder, BubbleBorder.entries.last())
        p.resetToDefaults()
        val reread = make.newInstance(app)
        // Reflects over every public getter that returns a StateFlow, so settings added later are
        // checked without editing this loop.
        for (get in Prefs::class.java.methods.filter { it.returnType == StateFlow::class.java }) {
            val want = (get.invoke(defaults) as StateFlow<*>).value
            assertEquals(get.name, want, (get.invoke(p) as StateFlow<*>).value)
            assertEquals(get.name, want, (get.invoke(reread) as StateFlow<*>).value)
        }
    }
}
