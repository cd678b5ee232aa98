/*
 * A floating panel view that paints a colored band with an inset rectangle, corner resize brackets
 * and a collapse chevron, and turns touches into move, resize, collapse and settings requests. On
 * ACTION_DOWN the press point picks one Mode from its distance to the chevron center and to the
 * four corners. ACTION_MOVE applies raw screen deltas to innerLeft, innerWidth and innerHeight,
 * and hands every vertical change to onLayoutUpdate so the caller can shift the top and height.
 * ACTION_UP fires the collapse or settings callback, and any color setter recomputes the paints
 * through updatePaints.
 */
package com.lanlevex

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

/**
 * Draws a band of color, an inset text area with the configured inner color/alpha,
 * four corner handles for resize and a double chevron for collapse-to-tab.
 *
 * The inner area spans innerLeft..innerLeft + innerWidth horizontally and sits
 * borderV below the top; total height = innerHeight plus borderV above and below.
 *
 * Touch handling:
 *  - Drag inner area → moves horizontally, calls onLayoutUpdate(dy, totalHeight).
 *  - Corner handles → resize, call onLayoutUpdate(deltaTop, totalHeight).
 *  - Tap the chevron → call onCollapse().
 *  - Triple-tap the inner area → call onOpenSettings().
 */
class OverlayView(context: Context) : View(context) {

    /** If true, corner resize moves both edges of each axis together, so the
     *  inner area keeps its center while growing or shrinking. */
    var symmetricResize = false

    /**
     * dpInt truncates toward zero; for example, 3 dp at density 2.75 is 8.25 px and becomes 8.
     */
    private val density = context.resources.displayMetrics.density
    private fun dp(v: Float): Float = v * density
    private fun dpInt(v: Float): Int = (v * density).toInt()

    /**
     * This is the band thickness above and below the inner area, kept in whole pixels because
     * totalHeight is an Int.
     */
    private val borderV = dpInt(3f)
    /**
     * The hit radius is far larger than the 14 dp bracket that is drawn, so a press within 40 dp
     * of a corner resizes.
     */
    private val handleTouchRadius = dp(40f)
    private val handleVisualLen = dp(14f)
    private val handleStroke = dp(2.5f)
    /**
     * This radius is tested before the corners, so on a small inner area a press near the center
     * collapses even when a corner is also in reach.
     */
    private val collapseTouchRadius = dp(18f)
    /**
     * Total finger travel under this value counts as a tap; once a collapse press passes it, the
     * press turns into a move.
     */
    private val tapThreshold = dp(8f)
    /**
     * Only resizing enforces these minimums; moving never changes the size.
     */
    private val minInnerWidth = dpInt(60f)
    private val minInnerHeight = dpInt(20f)

    /** Mutated on move and resize. */
    var innerLeft = 0
    var innerWidth = 0
    var innerHeight = dpInt(Prefs.DEFAULT_INNER_HEIGHT_DP.toFloat())

    /**
     * For example, innerHeight 100 px with borderV 8 gives 116; this is the newTotalHeight passed
     * to onLayoutUpdate.
     */
    val totalHeight: Int get() = innerHeight + borderV + borderV

    /**
     * The automatic handle contrast is also derived from innerColor and innerAlpha, so changing
     * either one recolors the handles too.
     */
    var innerColor: Int = Prefs.DEFAULT_INNER_COLOR; set(v) { field = v; updatePaints() }
    var innerAlpha: Int = Prefs.DEFAULT_INNER_ALPHA; set(v) { field = v; updatePaints() }
    var bandColor:  Int = Prefs.DEFAULT_BAND_COLOR; set(v) { field = v; updatePaints() }
    var bandAlpha:  Int = Prefs.DEFAULT_BAND_ALPHA; set(v) { field = v; updatePaints() }
    /** Prefs.HANDLE_COLOR_AUTO = auto contrast. Otherwise the RGB used for handles/collapse chevron. */
    var handleColorOverride: Int = Prefs.HANDLE_COLOR_AUTO; set(v) { field = v; updatePaints() }

    /**
     * It is passed to drawFeatheredRect; it has no custom setter, so a change shows only after
     * some other redraw.
     */
    var featherPx: Float = 0f

    /** Chevron direction of the collapse glyph (TAB_SIDE_LEFT = pointing left, otherwise pointing right). */
    var tabSide: Int = Prefs.DEFAULT_TAB_SIDE; set(v) { field = v; invalidate() }

    private val bandPaint = Paint()

    /**
     * The colors set here are overwritten by updatePaints during init.
     */
    private val handlePaint = Paint().apply {
        color = Color.WHITE
        strokeWidth = handleStroke
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }
    private val collapsePaint = Paint().apply {
        color = 0x80FFFFFF.toInt()
        strokeWidth = dp(2f)
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }

    /**
     * Property initializers assign the color fields without running their setters, so the paints
     * must be set explicitly here, after the Paint objects exist.
     */
    init { updatePaints() }

    private fun updatePaints() {
        // Alpha goes in the top byte and the RGB bits of the color are kept; for example, alpha
        // 0x80 with color 0x123456 gives 0x80123456.
        bandPaint.color = (bandAlpha shl 24) or (bandColor and 0x00FFFFFF)
        // Handles are drawn opaque (0xFF) while the chevron uses alpha 0x80, whether the color is
        // automatic or overridden.
        handlePaint.color = if (handleColorOverride == Prefs.HANDLE_COLOR_AUTO)
            DrawUtils.contrastColor(innerColor, innerAlpha, 0xFF)
        else
            (handleColorOverride or 0xFF000000.toInt())
        collapsePaint.color = if (handleColorOverride == Prefs.HANDLE_COLOR_AUTO)
            DrawUtils.contrastColor(innerColor, innerAlpha, 0x80)
        else
            (handleColorOverride and 0x00FFFFFF) or 0x80000000.toInt()
        invalidate()
    }

    /**
     * The mode is fixed on ACTION_DOWN; only COLLAPSE_TAP can change during a gesture, and only to
     * MOVE.
     */
    private enum class Mode { NONE, MOVE, RESIZE_TL, RESIZE_TR, RESIZE_BL, RESIZE_BR, COLLAPSE_TAP }

    private var mode = Mode.NONE

    // Triple-tap → open settings
    private var tapCount = 0
    /**
     * This ring buffer is indexed by tapCount % 3, so it holds the times of the last three taps.
     */
    private val tapTimes = LongArray(3)
    private val tripleTapWindow = 600L  // ms, all 3 taps must land within this
    /**
     * The start values measure total travel for tap tests; the last values give the increment for
     * each move event.
     */
    private var startRawX = 0f
    private var startRawY = 0f
    private var lastRawX = 0f
    private var lastRawY = 0f

    var onCollapse: (() -> Unit)? = null
    var onOpenSettings: (() -> Unit)? = null
    /**
     * deltaTop is the pixel shift of the top edge; for a move it is the raw vertical delta.
     */
    var onLayoutUpdate: ((deltaTop: Int, newTotalHeight: Int) -> Unit)? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // First layout — initialize horizontal extent if it hasn't been set.
        if (innerWidth == 0) {
            innerWidth = w - dpInt(8f)
            innerLeft = dpInt(4f)
        }
    }

    /**
     * The inner rectangle here uses the same formula as the hit test in onTouchEvent, so the two
     * must change together.
     */
    override fun onDraw(canvas: Canvas) {
        val l = innerLeft.toFloat()
        val t = borderV.toFloat()
        val r = (innerLeft + innerWidth).toFloat()
        val b = (borderV + innerHeight).toFloat()

        // The band fills the whole view, and the inner area is painted over it.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bandPaint)

        val textBg = (innerAlpha shl 24) or (innerColor and 0x00FFFFFF)
        DrawUtils.drawFeatheredRect(canvas, l, t, r, b, textBg, featherPx)

        // Each corner gets two strokes of length len from the corner point, forming an L that
        // opens inward.
        val len = handleVisualLen
        // top-left
        canvas.drawLine(l, t, l + len, t, handlePaint)
        canvas.drawLine(l, t, l, t + len, handlePaint)
        // top-right
        canvas.drawLine(r, t, r - len, t, handlePaint)
        canvas.drawLine(r, t, r, t + len, handlePaint)
        // bottom-left
        canvas.drawLine(l, b, l + len, b, handlePaint)
        canvas.drawLine(l, b, l, b - len, handlePaint)
        // bottom-right
        canvas.drawLine(r, b, r - len, b, handlePaint)
        canvas.drawLine(r, b, r, b - len, handlePaint)

        val cx = (l + r) / 2f
        val cy = (t + b) / 2f
        val ch = dp(5f)
        val cw = dp(3.5f)
        // Each chevron is 3.5 dp wide and 10 dp tall, and the two tips sit 6 dp apart around the
        // inner center, the same point the collapse hit test uses.
        if (tabSide == Prefs.TAB_SIDE_LEFT) {
            // Double chevron ‹‹ pointing left
            val tip = cx + dp(1.5f)
            canvas.drawLine(tip + cw, cy - ch, tip, cy, collapsePaint)
            canvas.drawLine(tip, cy, tip + cw, cy + ch, collapsePaint)
            val tip2 = cx - dp(4.5f)
            canvas.drawLine(tip2 + cw, cy - ch, tip2, cy, collapsePaint)
            canvas.drawLine(tip2, cy, tip2 + cw, cy + ch, collapsePaint)
        } else {
            // Double chevron ›› pointing right
            val tip = cx - dp(1.5f)
            canvas.drawLine(tip - cw, cy - ch, tip, cy, collapsePaint)
            canvas.drawLine(tip, cy, tip - cw, cy + ch, collapsePaint)
            val tip2 = cx + dp(4.5f)
            canvas.drawLine(tip2 - cw, cy - ch, tip2, cy, collapsePaint)
            canvas.drawLine(tip2, cy, tip2 - cw, cy + ch, collapsePaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Raw coordinates are screen based and do not depend on where the view sits, while
                // event.x and y serve only for the local hit test.
                startRawX = event.rawX; startRawY = event.rawY
                lastRawX = event.rawX; lastRawY = event.rawY

                val x = event.x
                val y = event.y
                val l = innerLeft.toFloat()
                val t = borderV.toFloat()
                val r = (innerLeft + innerWidth).toFloat()
                val b = (borderV + innerHeight).toFloat()
                val cx = (l + r) / 2f
                val cy = (t + b) / 2f

                val distCollapse = hypot(x - cx, y - cy)
                val distTL = hypot(x - l, y - t)
                val distTR = hypot(x - r, y - t)
                val distBL = hypot(x - l, y - b)
                val distBR = hypot(x - r, y - b)
                val nearestDist = minOf(distTL, distTR, distBL, distBR)
                // Exact float equality resolves ties in the order TL, TR, BL, BR.
                val nearestMode = when (nearestDist) {
                    distTL -> Mode.RESIZE_TL
                    distTR -> Mode.RESIZE_TR
                    distBL -> Mode.RESIZE_BL
                    else   -> Mode.RESIZE_BR
                }
                // The collapse glyph wins over the corners; a nearby corner resizes, anything else moves.
                mode = when {
                    distCollapse < collapseTouchRadius -> Mode.COLLAPSE_TAP
                    nearestDist < handleTouchRadius -> nearestMode
                    else -> Mode.MOVE
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // lastRaw is reset when switching to MOVE, so the travel already spent passing the
                // threshold is not applied as movement.
                if (mode == Mode.COLLAPSE_TAP) {
                    if (hypot(event.rawX - startRawX, event.rawY - startRawY) > tapThreshold) {
                        mode = Mode.MOVE
                        lastRawX = event.rawX
                        lastRawY = event.rawY
                    }
                    return true
                }
                // Deltas are truncated toward zero to whole pixels.
                val dx = (event.rawX - lastRawX).toInt()
                val dy = (event.rawY - lastRawY).toInt()
                lastRawX = event.rawX; lastRawY = event.rawY
                when (mode) {
                    Mode.MOVE -> {
                        // The clamp keeps the inner area inside the view; for example, width 1080
                        // with innerWidth 1000 allows innerLeft from 0 to 80. Vertical movement is
                        // not applied here and goes to the callback as dy.
                        innerLeft = (innerLeft + dx).coerceIn(0, (width - innerWidth).coerceAtLeast(0))
                        onLayoutUpdate?.invoke(dy, totalHeight)
                        invalidate()
                    }
                    Mode.RESIZE_TL, Mode.RESIZE_TR, Mode.RESIZE_BL, Mode.RESIZE_BR -> {
                        val leftEdge  = (mode == Mode.RESIZE_TL || mode == Mode.RESIZE_BL)
                        val topEdge   = (mode == Mode.RESIZE_TL || mode == Mode.RESIZE_TR)
                        var heightDelta = 0
                        if (symmetricResize) {
                            // Horizontal: both edges move equally (keeps content centered)
                            val hdx = if (leftEdge) -dx else dx
                            // Growth is capped by the smaller side margin, so neither edge leaves
                            // the view.
                            val maxHdx = minOf(innerLeft, (width - innerLeft - innerWidth).coerceAtLeast(0))
                            // Shrinking is capped at half the excess over the minimum; for
                            // example, width 200 with a minimum of 120 allows at most 40 per side.
                            val clamped = hdx.coerceIn(-((innerWidth - minInnerWidth) / 2), maxHdx)
                            innerLeft -= clamped
                            innerWidth += clamped * 2
                            // Vertical: top and bottom edges move equally
                            val hdy = if (topEdge) -dy else dy
                            val minHdy = -((innerHeight - minInnerHeight) / 2)
                            val clampedY = hdy.coerceAtLeast(minHdy)
                            innerHeight += clampedY * 2
                            // For example, growing 5 px per side raises the height by 10 and gives
                            // deltaTop -5.
                            heightDelta = -clampedY   // top moves up → negative deltaTop
                        } else {
                            // Horizontal: only the grabbed edge moves
                            if (leftEdge) {
                                val maxHdx = innerWidth - minInnerWidth
                                // Because innerLeft + innerWidth stays constant, the right edge
                                // stays still; dx can take the left edge no further than 0 and no
                                // closer than the minimum width.
                                val clamped = dx.coerceIn(-innerLeft, maxHdx)
                                innerLeft += clamped
                                innerWidth -= clamped
                            } else {
                                // The upper bound is never below minInnerWidth, so the range stays
                                // valid when innerLeft is near the right side.
                                innerWidth = (innerWidth + dx).coerceIn(
                                    minInnerWidth,
                                    (width - innerLeft).coerceAtLeast(minInnerWidth))
                            }
                            // Vertical: only the grabbed edge moves
                            if (topEdge) {
                                val maxHdy = innerHeight - minInnerHeight
                                // For example, dy 10 shrinks the height by 10 and moves the top
                                // down by 10, so the bottom stays put once the caller applies
                                // both.
                                heightDelta = dy.coerceAtMost(maxHdy)
                                innerHeight -= heightDelta
                            } else {
                                // The top does not move here, so heightDelta stays 0.
                                innerHeight = (innerHeight + dy).coerceAtLeast(minInnerHeight)
                            }
                        }
                        // This is called on every resize event, including purely horizontal ones.
                        onLayoutUpdate?.invoke(heightDelta, totalHeight)
                        invalidate()
                    }
                    else -> {}
                }
            }
            // ACTION_CANCEL only resets the mode and fires no callback.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (event.action == MotionEvent.ACTION_UP) {
                    when (mode) {
                        Mode.MOVE -> {
                            val d = hypot(event.rawX - startRawX, event.rawY - startRawY)
                            // Only presses away from the corners and the chevron count as taps,
                            // and any release that traveled resets the count.
                            if (d < tapThreshold) {
                                val now = System.currentTimeMillis()
                                tapTimes[tapCount % 3] = now
                                tapCount++
                                if (tapCount >= 3 && now - tapTimes[(tapCount - 3) % 3] < tripleTapWindow) {
                                    onOpenSettings?.invoke()
                                    tapCount = 0
                                }
                            } else tapCount = 0
                        }
                        // This is reached only if the finger never passed tapThreshold; otherwise
                        // the mode would already be MOVE.
                        Mode.COLLAPSE_TAP -> onCollapse?.invoke()
                        else -> {}
                    }
                }
                mode = Mode.NONE
            }
            else -> return super.onTouchEvent(event)
        }
        // Returning true for ACTION_DOWN keeps the rest of the gesture coming to this view.
        return true
    }
}
