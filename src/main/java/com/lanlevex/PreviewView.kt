/*
 * Draws a still mock-up of the overlay so that colour, alpha, feather and tab settings can be
 * previewed. It paints a checkerboard, a sample subtitle, a band over the whole view, a centred
 * inner box with corner handles, and a side tab with a chevron. The owner sets the public
 * properties and then calls refresh(), because assigning a property does not invalidate the view,
 * and without refresh the old frame stays on screen. Each colour property holds 24-bit RGB and is
 * merged with its own alpha at draw time, and later layers cover earlier ones.
 */
package com.lanlevex

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

class PreviewView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * The RGB values are masked to 24 bits when drawn, and the alpha values are shifted into the
     * top byte, so the alphas are expected in 0..255.
     */
    var innerColor: Int = Prefs.DEFAULT_INNER_COLOR
    var innerAlpha: Int = Prefs.DEFAULT_INNER_ALPHA
    var bandColor: Int = Prefs.DEFAULT_BAND_COLOR
    var bandAlpha: Int = Prefs.DEFAULT_BAND_ALPHA
    var tabColor: Int = Prefs.DEFAULT_TAB_COLOR
    var tabAlpha: Int = Prefs.DEFAULT_TAB_ALPHA
    var tabSide: Int = Prefs.DEFAULT_TAB_SIDE
    var handleColorOverride: Int = Prefs.HANDLE_COLOR_AUTO
    /**
     * This is already in pixels, not the 0..100 setting, and it is handed to
     * DrawUtils.drawFeatheredRect as it is.
     */
    var featherPx: Float = 0f

    /**
     * Scales every dp size below (tiles, strokes, text, tab) to pixels.
     */
    private val density = context.resources.displayMetrics.density

    // Neutral checkerboard rendered behind everything
    private val checkerLight = Paint().apply { color = 0xFFE0E0E0.toInt() }
    private val checkerDark = Paint().apply { color = 0xFFC0C0C0.toInt() }

    private val bandPaint = Paint()
    private val tabPaint = Paint().apply { isAntiAlias = true }
    private val tabArrowPaint = Paint().apply {
        strokeWidth = 2f * density
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }
    private val handlePaint = Paint().apply {
        color = 0xFFFFFFFF.toInt()
        strokeWidth = 1.5f * density
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }
    private val subtitleBgPaint = Paint().apply { color = 0xCC000000.toInt() }
    private val subtitleTextPaint = Paint().apply {
        color = 0xFFFFFFFF.toInt()
        textSize = 13f * density
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
        typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Needed after changing any property above, since nothing else triggers a redraw.
     */
    fun refresh() = invalidate()

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()

        // ---- Checkerboard background (neutral, hides device theme) ----
        val tile = 8f * density
        var y = 0f
        var row = 0
        while (y < h) {
            var x = 0f
            // Starting col at the row index shifts each row by one tile, which gives the checker
            // pattern; coerceAtMost clips the last tile in each row and column to the view edge.
            var col = row
            while (x < w) {
                canvas.drawRect(x, y, (x + tile).coerceAtMost(w), (y + tile).coerceAtMost(h),
                    if (col % 2 == 0) checkerLight else checkerDark)
                x += tile; col++
            }
            y += tile; row++
        }

        // ---- Sample subtitle text ----
        // Drawn first, so the band, inner area, handles and tab below are painted on top of it.
        val subFm = subtitleTextPaint.fontMetrics
        val subTextH = subFm.descent - subFm.ascent
        val subPadH = 4f * density
        val subTopY = (h - subTextH) / 2f
        // Ascent is negative, so the baseline sits |ascent| below subTopY and the whole text box
        // is centred vertically.
        val subTextY = subTopY - subFm.ascent
        val sampleText = "Example Subtitle Text"
        val subTextW = subtitleTextPaint.measureText(sampleText)
        canvas.drawRect(
            w / 2f - subTextW / 2f - subPadH,
            subTopY - subPadH,
            w / 2f + subTextW / 2f + subPadH,
            subTopY + subTextH + subPadH,
            subtitleBgPaint
        )
        canvas.drawText(sampleText, w / 2f, subTextY, subtitleTextPaint)

        // ---- Solid band over the whole preview ----
        bandPaint.color = (bandAlpha shl 24) or (bandColor and 0xFFFFFF)
        // Example: bandAlpha 32 with bandColor 0xFFFFFF gives 0x20FFFFFF, a faint white wash over
        // the checkerboard and the subtitle.
        canvas.drawRect(0f, 0f, w, h, bandPaint)

        // ---- Box geometry (70% x 55% of preview, centered) ----
        val innerW = w * 0.7f
        val innerH = h * 0.55f
        val left = (w - innerW) / 2f
        val top = (h - innerH) / 2f
        val right = left + innerW
        val bottom = top + innerH

        // ---- Inner area (with the current feather) ----
        val innerCard = (innerAlpha shl 24) or (innerColor and 0xFFFFFF)
        // The inner box is painted over the band, so its own alpha decides how much of the band
        // and subtitle show through.
        DrawUtils.drawFeatheredRect(canvas, left, top, right, bottom, innerCard, featherPx)

        // ---- Corner handles ----
        handlePaint.color = if (handleColorOverride == Prefs.HANDLE_COLOR_AUTO) {
            // In auto mode the colour comes from the inner colour and alpha; an explicit override
            // has its top byte replaced with 0xFF, so it is always fully opaque.
            DrawUtils.contrastColor(innerColor, innerAlpha, 0xFF)
        } else {
            (0xFF shl 24) or (handleColorOverride and 0xFFFFFF)
        }
        // Each corner gets an L of two 6dp strokes running inward along the box edges.
        val hl = 6f * density
        canvas.drawLine(left, top, left + hl, top, handlePaint)
        canvas.drawLine(left, top, left, top + hl, handlePaint)
        canvas.drawLine(right, top, right - hl, top, handlePaint)
        canvas.drawLine(right, top, right, top + hl, handlePaint)
        canvas.drawLine(left, bottom, left + hl, bottom, handlePaint)
        canvas.drawLine(left, bottom, left, bottom - hl, handlePaint)
        canvas.drawLine(right, bottom, right - hl, bottom, handlePaint)
        canvas.drawLine(right, bottom, right, bottom - hl, handlePaint)

        // ---- Tab on selected side ----
        val tabW = 18f * density
        val tabH = 28f * density
        val tabRadius = 3f * density
        // The tab is centred vertically and sits flush against the left or right edge; any tabSide
        // value other than TAB_SIDE_LEFT draws it on the right.
        val tabY = (h - tabH) / 2f
        val isLeft = tabSide == Prefs.TAB_SIDE_LEFT
        val tabX0 = if (isLeft) 0f else w - tabW
        val tabX1 = if (isLeft) tabW else w
        tabPaint.color = (tabAlpha shl 24) or (tabColor and 0xFFFFFF)
        canvas.drawRoundRect(RectF(tabX0, tabY, tabX1, tabY + tabH), tabRadius, tabRadius, tabPaint)

        // Chevron pointing toward screen center
        tabArrowPaint.color = DrawUtils.contrastColor(tabColor, tabAlpha, 0xDD)
        val cx = (tabX0 + tabX1) / 2f
        val cy = tabY + tabH / 2f
        val arm = 3f * density
        // For a left tab the apex is at cx + 0.7·arm, so the chevron points right, toward the
        // centre; the right-tab branch mirrors it.
        if (isLeft) {
            canvas.drawLine(cx - arm * 0.3f, cy - arm, cx + arm * 0.7f, cy, tabArrowPaint)
            canvas.drawLine(cx + arm * 0.7f, cy, cx - arm * 0.3f, cy + arm, tabArrowPaint)
        } else {
            canvas.drawLine(cx + arm * 0.3f, cy - arm, cx - arm * 0.7f, cy, tabArrowPaint)
            canvas.drawLine(cx - arm * 0.7f, cy, cx + arm * 0.3f, cy + arm, tabArrowPaint)
        }
    }
}
