/*
 * Quick Settings tile that starts or stops OverlayService and shows whether it is running. Without
 * overlay permission, a tap opens the system permission screen and does not touch the service. The
 * tile reads OverlayService.isRunning when it starts listening, and after a tap it shows the
 * opposite of the value read before toggling, without waiting for the service.
 */
package com.lanlevex

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

class QSTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        updateTile()
    }

    override fun onClick() {
        super.onClick()
        if (!Settings.canDrawOverlays(this)) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // From API 34 on, the PendingIntent overload is used; older versions take the
            // deprecated Intent overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val pi = PendingIntent.getActivity(
                    this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                startActivityAndCollapse(pi)
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(intent)
            }
            return
        }

        val wasRunning = OverlayService.isRunning
        if (wasRunning) {
            stopService(Intent(this, OverlayService::class.java))
        } else {
            startForegroundService(Intent(this, OverlayService::class.java))
        }
        setTileState(!wasRunning)
    }

    private fun updateTile() {
        setTileState(OverlayService.isRunning)
    }

    private fun setTileState(active: Boolean) {
        val tile = qsTile
        if (tile != null) {
            tile.state = if (active) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
            tile.label = getString(R.string.tile_label)
            tile.updateTile()
        }
    }
}
