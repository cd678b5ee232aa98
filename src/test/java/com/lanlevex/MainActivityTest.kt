/*
 * Tests the launcher screen under Robolectric. Its toggle label follows OverlayService.isRunning,
 * and a click starts or stops the overlay. When the overlay permission is missing, a click first
 * asks for it through system settings. Every test launches through the manifest's launch intent,
 * so picking a different launcher activity makes launch fail before any other check.
 */
package com.lanlevex

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * isRunning is a static that outlives a single test in the same process, so each test starts
     * from a stopped overlay.
     */
    @Before
    fun notRunning() {
        OverlayService.isRunning = false
    }

    /** Starts the activity the manifest names as launcher. */
    private fun launch(): ActivityController<MainActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // setup runs create, start and resume, so the toggle label is already set when the test
        // reads it.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private val MainActivity.toggle: Button get() = findViewById(R.id.btnToggle)

    @Test
    fun mainScreenShowsToggleAfterServiceStateAndOpensSettings() {
        val controller = launch()
        val activity = controller.get()
        assertEquals(app.getString(R.string.show_overlay), activity.toggle.text)

        OverlayService.isRunning = true
        // Pausing and resuming is what makes the screen read the changed flag here.
        controller.pause().resume()
        assertEquals(app.getString(R.string.hide_overlay), activity.toggle.text)

        activity.findViewById<Button>(R.id.btnSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun toggleWithPermissionStartsOverlayInForeground() {
        ShadowSettings.setCanDrawOverlays(true)
        val activity = launch().get()
        activity.toggle.performClick()

        val started = shadowOf(app).nextStartedService
        assertEquals(OverlayService::class.java.name, started.component!!.className)
        // The intent sent by the click is given to a service controller, which runs the service so
        // its notification and band window exist.
        val service = startOverlay(started).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertNotNull(window<OverlayView>())
        assertEquals(app.getString(R.string.hide_overlay), activity.toggle.text)
    }

    @Test
    fun toggleWithoutPermissionAsksForItFirst() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = launch().get()
        activity.toggle.performClick()

        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.action)
        assertEquals("package:${app.packageName}", request.dataString)

        // A cancelled result while the permission is still missing ends in a toast, and no service
        // is started.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.overlay_permission_required), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(app).nextStartedService)

        activity.toggle.performClick()
        val again = shadowOf(activity).nextStartedActivityForResult.intent
        // The permission is granted before the result comes back, as when the user allows it in
        // settings and returns.
        ShadowSettings.setCanDrawOverlays(true)
        // The settings screen's result code is not what counts: the permission is.
        shadowOf(activity).receiveResult(again, Activity.RESULT_CANCELED, null)
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(app.getString(R.string.hide_overlay), activity.toggle.text)
    }

    @Test
    fun toggleWhileRunningStopsOverlay() {
        OverlayService.isRunning = true
        val activity = launch().get()
        assertEquals(app.getString(R.string.hide_overlay), activity.toggle.text)
        activity.toggle.performClick()

        // The label flips back at once, without a new resume.
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(app.getString(R.string.show_overlay), activity.toggle.text)
    }
}
