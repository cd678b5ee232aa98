/*
 * Tests the quick-settings tile under Robolectric. bind gives the tile a fake panel and a token,
 * then the tests call the tile through its binder interface. Each test reads back the Tile state
 * and what the tile started or opened. The tile's state follows OverlayService.isRunning. A tap
 * toggles the overlay, or, without the overlay permission, opens the permission screen through the
 * panel.
 */
package com.lanlevex

import android.app.PendingIntent
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.service.quicksettings.IQSService
import android.service.quicksettings.IQSTileService
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class QSTileServiceTest {

    /** The system's quick-settings panel as far as the tile talks to it: it records what the tile opens. */
    private class Panel : IQSService.Default() {
        /**
         * Holds the last PendingIntent the tile asked the panel to start; null until then.
         */
        var opened: PendingIntent? = null
        override fun startActivity(token: IBinder?, pendingIntent: PendingIntent?) {
            opened = pendingIntent
        }
    }

    private val panel = Panel()
    private lateinit var service: QSTileService
    private lateinit var tile: IQSTileService

    /** Binds the tile the way the panel does, handing it the panel and a token. */
    @Before
    fun bind() {
        OverlayService.isRunning = false
        val extras = Bundle().apply {
            // attachInterface makes the panel's binder return Panel locally, so the tile's calls
            // land on it rather than going through a proxy.
            putBinder(TileService.EXTRA_SERVICE, Binder().apply { attachInterface(panel, IQSService::class.java.name) })
            putBinder(TileService.EXTRA_TOKEN, Binder())
        }
        val intent = Intent(TileService.ACTION_QS_TILE).setClass(app, QSTileService::class.java).putExtras(extras)
        service = Robolectric.buildService(QSTileService::class.java, intent).create().get()
        // The tests call through the IQSTileService stub that onBind returns, as the system does.
        tile = IQSTileService.Stub.asInterface(service.onBind(intent))
    }

    private fun click() {
        tile.onClick(Binder())
        // TileService handles binder calls on its main-thread handler, so the looper is idled
        // before the assertions read the result.
        idle()
    }

    @Test
    fun tileShowsStateAndTapStartsOrStopsOverlay() {
        ShadowSettings.setCanDrawOverlays(true)
        tile.onStartListening()
        idle()
        // Before any tap, the overlay is stopped, so the tile reads as inactive.
        assertEquals(Tile.STATE_INACTIVE, service.qsTile.state)
        assertEquals(app.getString(R.string.tile_label), service.qsTile.label)

        click()
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(Tile.STATE_ACTIVE, service.qsTile.state)

        // The flag is set by hand because no service actually ran; the next tap stops it.
        OverlayService.isRunning = true
        click()
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(Tile.STATE_INACTIVE, service.qsTile.state)
    }

    @Test
    fun tapWithoutPermissionOpensPermissionScreen() {
        ShadowSettings.setCanDrawOverlays(false)
        click()
        // From a tile, the permission screen goes through the panel as a PendingIntent, and the
        // intent inside it is checked.
        val opened = shadowOf(panel.opened!!).savedIntent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
        assertNull(shadowOf(app).nextStartedService)
    }
}
