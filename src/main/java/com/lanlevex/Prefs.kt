/*
 * Stores the subtitle screen's look and placement in one private SharedPreferences file. Each
 * getter or setter opens that file through prefs() and writes with apply(), so writes are
 * asynchronous and the last call wins. Getters fall back to the DEFAULT_ constants, true, false or
 * -1 when a key was never written. Pure helpers turn the stored feather value into pixels and map
 * alpha to and from a square-root slider curve. The saved geometry is written in one batch with a
 * has_saved flag, and resetAll removes every key, that flag included.
 */
package com.lanlevex

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

object Prefs {
    /**
     * Every accessor uses this file name, so renaming it leaves values stored under the old name
     * unread.
     */
    private const val NAME = "subtitle_screen"
    private const val INNER_COLOR = "inner_color"
    private const val INNER_ALPHA = "inner_alpha"
    private const val BAND_COLOR = "band_color"
    private const val BAND_ALPHA = "band_alpha"
    private const val TAB_COLOR = "tab_color"
    private const val TAB_ALPHA = "tab_alpha"
    private const val HANDLE_COLOR = "handle_color"
    private const val FEATHER = "feather"
    private const val REMEMBER_POS = "remember_position"
    private const val TAB_SIDE = "tab_side"
    private const val SYMMETRIC_RESIZE = "symmetric_resize"
    private const val BAND_Y = "band_y"
    private const val INNER_LEFT = "inner_left"
    private const val INNER_WIDTH = "inner_width"
    private const val INNER_HEIGHT = "inner_height"
    private const val HAS_SAVED = "has_saved"

    /**
     * Colours are stored as 24-bit RGB with no alpha byte; each alpha lives under its own key and
     * the two are combined only when drawing.
     */
    const val DEFAULT_INNER_COLOR = 0x000000
    const val DEFAULT_INNER_ALPHA = 255
    const val DEFAULT_BAND_COLOR = 0xFFFFFF
    const val DEFAULT_BAND_ALPHA = 32
    const val DEFAULT_TAB_COLOR = 0xFFFFFF
    const val DEFAULT_TAB_ALPHA = 96
    // Minimum tab alpha: always at least ~12% (30/255)
    const val MIN_TAB_ALPHA = 30
    /**
     * PreviewView compares the handle colour to this value, and on a match it derives the handle
     * colour from the inner colour instead of using the stored one.
     */
    const val HANDLE_COLOR_AUTO = 0x80000000.toInt()
    const val DEFAULT_HANDLE_COLOR = HANDLE_COLOR_AUTO
    const val DEFAULT_FEATHER = 0 // 0 = square (no feather)
    const val TAB_SIDE_RIGHT = 0
    const val TAB_SIDE_LEFT = 1
    const val DEFAULT_TAB_SIDE = TAB_SIDE_RIGHT
    const val DEFAULT_INNER_HEIGHT_DP = 80

    // Max feather in dp
    const val MAX_FEATHER_DP = 30f

    /**
     * The file is looked up from the Context on every call; no instance is cached here.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun getInnerColor(ctx: Context): Int =
        prefs(ctx).getInt(INNER_COLOR, DEFAULT_INNER_COLOR)

    fun setInnerColor(ctx: Context, v: Int) {
        prefs(ctx).edit().putInt(INNER_COLOR, v).apply()
    }

    fun getInnerAlpha(ctx: Context): Int =
        prefs(ctx).getInt(INNER_ALPHA, DEFAULT_INNER_ALPHA)

    fun setInnerAlpha(ctx: Context, v: Int) {
        prefs(ctx).edit().putInt(INNER_ALPHA, v).apply()
    }

    fun getBandColor(ctx: Context): Int =
        prefs(ctx).getInt(BAND_COLOR, DEFAULT_BAND_COLOR)

    fun setBandColor(ctx: Context, v: Int) {
        prefs(ctx).edit().putInt(BAND_COLOR, v).apply()
    }

    fun getBandAlpha(ctx: Context): Int =
        prefs(ctx).getInt(BAND_ALPHA, DEFAULT_BAND_ALPHA)

    fun setBandAlpha(ctx: Context, v: Int) {
        prefs(ctx).edit().putInt(BAND_ALPHA, v).apply()
    }

    fun getTabColor(ctx: Context): Int =
        prefs(ctx).getInt(TAB_COLOR, DEFAULT_TAB_COLOR)

    fun setTabColor(ctx: Context, v: Int) {
        prefs(ctx).edit().putInt(TAB_COLOR, v).apply()
    }

    fun getTabAlpha(ctx: Context): Int =
        prefs(ctx).getInt(TAB_ALPHA, DEFAULT_TAB_ALPHA)

    /**
     * For example, setTabAlpha(10) stores 30, while values from 30 up are stored unchanged.
     */
    fun setTabAlpha(ctx: Context, v: Int) {
        // min tab alpha always ~12%
        prefs(ctx).edit().putInt(TAB_ALPHA, v.coerceAtLeast(MIN_TAB_ALPHA)).apply()
    }

    fun getHandleColor(ctx: Context): Int =
        prefs(ctx).getInt(HANDLE_COLOR, DEFAULT_HANDLE_COLOR)

    fun setHandleColor(ctx: Context, v: Int) {
        prefs(ctx).edit().putInt(HANDLE_COLOR, v).apply()
    }

    // Feather 0..100 (0 = square/no feather, 100 = max feather)
    fun getFeather(ctx: Context): Int =
        prefs(ctx).getInt(FEATHER, DEFAULT_FEATHER)

    fun setFeather(ctx: Context, v: Int) {
        prefs(ctx).edit().putInt(FEATHER, v).apply()
    }

    // Converts feather int (0..100) to pixels (0..MAX_FEATHER_DP)
    fun featherToPx(feather: Int, density: Float): Float =
        (feather / 100f) * MAX_FEATHER_DP * density

    // square-root slider curve (0..255 -> 0..255 alpha)
    fun sliderToAlpha(pos: Int): Int {
        // Example: pos 64 gives t ≈ 0.251, sqrt ≈ 0.501 and alpha 128, so the first quarter of
        // slider travel spans half the alpha range; a pos above 255 is clamped back to 255.
        val t = pos / 255.0
        return (255.0 * sqrt(t)).roundToInt().coerceIn(0, 255)
    }

    // reverse: alpha (0..255) -> slider position (0..255)
    fun alphaToSlider(alpha: Int): Int {
        // Squaring undoes the square root: alpha 128 gives a ≈ 0.502, a² ≈ 0.252 and slider 64,
        // which round-trips with sliderToAlpha(64) = 128.
        val a = alpha / 255.0
        return (255.0 * a.pow(2.0)).roundToInt().coerceIn(0, 255)
    }

    // Remember position (default true)
    fun getRememberPosition(ctx: Context): Boolean =
        prefs(ctx).getBoolean(REMEMBER_POS, true)

    fun setRememberPosition(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean(REMEMBER_POS, v).apply()
    }

    // Tab side
    fun getTabSide(ctx: Context): Int =
        prefs(ctx).getInt(TAB_SIDE, DEFAULT_TAB_SIDE)

    fun setTabSide(ctx: Context, v: Int) {
        prefs(ctx).edit().putInt(TAB_SIDE, v).apply()
    }

    // Symmetric resize
    fun getSymmetricResize(ctx: Context): Boolean =
        prefs(ctx).getBoolean(SYMMETRIC_RESIZE, false)

    fun setSymmetricResize(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean(SYMMETRIC_RESIZE, v).apply()
    }

    // Saved position (persists across restarts)
    fun hasSavedPosition(ctx: Context): Boolean =
        prefs(ctx).getBoolean(HAS_SAVED, false)

    /**
     * All four values and the flag go into one editor, so they are committed together and
     * hasSavedPosition only turns true once a full set has been written.
     */
    fun savePosition(ctx: Context, bandY: Int, innerLeft: Int, innerWidth: Int, innerHeight: Int) {
        prefs(ctx).edit()
            .putBoolean(HAS_SAVED, true)
            .putInt(BAND_Y, bandY)
            .putInt(INNER_LEFT, innerLeft)
            .putInt(INNER_WIDTH, innerWidth)
            .putInt(INNER_HEIGHT, innerHeight)
            .apply()
    }

    /**
     * Each of these returns -1 for a key that was never saved, so callers should check
     * hasSavedPosition before using them.
     */
    fun getSavedBandY(ctx: Context): Int = prefs(ctx).getInt(BAND_Y, -1)
    fun getSavedInnerLeft(ctx: Context): Int = prefs(ctx).getInt(INNER_LEFT, -1)
    fun getSavedInnerWidth(ctx: Context): Int = prefs(ctx).getInt(INNER_WIDTH, -1)
    fun getSavedInnerHeight(ctx: Context): Int = prefs(ctx).getInt(INNER_HEIGHT, -1)

    /**
     * clear() also removes has_saved and the saved geometry, so every getter falls back to its
     * default afterwards.
     */
    fun resetAll(ctx: Context) {
        prefs(ctx).edit().clear().apply()
    }
}
