/*
 * Robolectric tests for LuckyBoxPanelLayout, inflated from its layout into a bare activity: they
 * check view binding, the go button's click and enabled handling, where the lights sit after
 * layout, and the timing of the light blinking and the go button wobble. Each test builds a fresh
 * instance, which inflates the panel and collects its 21 lights. Time only moves when the paused
 * main looper is idled. watch samples panel state on every frame of a probe animator, so one call
 * both advances the clock and records what happened along the way.
 */
package com.bralerix.plugin.luckybox

import android.animation.AnimationHandler
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LuckyBoxPanelLayoutTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        .apply { setContentView(R.layout.lucky_box_panel) }
    private val go = activity.findViewById<ImageView>(R.id.iv_btn_go)
    private val panel = go.parent as LuckyBoxPanelLayout
    /**
     * Indices 0–15 are frame lights 1–16 and indices 16–20 are base lights 1–5, matching the ids
     * built in light.
     */
    private val lights = (1..16).map { light("frame", it) } + (1..5).map { light("base", it) }
    /**
     * The pattern restarts for each row, so frame lights 1, 3, …, 15 and base lights 1, 3 and 5
     * are the lit ones.
     */
    private val even = List(16) { it % 2 == 0 } + List(5) { it % 2 == 0 }
    private val flipped = even.map { !it }

    init {
        // Runs only what is already due, without moving the clock, so every test starts from a
        // settled panel.
        idle(0)
    }

    private fun light(row: String, number: Int) =
        panel.findViewById<ImageView>(activity.resources.getIdentifier("iv_panel_${row}_light_$number", "id", activity.packageName))

    private fun lit() = lights.map { it.isActivated }

    /**
     * Advances the main looper's clock by ms and runs every task and animation frame due within
     * that span.
     */
    private fun idle(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))

    // Robolectric runs a started animator's frames through within one idle, so a probe animator
    // samples the panel on each frame for ms, then runs atEnd and samples once more.
    private fun <T> watch(ms: Long, atEnd: () -> Unit = {}, sample: () -> T): List<T> {
        val samples = mutableListOf<T>()
        ValueAnimator.ofInt(0, 1).apply {
            duration = ms
            // One sample per frame; the sample added in onAnimationEnd comes after atEnd, so the
            // last element shows the state after atEnd.
            addUpdateListener { samples += sample() }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    atEnd()
                    samples += sample()
                }
            })
            start()
        }
        idle(ms)
        return samples
    }

    @Test
    fun inflateBindsEveryViewWithEvenLightsLit() {
        assertSame(activity.findViewById(R.id.iv_lucky_box_panel_board), panel.mIvLuckyBoxPanelBoard)
        assertSame(activity.findViewById(R.id.iv_lucky_box_panel), panel.mIvLuckyBoxPanel)
        assertTrue(go.hasOnClickListeners())
        assertEquals(even, lit())
    }

    @Test
    fun goTapReachesTheListenerAndDoesNothingWithoutOne() {
        // This click has no listener and must simply pass; only the second click is counted.
        go.performClick()
        var taps = 0
        panel.setInteractListener(object : LuckyBoxPanelLayout.PanelInteractListener {
            override fun onGoButtonClicked() {
                taps++
            }
        })
        go.performClick()
        assertEquals(1, taps)
    }

    @Test
    fun goEnabledStateShowsInItsArt() {
        // current is the state-selected drawable, so the assertions compare art chosen by the
        // enabled state rather than the wrapper drawable.
        val enabledArt = go.drawable.current
        panel.setGoButtonIsEnabled(false)
        assertFalse(go.isEnabled)
        assertNotSame(enabledArt, go.drawable.current)
        panel.setGoButtonIsEnabled(true)
        assertTrue(go.isEnabled)
        assertSame(enabledArt, go.drawable.current)
    }

    @Test
    fun sizeChangePutsFrameLightsOnTheRingAndBaseLightsInACentredRow() {
        fun centre(view: View) = listOf(view.left + view.width / 2, view.top + view.height / 2)
        // 320 x 336 at mdpi: ring centre (160, 160), radius 320 / 2 - 16 - 12 = 132.
        assertEquals(listOf(160, 292), centre(lights[0]))
        // Index 0 sits at the bottom, index 4 at the right and index 8 at the top, at 160 ± 132.
        // Each step is 360 / 16 = 22.5°, so four steps make a quarter turn.
        assertEquals(listOf(292, 160), centre(lights[4]))
        assertEquals(listOf(160, 28), centre(lights[8]))
        // The base row is centred at x = 160 with 24 px spacing, giving 160 − 2 × 24 = 112 to 160
        // + 2 × 24 = 208, all at y = 320.
        assertEquals(listOf(112, 136, 160, 184, 208).map { listOf(it, 320) }, lights.drop(16).map(::centre))
    }

    @Test
    fun blinkingFlipsTheLitPatternAndStoppingRestoresTheEvenOne() {
        panel.startFrameLightAnimation()
        val seen = watch(400, { panel.stopFrameLightAnimation() }) { lit() }
        // distinct keeps first-seen order, so blinking must start from even, then show flipped,
        // and show no other pattern.
        assertEquals(listOf(even, flipped), seen.distinct())
        assertEquals(even, seen.last())
    }

    @Test
    fun goWobblesAfterTheWaitStopsTheBlinkingAndComesBackAfterTheNextWait() {
        data class Frame(val time: Long, val scaleX: Float, val scaleY: Float, val lit: List<Boolean>)
        val scheduled = SystemClock.uptimeMillis()
        panel.scheduleGoButtonAnimation()
        // The blinking starts 1700 ms after scheduling, so the watch covers about 1700–6300 ms of
        // the schedule.
        idle(1700)
        panel.startFrameLightAnimation()
        val seen = watch(4600) { Frame(SystemClock.uptimeMillis() - scheduled, go.scaleX, go.scaleY, lit()) }
        val wobbling = seen.filter { it.scaleX > 1f }
        assertEquals(1.1f, wobbling.maxOf { it.scaleX }, 0.01f)
        assertEquals(0.9f, wobbling.minOf { it.scaleY }, 0.01f)
        // Every wobbling frame shows the even pattern, so the blinking is stopped while go
        // wobbles.
        assertTrue(wobbling.all { it.lit == even })
        // The first round runs from about 2000 to 4000 ms. The next round starts near 6000 ms,
        // 2000 ms after the first one ends.
        val (firstRound, nextRound) = wobbling.map { it.time.toDouble() }.partition { it < 5000 }
        assertEquals(2000.0, firstRound.min(), 100.0)
        assertEquals(4000.0, firstRound.max(), 100.0)
        assertEquals(6000.0, nextRound.min(), 100.0)
    }

    @Test
    fun dismissDropsAPendingRoundAndCancelsARunningOneUntilTheNextSchedule() {
        panel.scheduleGoButtonAnimation()
        idle(1000)
        panel.dismissGoButtonAnimation()
        // Dismissed 1000 ms in, before the 2000 ms wait ends, so no wobble appears up to 4000 ms.
        assertEquals(setOf(1f), watch(3000) { go.scaleX }.toSet())
        panel.scheduleGoButtonAnimation()
        // At 2300 ms the first round is underway, so dismissing cancels a running wobble, and the
        // final sample shows scale back at 1.
        val cancelled = watch(2300, { panel.dismissGoButtonAnimation() }) { go.scaleX }
        assertTrue(cancelled.any { it > 1f })
        assertEquals(1f, cancelled.last())
        // A cancelled round does not queue another one, so scale stays at 1 for a span longer than
        // the wait.
        assertEquals(setOf(1f), watch(5000) { go.scaleX }.toSet())
        // After a cancel, the next natural end schedules a round again.
        panel.scheduleGoButtonAnimation()
        val scheduled = SystemClock.uptimeMillis()
        val seen = watch(6500) { SystemClock.uptimeMillis() - scheduled to go.scaleX }
        // The round from 2000 to 4000 ms ends naturally, which queues the next one at about 6000
        // ms, inside the 6500 ms watch.
        assertTrue(seen.any { (time, scaleX) -> time > 5000 && scaleX > 1f })
    }

    @Test
    fun detachStopsTheBlinkingRestoresTheEvenPatternAndDropsTheListeners() {
        panel.scheduleGoButtonAnimation()
        panel.startFrameLightAnimation()
        val seen = watch(400, { (panel.parent as ViewGroup).removeView(panel) }) { lit() }
        // The second-to-last sample is the last frame before removeView, taken while the blinking
        // still runs.
        assertEquals(flipped, seen[seen.size - 2])
        assertEquals(even, seen.last())
        // The pending round is dropped too: the probe is the only animator left running.
        val after = watch(4000) { go.scaleX to AnimationHandler.getAnimationCount() }
        // getAnimationCount counts running animators, and the probe itself accounts for one of
        // them.
        assertTrue(after.all { (scaleX, animators) -> scaleX == 1f && animators <= 1 })
    }

    @Test
    fun detachDuringAWobbleCancelsItAndRestoresGo() {
        panel.scheduleGoButtonAnimation()
        // 2300 ms falls inside the first round, which starts at 2000 ms.
        val seen = watch(2300, { (panel.parent as ViewGroup).removeView(panel) }) { go.scaleX }
        assertTrue(seen.any { it > 1f })
        assertEquals(1f, seen.last())
    }
}
