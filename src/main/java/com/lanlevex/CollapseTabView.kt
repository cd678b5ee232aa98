/*
 * Draws a small rounded tab with a chevron arrow and turns touches on it into either a tap
 * callback or a stream of vertical pixel deltas. Setting the color, alpha or side recolors the
 * shared paints or redraws, so changes show at once. A touch gesture runs through the start and
 * last-position fields: ACTION_DOWN resets them, and each later move or release reads them. A
 * gesture stays a tap until the finger moves farther than the threshold from where it went down.
 */
package com.lanlevex

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

/**
 * Draggable pull-tab for the collapsed overlay. Tap → [onClick], drag → [onDragY].
 */
class CollapseTabView(context: Context) : View(context) {
    /**
     * Only invalidates, because the side affects nothing but the arrow direction chosen in onDraw.
     */
    var tabSide: Int = Prefs.DEFAULT_TAB_SIDE
        set(v) { field = v; invalidate() }
    private val bgPaint = Paint().apply { isAntiAlias = true }
    private val arrowPaint = Paint().apply {
        strokeWidth = 2.5f * context.resources.displayMetrics.density
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }
    private val density = context.resources.displayMetrics.density
    /**
     * Converts 8 dp to pixels, so the threshold is 16 px at density 2.0.
     */
    private val tapThreshold = 8f * density

    var onClick: (() -> Unit)? = null
    var onDragY: ((Int) -> Unit)? = null

    var tabColor: Int = Prefs.DEFAULT_TAB_COLOR
        set(v) { field = v; updatePaints() }
    var tabAlpha: Int = Prefs.DEFAULT_TAB_ALPHA
        set(v) { field = v; updatePaints() }

    init { updatePaints() }

    private fun updatePaints() {
        // Puts tabAlpha in the top byte and drops any alpha already in tabColor. For example,
        // alpha 0x80 with color 0xFF336699 gives 0x80336699, so tabAlpha is expected to stay
        // within 0..255.
        bgPaint.color = (tabAlpha shl 24) or (tabColor and 0xFFFFFF)
        // Makes the arrow black or white at alpha 0xDD, chosen from the tab's color blended by its
        // alpha.
        arrowPaint.color = DrawUtils.contrastColor(tabColor, tabAlpha, 0xDD)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val r = 4f * density
        canvas.drawRoundRect(RectF(0f, 0f, w, h), r, r, bgPaint)
        val cx = w / 2f; val cy = h / 2f
        val size = 5f * density
        // The left side draws the arrow pointing right, any other side pointing left
        val isLeft = tabSide == Prefs.TAB_SIDE_LEFT
        val dir = if (isLeft) 1 else -1
        // The two strokes meet at the tip (cx + dir*0.7*size, cy). Their open ends sit 0.3*size
        // the other way and size above and below, so with dir = 1 the chevron points right and is
        // 10 dp tall.
        canvas.drawLine(cx - dir * size * 0.3f, cy - size, cx + dir * size * 0.7f, cy, arrowPaint)
        canvas.drawLine(cx + dir * size * 0.7f, cy, cx - dir * size * 0.3f, cy + size, arrowPaint)
    }

    private var startRawX = 0f
    private var startRawY = 0f
    private var lastRawY = 0f
    private var isDragging = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Raw screen coordinates are used so that the reference point stays valid if the
                // window moves under the finger.
                startRawX = event.rawX; startRawY = event.rawY; lastRawY = event.rawY; isDragging = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dist = hypot(event.rawX - startRawX, event.rawY - startRawY)
                // The move that crosses the threshold only switches into dragging and resets
                // lastRawY. The distance covered before that is never reported, so the tab does
                // not jump.
                if (!isDragging && dist > tapThreshold) {
                    isDragging = true; lastRawY = event.rawY
                } else if (isDragging) {
                    // The delta is measured from the previous move, so a rawY change from 300 to
                    // 312.6 reports 12.
                    val dy = (event.rawY - lastRawY).toInt(); lastRawY = event.rawY
                    onDragY?.invoke(dy)
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                // A release without a drag counts as a tap, and the flag is reset so the next
                // gesture starts clean.
                if (!isDragging) onClick?.invoke(); isDragging = false; return true
            }
            MotionEvent.ACTION_CANCEL -> { isDragging = false; return true }
        }
        // Any other action goes to the default View handling.
        return super.onTouchEvent(event)
    }
}
