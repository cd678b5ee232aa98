/*
 * Shows a single screen that starts or stops OverlayService and opens SettingsActivity.
 * overlayActive is copied from OverlayService.isRunning on create and resume, and is flipped
 * locally right after start or stop. It decides both the button label and what a tap does. When
 * overlay permission is missing, the system settings page is opened first, and the overlay starts
 * only if permission is granted on return.
 */
package com.lanlevex

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var btnToggle: Button

    private var overlayActive = false

    /**
     * Registered as a field initializer so it exists before the activity starts. The result code
     * is ignored, and permission is checked again instead.
     */
    private val overlayPermissionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (Settings.canDrawOverlays(this)) {
            startOverlay()
        } else {
            Toast.makeText(this, R.string.overlay_permission_required, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        btnToggle = findViewById(R.id.btnToggle)

        overlayActive = OverlayService.isRunning
        updateButton()

        btnToggle.setOnClickListener {
            // Stopping comes first, and permission is requested only when starting without it.
            if (overlayActive) {
                stopOverlay()
            } else if (Settings.canDrawOverlays(this)) {
                startOverlay()
            } else {
                requestOverlayPermission()
            }
        }

        findViewById<Button>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Read again on resume so the label matches the service after returning from another
        // screen.
        overlayActive = OverlayService.isRunning
        updateButton()
    }

    private fun requestOverlayPermission() {
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName")
        )
        overlayPermissionLauncher.launch(intent)
    }

    private fun startOverlay() {
        val intent = Intent(this, OverlayService::class.java)
        // The flag is set right away, without waiting for the service to report that it is
        // running.
        startForegroundService(intent)
        overlayActive = true
        updateButton()
    }

    private fun stopOverlay() {
        stopService(Intent(this, OverlayService::class.java))
        overlayActive = false
        updateButton()
    }

    private fun updateButton() {
        // Shows the action a tap would take, not the current state.
        btnToggle.setText(if (overlayActive) R.string.hide_overlay else R.string.show_overlay)
    }
}
