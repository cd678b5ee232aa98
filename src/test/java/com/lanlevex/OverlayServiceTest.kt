/*
 * Tests the overlay service and its windows under Robolectric. The tests cover start and stop,
 * restoring and saving the band's place, moving and resizing the inner area, collapsing to a side
 * tab, the triple tap that opens settings, and the refresh, hide and show actions. Gestures go to
 * the window views in band coordinates. Results are read back from window params, view fields and
 * Prefs.
 */
package com.lanlevex

import android.app.NotificationManager
import android.content.Intent
import android.view.Gravity
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The screen here is 320 x 470 px at density 1. Most tests start from a saved band at Y 100 with
 * the inner area at left 10, 200 wide and 40 high: it spans x 10..210 and y 3..43 in the band.
 */
@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {

    @Before
    fun notRunning() {
        OverlayService.isRunning = false
    }

    /**
     * The arguments are band Y, inner left, width and height, in the order RulesTest reads them
     * back.
     */
    private fun startSaved() = Prefs.savePosition(app, 100, 10, 200, 40).let { startOverlay() }

    private fun band(): OverlayView = window<OverlayView>()!!

    @Test
    fun startShowsNotificationAndBandThreeQuartersDown() {
        Prefs.setBandColor(app, 0x123456)
        val service = startOverlay().get()

        assertTrue(OverlayService.isRunning)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("subtitle_screen_channel"))
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val params = band().windowParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
        // With no saved place, Y is 470 - 117 = 353; integer division drops the half.
        assertEquals(470 - 470 / 4, params.y)
        // The band is the inner height plus 6. The default inner height of 80 gives 86.
        assertEquals(86, params.height)
        assertEquals(0x123456, band().bandColor)
    }

    @Test
    fun startRestoresSavedPlaceOnlyWhenRememberIsOn() {
        val saved = startSaved()
        assertEquals(100, band().windowParams.y)
        assertEquals(listOf(10, 200, 40), listOf(band().innerLeft, band().innerWidth, band().innerHeight))
        // Band height is inner height plus a 3 px margin above and below, so 40 gives 46.
        assertEquals(46, band().windowParams.height)
        saved.destroy()

        Prefs.setRememberPosition(app, false)
        startOverlay()
        // With remember off, the saved place is ignored even though it is still stored.
        assertEquals(470 - 470 / 4, band().windowParams.y)
        assertEquals(80, band().innerHeight)
    }

    @Test
    fun draggingInnerAreaMovesItSidewaysAndWindowUpDown() {
        startSaved()
        // A drag of (+30, +30) inside the inner area moves inner left from 10 to 40 and window Y
        // from 100 to 130. The size stays the same.
        band().drag(60f, 23f, 90f to 53f)
        assertEquals(40, band().innerLeft)
        assertEquals(130, band().windowParams.y)
    }

    @Test
    fun draggingCornerMovesGrabbedEdges() {
        startSaved()
        // Grabbing at (205, 40), near the bottom-right corner, and moving by (+20, +20) grows the
        // width from 200 to 220 and the height from 40 to 60. Band Y stays 100 while its height
        // becomes 66.
        band().drag(205f, 40f, 225f to 60f)
        assertEquals(listOf(10, 220, 60), listOf(band().innerLeft, band().innerWidth, band().innerHeight))
        assertEquals(100, band().windowParams.y)
        assertEquals(66, band().windowParams.height)
    }

    @Test
    fun resizeKeepsMinimumAndSymmetricGrowthStaysInsideBand() {
        val first = startSaved()
        // Top-left dragged far inwards: 60 x 20 at the least, right and bottom edges stay.
        band().drag(12f, 5f, 400f to 300f)
        // The right edge stays at 150 + 60 = 210. The bottom stays at screen Y 143, so the window
        // moves to 143 - 20 - 3 = 120.
        assertEquals(listOf(150, 60, 20), listOf(band().innerLeft, band().innerWidth, band().innerHeight))
        assertEquals(120, band().windowParams.y)
        first.destroy()

        Prefs.setSymmetricResize(app, true)
        startSaved()
        // Both edges move; the left gap of 10 caps the growth of each side.
        band().drag(205f, 40f, 225f to 60f)
        // The right and bottom growth of 20 is mirrored on the left and top. The left can give
        // only 10, so the width is 200 + 2 × 10 = 220 with left 0. The height grows by 20 on each
        // side, from 40 to 80, and Y drops by 20 to 80.
        assertEquals(listOf(0, 220, 80), listOf(band().innerLeft, band().innerWidth, band().innerHeight))
        assertEquals(80, band().windowParams.y)
        assertEquals(86, band().windowParams.height)
    }

    @Test
    fun chevronCollapsesToDraggableTabThatBringsBandBack() {
        startSaved()
        // (110, 23) is the centre of the inner area, x 10 + 100 and y midway in 3..43, where the
        // chevron is tapped.
        band().tap(110f, 23f)
        assertNull(window<OverlayView>())
        val tab = window<CollapseTabView>()!!
        assertEquals(Gravity.END or Gravity.TOP, tab.windowParams.gravity)
        assertEquals(100, tab.windowParams.y)

        // The steps go 28, 40, 90, yet Y moves by only 90 - 40 = 50, from 100 to 150. The first
        // step does not move the tab.
        tab.drag(18f, 28f, 18f to 40f, 18f to 90f)
        assertEquals(150, tab.windowParams.y)
        assertNotNull(window<CollapseTabView>())

        tab.tap(18f, 28f)
        assertNull(window<CollapseTabView>())
        // The band comes back at the tab's new Y, not at its own old one.
        assertEquals(150, band().windowParams.y)
    }

    @Test
    fun tripleTapOpensSettingsInNewTask() {
        startSaved()
        // (60, 23) is inside the inner area but away from the chevron at 110.
        repeat(3) { band().tap(60f, 23f) }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        // A service has no activity task of its own, so the activity must be started with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun tripleTapCountsOnlyTheLastThreeTapsWithin600ms() {
        startSaved()
        band().tap(60f, 23f)
        // OverlayView reads the wall clock, which Robolectric does not move.
        Thread.sleep(700)
        band().tap(60f, 23f)
        band().tap(60f, 23f)
        // Only two taps fall within 600 ms after the pause, so nothing opens yet. The fourth tap
        // makes three recent ones.
        assertNull(shadowOf(app).nextStartedActivity)
        band().tap(60f, 23f)
        assertNotNull(shadowOf(app).nextStartedActivity)
        // A drag between taps starts the count again.
        band().tap(60f, 23f)
        // A drag of +20 starts the count again, so the tap after it is the first of a new series.
        band().drag(60f, 23f, 80f to 23f)
        band().tap(80f, 23f)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun refreshHideAndShowActions() {
        val controller = startSaved()
        Prefs.setInnerColor(app, 0x00FF00)
        // A Prefs change reaches the band only when ACTION_REFRESH is sent.
        controller.send(OverlayService.ACTION_REFRESH)
        assertEquals(0x00FF00, band().innerColor)

        controller.send(OverlayService.ACTION_HIDE)
        assertTrue(windowViews().isEmpty())
        Prefs.setBandAlpha(app, 200)
        controller.send(OverlayService.ACTION_SHOW)
        assertEquals(200, band().bandAlpha)

        // After collapsing, hiding and showing again rebuilds the tab with the new side, so its
        // gravity switches from END to START.
        band().tap(110f, 23f)
        controller.send(OverlayService.ACTION_HIDE)
        assertTrue(windowViews().isEmpty())
        Prefs.setTabSide(app, Prefs.TAB_SIDE_LEFT)
        controller.send(OverlayService.ACTION_SHOW)
        val tab = window<CollapseTabView>()!!
        assertEquals(Prefs.TAB_SIDE_LEFT, tab.tabSide)
        assertEquals(Gravity.START or Gravity.TOP, tab.windowParams.gravity)
    }

    @Test
    fun stopSavesPlaceAndRemovesWindows() {
        val controller = startOverlay()
        // From the default place (Y 353; inner left 4, width 312, height 80), a +50 drag inside
        // the inner area leaves Y at 403.
        band().drag(60f, 43f, 60f to 93f)
        controller.destroy()
        assertFalse(OverlayService.isRunning)
        assertTrue(windowViews().isEmpty())
        assertTrue(Prefs.hasSavedPosition(app))
        assertEquals(listOf(403, 4, 312, 80),
            listOf(Prefs.getSavedBandY(app), Prefs.getSavedInnerLeft(app), Prefs.getSavedInnerWidth(app), Prefs.getSavedInnerHeight(app)))

        // Collapsed, only Y is saved; the size saved before stays.
        val collapsed = startOverlay()
        // (160, 43) is the chevron at the centre of the default inner area: x 4 + 156, and half of
        // the band's 86.
        band().tap(160f, 43f)
        // Counted from the second step, the tab moves by 60 - 40 = 20, from 403 to 423.
        window<CollapseTabView>()!!.drag(18f, 28f, 18f to 40f, 18f to 60f)
        collapsed.destroy()
        assertTrue(windowViews().isEmpty())
        assertEquals(listOf(423, 4, 312, 80),
            listOf(Prefs.getSavedBandY(app), Prefs.getSavedInnerLeft(app), Prefs.getSavedInnerWidth(app), Prefs.getSavedInnerHeight(app)))
    }
}
