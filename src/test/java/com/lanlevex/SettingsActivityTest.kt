/*
 * Tests the settings screen under Robolectric. The tests check that changes reach Prefs, the
 * preview and a running overlay, that custom colours must parse, that the tab alpha floor holds,
 * that reset needs confirmation, and that nothing is started when the overlay is off. receive
 * drains the intents the screen sent with startService into a real OverlayService controller. This
 * lets a test check both the list of actions and the band the service then shows.
 */
package com.lanlevex

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Before
    fun notRunning() {
        OverlayService.isRunning = false
    }

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup()

    /** Hands what the screen sent with startService to the running overlay. */
    private fun ServiceController<OverlayService>.receive(): List<String?> {
        val actions = mutableListOf<String?>()
        while (true) {
            // Drains the queue, because several changes may have sent intents before a call.
            val intent = shadowOf(app).nextStartedService ?: break
            actions += intent.action
            withIntent(intent).startCommand(0, 3)
        }
        idle()
        return actions
    }

    private fun SettingsActivity.swatches(rowId: Int): List<View> =
        findViewById<LinearLayout>(rowId).let { row -> (0 until row.childCount).map { row.getChildAt(it) } }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun press(button: Int) {
        latestDialog().getButton(button).performClick()
        idle()
    }

    private fun View.editText(): EditText? =
        this as? EditText ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

    @Test
    fun changesAreSavedPreviewedAndReachHiddenOverlay() {
        val overlay = startOverlay()
        val screen = open()
        val activity = screen.get()
        // Opening the screen hides the running overlay, so no band window is left.
        assertEquals(listOf(OverlayService.ACTION_HIDE), overlay.receive())
        assertNull(window<OverlayView>())

        // Index 3 is the fourth preset, 0xFFEB3B, because the inner row has no auto swatch in
        // front.
        activity.swatches(R.id.colorRowInner)[3].performClick()
        // Setting progress in code still fires the listener, and it saves because loading is off.
        // Position 64 stores alpha 128, shown as "50%".
        activity.findViewById<SeekBar>(R.id.seekBandAlpha).progress = 64
        activity.findViewById<CompoundButton>(R.id.switchTabLeft).performClick()

        assertEquals(0xFFEB3B, Prefs.getInnerColor(app))
        assertEquals(128, Prefs.getBandAlpha(app))
        assertEquals(Prefs.TAB_SIDE_LEFT, Prefs.getTabSide(app))
        assertEquals("50%", activity.findViewById<TextView>(R.id.valBandAlpha).text.toString())
        assertTrue(activity.swatches(R.id.colorRowInner)[3].isSelected)
        val preview = activity.findViewById<PreviewView>(R.id.preview)
        assertEquals(listOf(0xFFEB3B, 128, Prefs.TAB_SIDE_LEFT), listOf(preview.innerColor, preview.bandAlpha, preview.tabSide))
        // One refresh is sent for each of the three changes.
        assertEquals(List(3) { OverlayService.ACTION_REFRESH }, overlay.receive())

        screen.pause()
        assertEquals(listOf(OverlayService.ACTION_SHOW), overlay.receive())
        val band = window<OverlayView>()!!
        assertEquals(listOf(0xFFEB3B, 128, Prefs.TAB_SIDE_LEFT), listOf(band.innerColor, band.bandAlpha, band.tabSide))

        activity.findViewById<View>(R.id.btnStop).performClick()
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun colourRowsTakeOnlyRealColoursAndOfferAutoForHandle() {
        val activity = open().get()
        // The last swatch of each row is the custom one, which opens the colour dialog.
        activity.swatches(R.id.colorRowBand).last().performClick()
        latestDialog().window!!.decorView.editText()!!.setText("not a colour")
        press(AlertDialog.BUTTON_POSITIVE)
        // Unparseable text leaves the default colour in place.
        assertEquals(Prefs.DEFAULT_BAND_COLOR, Prefs.getBandColor(app))

        activity.swatches(R.id.colorRowBand).last().performClick()
        latestDialog().window!!.decorView.editText()!!.setText("#336699")
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(0x336699, Prefs.getBandColor(app))
        assertTrue(activity.swatches(R.id.colorRowBand).last().isSelected)

        // In the handle row, index 0 is the auto swatch, so the first preset, black, is at index
        // 1.
        activity.swatches(R.id.colorRowHandle)[1].performClick()
        assertEquals(0x000000, Prefs.getHandleColor(app))
        activity.swatches(R.id.colorRowHandle)[0].performClick()
        assertEquals(Prefs.HANDLE_COLOR_AUTO, Prefs.getHandleColor(app))
    }

    @Test
    fun tabOpacityNeverGoesUnderFloor() {
        val activity = open().get()
        // Position 0 becomes alpha 0, which the slider's toValue raises to MIN_TAB_ALPHA. The
        // label shows the floored value, not 0%.
        activity.findViewById<SeekBar>(R.id.seekTabAlpha).progress = 0
        assertEquals(Prefs.MIN_TAB_ALPHA, Prefs.getTabAlpha(app))
        assertEquals("11%", activity.findViewById<TextView>(R.id.valTabAlpha).text.toString())
    }

    @Test
    fun resetOnlyAfterConfirmation() {
        Prefs.setFeather(app, 40)
        Prefs.setRememberPosition(app, false)
        val activity = open().get()
        val feather = activity.findViewById<SeekBar>(R.id.seekFeather)
        assertEquals(40, feather.progress)

        activity.findViewById<View>(R.id.btnReset).performClick()
        // Cancelling leaves the stored feather untouched.
        press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(40, Prefs.getFeather(app))

        activity.findViewById<View>(R.id.btnReset).performClick()
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Prefs.DEFAULT_FEATHER, Prefs.getFeather(app))
        assertTrue(Prefs.getRememberPosition(app))
        // After reset, the controls are refilled, and the slider shows the default feather at
        // position 0.
        assertEquals(0, feather.progress)
        assertTrue(activity.findViewById<CompoundButton>(R.id.switchRemember).isChecked)
    }

    @Test
    fun noServiceIsStartedWhenOverlayIsNotRunning() {
        val screen = open()
        screen.get().findViewById<CompoundButton>(R.id.switchSymmetricResize).performClick()
        // The whole lifecycle, including the hide on resume and the show on pause, sends nothing
        // while isRunning is false.
        screen.pause().stop().destroy()
        assertTrue(Prefs.getSymmetricResize(app))
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(OverlayService.isRunning)
    }
}
