/*
 * Robolectric helpers that start OverlayService, find the views it adds to the shadow window
 * manager, and replay touch sequences on them. startOverlay and send each run startCommand and
 * then idle the main looper, so posted layout work finishes before a test asserts.
 */
package com.lanlevex

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Helpers shared by the tests: the app context, the overlay windows, touches. */
val app: Application get() = RuntimeEnvironment.getApplication()

fun windowViews(): List<View> =
    (shadowOf(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager) as ShadowWindowManagerImpl).views

/**
 * Gives null when there is no view of type T or more than one.
 */
inline fun <reified T : View> window(): T? = windowViews().filterIsInstance<T>().singleOrNull()

/**
 * Throws ClassCastException if the view was added without WindowManager.LayoutParams.
 */
val View.windowParams: WindowManager.LayoutParams get() = layoutParams as WindowManager.LayoutParams

/** Creates and starts OverlayService as startService does, then lets the windows lay out. */
fun startOverlay(intent: Intent = Intent(app, OverlayService::class.java)): ServiceController<OverlayService> {
    val controller = Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1)
    idle()
    return controller
}

fun ServiceController<OverlayService>.send(action: String) {
    // Runs on the same service instance, so the action reaches the already created service.
    withIntent(Intent(app, OverlayService::class.java).setAction(action)).startCommand(0, 2)
    idle()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun View.touch(action: Int, x: Float, y: Float) {
    val event = MotionEvent.obtain(0L, 0L, action, x, y, 0)
    dispatchTouchEvent(event)
    // Recycled after dispatch, so a view must not keep the event.
    event.recycle()
}

fun View.drag(fromX: Float, fromY: Float, vararg to: Pair<Float, Float>) {
    touch(MotionEvent.ACTION_DOWN, fromX, fromY)
    for ((x, y) in to) touch(MotionEvent.ACTION_MOVE, x, y)
    // UP lands where the last move ended, or at the start when no moves are given, which makes tap
    // a DOWN and UP at one point.
    val (x, y) = to.lastOrNull() ?: (fromX to fromY)
    touch(MotionEvent.ACTION_UP, x, y)
}

fun View.tap(x: Float, y: Float) = drag(x, y)
