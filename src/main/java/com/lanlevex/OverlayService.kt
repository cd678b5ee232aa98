/*
 * Runs a foreground service that floats a full-width translucent band (OverlayView) over other
 * apps and places it with WindowManager layout params. Colors and behavior come from Prefs, and
 * they are pushed into the view at creation and again on refresh intents. Other intents hide or
 * show the overlay. The band can collapse into a small draggable tab, and expanding brings the
 * band back at the tab's last y. The isCollapsed, isHidden and isViewAttached flags record which
 * window is attached, so that each addView has a matching removeView. When Remember Position is
 * on, onDestroy persists the band's position.
 */
package com.lanlevex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager

class OverlayService : Service() {

    private lateinit var windowManager: WindowManager
    private lateinit var overlayView: OverlayView
    private lateinit var layoutParams: WindowManager.LayoutParams

    /**
     * True while the band is replaced by the tab window. It stays unchanged while hidden, so the
     * service can tell which window to restore.
     */
    private var isCollapsed = false
    private var isHidden = false
    private var collapseTabView: CollapseTabView? = null
    private var tabParams: WindowManager.LayoutParams? = null
    /**
     * Shared y between band and tab. It is written on collapse and on every tab drag, and read on
     * expand and on destroy.
     */
    private var savedBandY = 0
    /**
     * Guards onLayoutUpdate, because updateViewLayout throws for a view that is not attached to
     * the window manager.
     */
    private var isViewAttached = false

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_REFRESH = "com.lanlevex.REFRESH"
        const val ACTION_HIDE = "com.lanlevex.HIDE"
        const val ACTION_SHOW = "com.lanlevex.SHOW"
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "subtitle_screen_channel"

        /**
         * Process-wide flag that other code can read to see whether the service is alive. It is
         * set in onCreate and cleared in onDestroy.
         */
        var isRunning = false
    }

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        createNotificationChannel()
        // Posts the low-importance notification before any overlay window is added.
        startForeground(NOTIFICATION_ID, buildNotification())

        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        overlayView = OverlayView(this)
        
        // Settings are applied before totalHeight is read and the window is created, so the first
        // layout reflects stored preferences.
        applySettings()

        val screenHeight = resources.displayMetrics.heightPixels
        val defaultHeight = overlayView.totalHeight

        layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            defaultHeight,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = 0
            // Starts the band's top three quarters down the screen. For example, a 2000 px screen
            // gives y = 2000 - 500 = 1500.
            y = screenHeight - screenHeight / 4  // 3/4 down
        }

        // Restore saved position only if Remember Position toggle is on and position has been saved
        if (Prefs.getRememberPosition(this) && Prefs.hasSavedPosition(this)) {
            layoutParams.y = Prefs.getSavedBandY(this)
            val savedWidth  = Prefs.getSavedInnerWidth(this)
            val savedHeight = Prefs.getSavedInnerHeight(this)
            val savedLeft   = Prefs.getSavedInnerLeft(this)
            // Non-positive sizes and negative left are treated as unset, so the view keeps its
            // defaults. A left of 0 counts as a real value.
            if (savedWidth > 0)  overlayView.innerWidth  = savedWidth
            if (savedHeight > 0) overlayView.innerHeight = savedHeight
            if (savedLeft >= 0)  overlayView.innerLeft   = savedLeft
            // Window height is recomputed after the restored inner height changes the view's
            // totalHeight.
            layoutParams.height = overlayView.totalHeight
        }

        // The view reports a vertical shift and a new height as it is resized. These are ignored
        // while the band is hidden or collapsed, when its params are not in use.
        overlayView.onLayoutUpdate = { yDelta, newHeight ->
            if (isViewAttached && !isHidden && !isCollapsed) {
                layoutParams.y += yDelta
                layoutParams.height = newHeight
                windowManager.updateViewLayout(overlayView, layoutParams)
            }
        }

        overlayView.onCollapse = { collapse() }
        overlayView.onOpenSettings = {
            val intent = Intent(this, SettingsActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        windowManager.addView(overlayView, layoutParams)
        isViewAttached = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_REFRESH -> applySettings()
            ACTION_HIDE    -> hideOverlay()
            ACTION_SHOW    -> showOverlay()
        }
        // After the system kills and restarts the service, it is recreated with a null intent. A
        // null action matches no branch, so only onCreate's setup runs.
        return START_STICKY
    }

    private fun applySettings() {
        overlayView.innerColor = Prefs.getInnerColor(this)
        overlayView.innerAlpha = Prefs.getInnerAlpha(this)
        overlayView.bandColor = Prefs.getBandColor(this)
        overlayView.bandAlpha = Prefs.getBandAlpha(this)
        overlayView.featherPx = Prefs.featherToPx(Prefs.getFeather(this), resources.displayMetrics.density)
        overlayView.handleColorOverride = Prefs.getHandleColor(this)
        overlayView.tabSide = Prefs.getTabSide(this)
        overlayView.symmetricResize = Prefs.getSymmetricResize(this)
    }

    /**
     * Swaps the band window for a tab window at the band's current y. Only the band's y is kept;
     * its params stay untouched for expand.
     */
    private fun collapse() {
        if (isCollapsed) return
        savedBandY = layoutParams.y
        windowManager.removeView(overlayView)
        isViewAttached = false

        val dp = resources.displayMetrics.density
        val tabSide = Prefs.getTabSide(this)
        // The left tab side pins the tab to the start edge; any other value pins it to the end edge.
        val gravity = (if (tabSide == Prefs.TAB_SIDE_LEFT) Gravity.START else Gravity.END) or Gravity.TOP

        // The tab is 36 by 56 dp converted to pixels. At density 2.75 that is 99 by 154 px.
        val params = WindowManager.LayoutParams(
            (36 * dp).toInt(),
            (56 * dp).toInt(),
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            this.gravity = gravity
            x = 0
            // Position the tab at the savedBandY so it stays where you left it
            y = savedBandY
        }
        tabParams = params

        val tabView = CollapseTabView(this)
        tabView.tabSide = tabSide
        tabView.tabColor = Prefs.getTabColor(this)
        // Floored at MIN_TAB_ALPHA so the tab can never be made fully transparent.
        tabView.tabAlpha = Prefs.getTabAlpha(this).coerceAtLeast(Prefs.MIN_TAB_ALPHA)

        tabView.onClick = { expand() }

        // Dragging moves the tab and keeps savedBandY in step, so expand places the band where the
        // tab was left.
        tabView.onDragY = { delta ->
            params.y += delta
            savedBandY = params.y
            windowManager.updateViewLayout(tabView, params)
        }

        windowManager.addView(tabView, params)
        collapseTabView = tabView
        isCollapsed = true
    }

    /**
     * Reverses collapse by removing the tab, moving the band's params to the tab's last y and
     * re-adding the band.
     */
    private fun expand() {
        collapseTabView?.let { windowManager.removeView(it) }
        collapseTabView = null
        layoutParams.y = savedBandY
        windowManager.addView(overlayView, layoutParams)
        isViewAttached = true
        isCollapsed = false
    }

    /**
     * Removes whichever window is showing. The tab object and tabParams are kept so that
     * showOverlay can re-add them.
     */
    private fun hideOverlay() {
        if (isHidden) return
        wasCollapsedBeforeHide = isCollapsed
        if (wasCollapsedBeforeHide) {
            collapseTabView?.let { windowManager.removeView(it) }
        } else {
            windowManager.removeView(overlayView)
            isViewAttached = false
        }
        isHidden = true
    }

    /**
     * The band path reapplies settings before re-adding. The tab path re-reads the tab side and
     * recomputes gravity, because Prefs may have changed while hidden.
     */
    private fun showOverlay() {
        if (!isHidden) return
        isHidden = false
        if (!wasCollapsedBeforeHide) {
            applySettings()
            windowManager.addView(overlayView, layoutParams)
            isViewAttached = true
        } else {
            collapseTabView?.let { tab ->
                val tabSide = Prefs.getTabSide(this)
                tab.tabSide = tabSide
                tabParams?.let { tp ->
                    tp.gravity = (if (tabSide == Prefs.TAB_SIDE_LEFT) Gravity.START else Gravity.END) or Gravity.TOP
                    windowManager.addView(tab, tp)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isRunning = false

        // When collapsed, savedBandY holds the tab's latest y.
        if (Prefs.getRememberPosition(this)) {
            // If currently collapsed, save the band position from when it was last active
            val effectiveY = if (isCollapsed) savedBandY else layoutParams.y
            if (!isCollapsed) {
                Prefs.savePosition(
                    this,
                    effectiveY,
                    overlayView.innerLeft,
                    overlayView.innerWidth,
                    overlayView.innerHeight
                )
            } else {
                // Keep existing size but update Y
                val left   = Prefs.getSavedInnerLeft(this).let   { if (it >= 0) it else 0 }
                val width  = Prefs.getSavedInnerWidth(this).let  { if (it > 0) it else 0 }
                val height = Prefs.getSavedInnerHeight(this).let { if (it > 0) it else 0 }
                Prefs.savePosition(this, effectiveY, left, width, height)
            }
        }

        // A hidden overlay already had its window removed, so only a visible window is removed
        // here.
        if (!isHidden) {
            if (isCollapsed) {
                collapseTabView?.let { windowManager.removeView(it) }
            } else {
                windowManager.removeView(overlayView)
            }
        }
        isViewAttached = false
    }

    /**
     * The channel must exist before startForeground posts a notification on CHANNEL_ID.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID, "Subtitle Blocker Overlay",
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = "Keeps the subtitle blocker overlay running" }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        // Tapping the notification opens MainActivity. The intent is immutable, and
        // FLAG_UPDATE_CURRENT refreshes any existing PendingIntent with request code 0.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Subtitle Blocker")
            .setContentText("Overlay active. Tap to open app.")
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentIntent(pendingIntent)
            .build()
    }

    /**
     * Written only by hideOverlay and read only by showOverlay, to choose between re-adding the
     * band or the tab.
     */
    private var wasCollapsedBeforeHide = false
}
