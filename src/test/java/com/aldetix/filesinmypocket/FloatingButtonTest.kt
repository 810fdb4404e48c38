/*
 * Exercises the floating_button channel and FloatingButtonService under Robolectric. startService
 * grants the overlay permission, asks the channel to start the service, then builds the service
 * from the recorded intent and runs onCreate and onStartCommand itself, because Robolectric only
 * records the start. Overlay buttons are found through the shadow WindowManager of the service's
 * context. The activity controller app drives pause and resume, so the tests can watch
 * MainActivity hide and show the button through the service's companion.
 */
package com.aldetix.filesinmypocket

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingButtonTest {
    private val app = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = app.get()

    /**
     * Only Button views are kept, so other windows the shadow records are not counted.
     */
    private fun overlayViews(context: Context): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE)).views.filterIsInstance<Button>()

    /** Starts the service through the channel, then creates it from the started intent as Android would. */
    private fun startService(): ServiceController<FloatingButtonService> {
        // Without this grant the channel answers permission_required, as the first test shows.
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, activity.call("floating_button", "startFloatingButton").value)
        val intent = shadowOf(activity).nextStartedService
        assertEquals(FloatingButtonService::class.java.name, intent.component!!.className)
        // startCommand(0, 1) passes flags 0 and startId 1; that call posts the notification and
        // adds the button.
        return Robolectric.buildService(FloatingButtonService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun startIsRefusedWithoutTheGrantThenRunsInTheForegroundUntilStopped() {
        // The grant is off at first, so the start is refused and no service intent is recorded.
        assertEquals("permission_required", activity.call("floating_button", "startFloatingButton").errorCode)
        assertNull(shadowOf(activity).nextStartedService)

        val service = startService()
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertEquals(1, overlayViews(service.get()).size)

        assertEquals(true, activity.call("floating_button", "stopFloatingButton").value)
        assertEquals(FloatingButtonService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
        // stopFloatingButton only records a stop; destroy runs onDestroy, which removes the
        // overlay view.
        service.destroy()
        assertTrue(overlayViews(service.get()).isEmpty())
    }

    @Test
    fun theButtonShowsOnlyWhileTheActivityIsAway() {
        val service = startService()
        val button = overlayViews(service.get()).single()
        // The activity is resumed when the service starts, so the button is created GONE from the
        // remembered hidden flag.
        assertEquals(View.GONE, button.visibility)

        app.pause()
        assertEquals(View.VISIBLE, button.visibility)
        app.resume()
        assertEquals(View.GONE, button.visibility)
        service.destroy()
    }

    @Test
    fun tappingTheButtonBringsTheActivityBack() {
        val service = startService()
        app.pause()
        overlayViews(service.get()).single().performClick()

        // The click starts the activity from the service's context, so the start is recorded on
        // the service's shadow, not on the activity's.
        val started = shadowOf(service.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        service.destroy()
    }

    @Test
    fun overlayPermissionIsAskedForUntilGranted() {
        assertEquals(false, activity.call("floating_button", "isOverlayPermissionGranted").value)
        assertEquals(true, activity.call("floating_button", "requestOverlayPermission").value)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        // A package: URI naming this app points the settings screen at this app's own overlay
        // entry.
        assertEquals("package:com.aldetix.filesinmypocket", settings.dataString)

        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, activity.call("floating_button", "isOverlayPermissionGranted").value)
        activity.call("floating_button", "requestOverlayPermission")
        // Once the grant is present, a request starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
