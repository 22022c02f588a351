/*
 * Positions and animates a lucky-box panel made of a board image, a ring of sixteen frame lights,
 * a row of five base lights and a GO button. The constructors precompute the light offsets.
 * onFinishInflate collects the child views in index order, and onSizeChanged turns the offsets
 * into margins once the width is known. A blink animator flips the lights' activated state, while
 * a squash animator on GO reposts itself through the Handler after each natural end until it is
 * cancelled. GO clicks reach the owner only through setInteractListener.
 */
package com.bralerix.plugin.luckybox

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Point
import android.os.Handler
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.cos
import kotlin.math.sin

class LuckyBoxPanelLayout : FrameLayout {

    /**
     * Assigned in onFinishInflate, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mIvLuckyBoxPanelBoard: ImageView
    lateinit var mIvLuckyBoxPanel: ImageView
    private lateinit var mIvBtnGo: ImageView
    private var mPanelInteractListener: PanelInteractListener? = null
    /**
     * Index i of this list is paired with index i of mFrameLightPositionAry, so the order of the
     * add calls in onFinishInflate decides where each light sits.
     */
    private val mFrameLightAry = mutableListOf<ImageView>()
    /**
     * Holds (sin, cos) of i·2π/16 on a unit circle, used as (x, y). For i = 0 it is (0, 1),
     * directly below the centre because y grows downward, and for i = 4 it is (1, ≈0), to the
     * right.
     */
    private val mFrameLightPositionAry = mutableListOf<Pair<Double, Double>>()
    private val mBaseLightAry = mutableListOf<ImageView>()
    /**
     * Horizontal pixel offsets from the centre. (light - 2) runs from -2 to 2, so an inter-padding
     * of 20 gives -40, -20, 0, 20, 40.
     */
    private val mBaseLightPositionAry = mutableListOf<Int>()
    /**
     * Runs 0 → 1 → 0, so each cycle ends back at unscaled size.
     */
    private val mDistortGoBtnAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f, 0f)
    /**
     * A single Runnable instance lets removeCallbacks clear every pending post of it.
     */
    private val mDistortGoBtnRunnable = Runnable { startDistortGoButton() }
    /**
     * The no-argument Handler binds to the constructing thread's Looper, which is where the posted
     * runnables run.
     */
    private val mHandler = Handler()
    private val mBlinkLightAnimator = ValueAnimator.ofInt(0, 1, 0)

    /**
     * Property initializers run after super() and before each secondary constructor body, so these
     * sizes are ready when the constructors use mBaseLightInterPadding.
     */
    private val mPanelBoardImageHorPadding = resources.getDimensionPixelOffset(2131165365)
    private val mFrameLightSize = resources.getDimensionPixelSize(2131165375)
    private val mFrameLightTopOffset = resources.getDimensionPixelOffset(2131165376)
    private val mFrameLightIndentation = resources.getDimensionPixelOffset(2131165374)
    private val mBaseLightSize = resources.getDimensionPixelSize(2131165363)
    private val mBaseLightTopOffset = resources.getDimensionPixelOffset(2131165364)
    private val mBaseLightInterPadding = resources.getDimensionPixelSize(2131165362)

    constructor(context: Context) : super(context) {
        for(angleParam in 0..15) {
            mFrameLightPositionAry.add(Pair(sin(angleParam * Math.PI * 2 / 16), cos(angleParam * Math.PI * 2 / 16)))
        }
        for(light in 0..4) {
            mBaseLightPositionAry.add(mBaseLightInterPadding * (light - 2))
        }
        // Listeners are attached once per instance here and removed in onDetachedFromWindow.
        initDistortGoBtnAnimator()
        initBlinkLightAnimator()
    }

    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
        for(angleParam in 0..15) {
            mFrameLightPositionAry.add(Pair(sin(angleParam * Math.PI * 2 / 16), cos(angleParam * Math.PI * 2 / 16)))
        }
        for(light in 0..4) {
            mBaseLightPositionAry.add(mBaseLightInterPadding * (light - 2))
        }
        initDistortGoBtnAnimator()
        initBlinkLightAnimator()
    }

    constructor(context: Context, attr: AttributeSet?, defaultStyleAttr: Int) : super(context, attr, defaultStyleAttr) {
        for(angleParam in 0..15) {
            mFrameLightPositionAry.add(Pair(sin(angleParam * Math.PI * 2 / 16), cos(angleParam * Math.PI * 2 / 16)))
        }
        for(light in 0..4) {
            mBaseLightPositionAry.add(mBaseLightInterPadding * (light - 2))
        }
        initDistortGoBtnAnimator()
        initBlinkLightAnimator()
    }

    /**
     * The alternating pattern set below (even indices activated) is the same rest state that the
     * blink end listener restores.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        mIvLuckyBoxPanelBoard = findViewById(R.id.iv_lucky_box_panel_board)
        mIvLuckyBoxPanel = findViewById(R.id.iv_lucky_box_panel)
        mIvBtnGo = findViewById(R.id.iv_btn_go)
        mIvBtnGo.apply {
            setOnClickListener {
                mPanelInteractListener?.onGoButtonClicked()
            }
        }

        mFrameLightAry.apply {
            add(findViewById(R.id.iv_panel_frame_light_1))
            add(findViewById(R.id.iv_panel_frame_light_2))
            add(findViewById(R.id.iv_panel_frame_light_3))
            add(findViewById(R.id.iv_panel_frame_light_4))
            add(findViewById(R.id.iv_panel_frame_light_5))
            add(findViewById(R.id.iv_panel_frame_light_6))
            add(findViewById(R.id.iv_panel_frame_light_7))
            add(findViewById(R.id.iv_panel_frame_light_8))
            add(findViewById(R.id.iv_panel_frame_light_9))
            add(findViewById(R.id.iv_panel_frame_light_10))
            add(findViewById(R.id.iv_panel_frame_light_11))
            add(findViewById(R.id.iv_panel_frame_light_12))
            add(findViewById(R.id.iv_panel_frame_light_13))
            add(findViewById(R.id.iv_panel_frame_light_14))
            add(findViewById(R.id.iv_panel_frame_light_15))
            add(findViewById(R.id.iv_panel_frame_light_16))
        }.forEachIndexed { index, imageView ->
            imageView.isActivated = index % 2 == 0
        }
        mBaseLightAry.apply {
            add(findViewById(R.id.iv_panel_base_light_1))
            add(findViewById(R.id.iv_panel_base_light_2))
            add(findViewById(R.id.iv_panel_base_light_3))
            add(findViewById(R.id.iv_panel_base_light_4))
            add(findViewById(R.id.iv_panel_base_light_5))
        }.forEachIndexed { index, imageView ->
            imageView.isActivated = index % 2 == 0
        }
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    fun setInteractListener(listener: PanelInteractListener) {
        mPanelInteractListener = listener
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Dropping a pending round and cancelling a running one before the listeners go lets the
        // end listener restore GO's scale without posting another round.
        dismissGoButtonAnimation()
        mDistortGoBtnAnimator.removeAllUpdateListeners()
        mDistortGoBtnAnimator.removeAllListeners()
        // The blink cancel runs while its listeners are still attached, so the end listener resets
        // the lights before they are removed.
        stopFrameLightAnimation()
        mBlinkLightAnimator.removeAllUpdateListeners()
        mBlinkLightAnimator.removeAllListeners()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // With w = 1000, padding 50 and indentation 30, the radius is 420 and the centre x is 50 +
        // 420 + 30 = 500, which is w/2.
        val frameLightRingRadius = w / 2 - mPanelBoardImageHorPadding - mFrameLightIndentation
        val center = Point(mPanelBoardImageHorPadding + frameLightRingRadius + mFrameLightIndentation, mFrameLightTopOffset + frameLightRingRadius + mFrameLightIndentation)
        mFrameLightAry.forEachIndexed { index, imageView ->
            val leftMargin = center.x + mFrameLightPositionAry[index].first * frameLightRingRadius - mFrameLightSize / 2
            val topMargin = center.y + mFrameLightPositionAry[index].second * frameLightRingRadius - mFrameLightSize / 2
            (imageView.layoutParams as LayoutParams).run {
                this.leftMargin = leftMargin.toInt()
                this.topMargin = topMargin.toInt()
            }
        }
        mBaseLightAry.forEachIndexed { index, imageView ->
            val leftMargin = center.x + mBaseLightPositionAry[index] - mBaseLightSize / 2
            // Every base light shares one top margin, centring the row vertically on
            // mBaseLightTopOffset.
            val topMargin = mBaseLightTopOffset - mBaseLightSize / 2
            (imageView.layoutParams as LayoutParams).run {
                this.leftMargin = leftMargin
                this.topMargin = topMargin
            }
        }
    }

    private fun initDistortGoBtnAnimator() {
        mDistortGoBtnAnimator.interpolator = LinearInterpolator()
        mDistortGoBtnAnimator.duration = GO_BTN_DISTORT_DURATION
        // A repeat count of 3 gives 4 plays of 500 ms each, about 2000 ms of wobble per round.
        mDistortGoBtnAnimator.repeatCount = 3
        mDistortGoBtnAnimator.addUpdateListener { animation ->
            val animProgress = animation.animatedValue as Float
            // The pivot is recomputed every frame so the squash stays centred even if the button's
            // size changed.
            mIvBtnGo.pivotX = (mIvBtnGo.width / 2).toFloat()
            mIvBtnGo.pivotY = (mIvBtnGo.height / 2).toFloat()
            // At the peak (progress 1) the button is 1.1× wide and 0.9× tall, which keeps the
            // squash visually balanced.
            mIvBtnGo.scaleX = 1 + 0.1f * animProgress
            mIvBtnGo.scaleY = 1 - 0.1f * animProgress
        }
        mDistortGoBtnAnimator.addListener(object : AnimatorListenerAdapter() {
            // cancel() calls onAnimationCancel before onAnimationEnd, so a cancelled round sees
            // true here and does not repost. The flag is then cleared for the next round.
            var isCanceled = false
            override fun onAnimationEnd(animation: Animator?) {
                mIvBtnGo.scaleX = 1.0f
                mIvBtnGo.scaleY = 1.0f
                if (!isCanceled) {
                    // A natural end reposts the runnable, giving 2000 ms of wobble followed by
                    // 2000 ms of rest, repeating.
                    mHandler.postDelayed(mDistortGoBtnRunnable, WAIT_TO_DISTORT_GO_BTN_PERIOD)
                }
                isCanceled = false
            }

            override fun onAnimationCancel(animation: Animator?) {
                isCanceled = true
            }
        })
    }

    private fun initBlinkLightAnimator() {
        mBlinkLightAnimator.duration = BLINK_LIGHT_DURATION
        // Each 500 ms cycle steps the Int value through 0 and 1, so the lit half swaps back and
        // forth.
        mBlinkLightAnimator.repeatCount = ValueAnimator.INFINITE
        mBlinkLightAnimator.repeatMode = ValueAnimator.RESTART
        mBlinkLightAnimator.addUpdateListener {
            val progress = it.animatedValue as Int
            mFrameLightAry.forEachIndexed {
                // Adding progress flips the parity: at progress 0 the even indices are lit, and at
                // 1 the odd indices are lit.
                index, imageView -> imageView.isActivated = (index + progress) % 2 == 0
            }
            mBaseLightAry.forEachIndexed {
                index, imageView -> imageView.isActivated = (index + progress) % 2 == 0
            }
        }
        mBlinkLightAnimator.addListener(object : AnimatorListenerAdapter() {
            // An infinite repeat never ends by itself, so this runs only after cancel() and restores
            // the even-indexed pattern.
            override fun onAnimationEnd(animation: Animator?) {
                mFrameLightAry.forEachIndexed {
                    index, imageView -> imageView.isActivated = index % 2 == 0
                }
                mBaseLightAry.forEachIndexed {
                    index, imageView -> imageView.isActivated = index % 2 == 0
                }
            }
        })
    }

    fun startFrameLightAnimation() {
        // Calling start() on an animator that is already running restarts it from the beginning.
        mBlinkLightAnimator.start()
    }

    fun stopFrameLightAnimation() {
        mBlinkLightAnimator.cancel()
    }

    fun scheduleGoButtonAnimation() {
        // Each call posts another run, and dismissGoButtonAnimation removes all of them at once.
        mHandler.postDelayed(mDistortGoBtnRunnable, WAIT_TO_DISTORT_GO_BTN_PERIOD)
    }

    /**
     * Pending runs are dropped first so that nothing starts after the cancel. The cancel then
     * resets GO's scale through the end listener without reposting.
     */
    fun dismissGoButtonAnimation() {
        mHandler.removeCallbacks(mDistortGoBtnRunnable)
        stopDistortGoButton()
    }

    private fun startDistortGoButton() {
        mDistortGoBtnAnimator.start()
        // Starting the wobble cancels the blink, whose end listener snaps the lights back to the
        // even pattern. Nothing here restarts the blink.
        stopFrameLightAnimation()
    }

    private fun stopDistortGoButton() {
        mDistortGoBtnAnimator.cancel()
    }

    fun setGoButtonIsEnabled(enable: Boolean) {
        // A disabled view does not perform clicks, so onGoButtonClicked stops firing while this is
        // false.
        mIvBtnGo.isEnabled = enable
    }

    interface PanelInteractListener {
        /**
         * Invoked once for each click on GO, on the thread that handles the view's clicks.
         */
        fun onGoButtonClicked()
    }

    companion object {
        /**
         * All durations are in milliseconds.
         */
        const val GO_BTN_DISTORT_DURATION = 500L
        const val WAIT_TO_DISTORT_GO_BTN_PERIOD = 2000L
        const val BLINK_LIGHT_DURATION = 500L
        const val DEFAULT_PANEL_FRAME_BACKGROUND_DRAWABLE_INDEX = 0
        val LOG_TAG = LuckyBoxPanelLayout::class.java.simpleName
    }
}
