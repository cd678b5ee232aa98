/*
 * Holds two canvas helpers: one fills a rectangle whose edges fade to transparent, and one picks
 * black or white for icons drawn on a colored background. The two paints are reused by every call,
 * so each call overwrites their color and shader.
 */
package com.lanlevex

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.min

/** Shared canvas drawing helpers. */
object DrawUtils {
    private val solidPaint = Paint()
    private val gradPaint = Paint().apply { isAntiAlias = true }

    /**
     * Draws a solid inner core, linear fades along the four edge strips and radial fades in the
     * four corners, and every fade ends at the same RGB with zero alpha.
     */
    fun drawFeatheredRect(canvas: Canvas, l: Float, t: Float, r: Float, b: Float, color: Int, feather: Float) {
        solidPaint.color = color
        if (feather <= 0f) { canvas.drawRect(l, t, r, b, solidPaint); return }
        // The feather is clamped to half the smaller side. A 100x20 rectangle with feather 30 gets
        // f = 10.
        val f = feather.coerceAtMost(min((r - l) / 2f, (b - t) / 2f))
        val clear = color and 0x00FFFFFF
        // The core is drawn only when it has positive area. In the 100x20 example t+f equals b-f,
        // so the core is skipped.
        if (l + f < r - f && t + f < b - f) canvas.drawRect(l + f, t + f, r - f, b - f, solidPaint)
        gradPaint.shader = LinearGradient(0f, t, 0f, t + f, clear, color, Shader.TileMode.CLAMP); canvas.drawRect(l + f, t, r - f, t + f, gradPaint)
        gradPaint.shader = LinearGradient(0f, b - f, 0f, b, color, clear, Shader.TileMode.CLAMP); canvas.drawRect(l + f, b - f, r - f, b, gradPaint)
        // The side strips are skipped once the height collapses to 2f, because they would have no
        // height.
        if (t + f < b - f) {
            gradPaint.shader = LinearGradient(l, 0f, l + f, 0f, clear, color, Shader.TileMode.CLAMP); canvas.drawRect(l, t + f, l + f, b - f, gradPaint)
            gradPaint.shader = LinearGradient(r - f, 0f, r, 0f, color, clear, Shader.TileMode.CLAMP); canvas.drawRect(r - f, t + f, r, b - f, gradPaint)
        }
        // Each corner uses a radial gradient centered on its inner corner with radius f, so the
        // corner fades reach clear at the same distance as the edge fades.
        gradPaint.shader = RadialGradient(l + f, t + f, f, color, clear, Shader.TileMode.CLAMP); canvas.drawRect(l, t, l + f, t + f, gradPaint)
        gradPaint.shader = RadialGradient(r - f, t + f, f, color, clear, Shader.TileMode.CLAMP); canvas.drawRect(r - f, t, r, t + f, gradPaint)
        gradPaint.shader = RadialGradient(l + f, b - f, f, color, clear, Shader.TileMode.CLAMP); canvas.drawRect(l, b - f, l + f, b, gradPaint)
        gradPaint.shader = RadialGradient(r - f, b - f, f, color, clear, Shader.TileMode.CLAMP); canvas.drawRect(r - f, b - f, r, b, gradPaint)
        // Clears the shader so the shared paint does not keep the last corner gradient.
        gradPaint.shader = null
    }

    /** Dark art → white icons, light/bright art → black icons. */
    fun contrastColor(color: Int, alpha: Int, iconAlpha: Int = 128): Int {
        // Rec. 601 luma scaled to 0..1.
        val br = ((color shr 16 and 0xFF) * 0.299 + (color shr 8 and 0xFF) * 0.587 + (color and 0xFF) * 0.114) / 255.0
        val a = alpha / 255.0
        // Composite over a neutral (#808080) background: a translucent color with a
        // bright luma still reads dark on a light wallpaper.
        val effective = a * br + (1 - a) * 0.5
        // Opaque pure red has luma 0.299 and gets white icons. At alpha 128 it gives about
        // 0.502*0.299 + 0.498*0.5 ≈ 0.40, which is still white. Fully transparent colors give 0.5,
        // which picks black.
        return if (effective > 0.45) (iconAlpha shl 24) or 0x000000
               else (iconAlpha shl 24) or 0xFFFFFF
    }
}
