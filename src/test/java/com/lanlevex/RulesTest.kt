/*
 * Checks the helper rules in Prefs and DrawUtils directly. The tests run under Robolectric because
 * the Prefs calls take the application as their context.
 */
package com.lanlevex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: Prefs' alpha curve, tab floor and saved position, and icon contrast. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun alphaSliderCurveIsSquareRootAndRoundTrips() {
        // Position 64, a quarter of the range, gives alpha 128, about half, so the low end of the
        // slider covers more alpha.
        assertEquals(listOf(0, 128, 255), listOf(0, 64, 255).map(Prefs::sliderToAlpha))
        assertEquals(listOf(0, 64, 255), listOf(0, 128, 255).map(Prefs::alphaToSlider))
        // Each default alpha must survive the round trip, so placing it on a slider and reading it
        // back keeps it exact.
        for (alpha in listOf(Prefs.DEFAULT_INNER_ALPHA, Prefs.DEFAULT_BAND_ALPHA, Prefs.DEFAULT_TAB_ALPHA)) {
            assertEquals(alpha, Prefs.sliderToAlpha(Prefs.alphaToSlider(alpha)))
        }
        assertEquals(30f, Prefs.featherToPx(100, 1f), 0f)
    }

    @Test
    fun tabAlphaIsFlooredWhenSaved() {
        // The floor is applied on save, not only by the settings slider.
        Prefs.setTabAlpha(app, 5)
        assertEquals(Prefs.MIN_TAB_ALPHA, Prefs.getTabAlpha(app))
    }

    @Test
    fun savedPositionIsAllOrNothingAndResetClearsIt() {
        assertFalse(Prefs.hasSavedPosition(app))
        // -1 is what a missing saved value reads as.
        assertEquals(-1, Prefs.getSavedBandY(app))
        Prefs.savePosition(app, 10, 20, 30, 40)
        assertTrue(Prefs.hasSavedPosition(app))
        assertEquals(listOf(10, 20, 30, 40),
            listOf(Prefs.getSavedBandY(app), Prefs.getSavedInnerLeft(app), Prefs.getSavedInnerWidth(app), Prefs.getSavedInnerHeight(app)))
        Prefs.setInnerColor(app, 0x123456)
        // resetAll clears the saved position as well as the colours.
        Prefs.resetAll(app)
        assertFalse(Prefs.hasSavedPosition(app))
        assertEquals(-1, Prefs.getSavedInnerWidth(app))
        assertEquals(Prefs.DEFAULT_INNER_COLOR, Prefs.getInnerColor(app))
    }

    @Test
    fun contrastColorComposesOverNeutralGrey() {
        // Translucent white still reads light: black icons.
        assertEquals(0x80000000.toInt(), DrawUtils.contrastColor(0xFFFFFF, 96))
        // At full alpha, black gives opaque white; the settings swatches call it in this form.
        assertEquals(0xFFFFFFFF.toInt(), DrawUtils.contrastColor(0x000000, 255, 0xFF))
        // Fully transparent colour is the grey alone, which counts as light.
        assertEquals(0x80000000.toInt(), DrawUtils.contrastColor(0x000000, 0))
        // A saturated blue is dark by luma.
        assertEquals(0x80FFFFFF.toInt(), DrawUtils.contrastColor(0x0000FF, 255))
    }
}
