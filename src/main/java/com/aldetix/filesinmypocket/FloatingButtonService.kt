/*
 * Runs a foreground service that owns a single overlay Button, added through WindowManager and
 * removed again when the service is destroyed. onCreate publishes the instance in the companion's
 * runningService, so the static hideButton and showButton calls can reach the live button.
 * buttonHidden is the flag that those calls and addButton share, so a hide requested before the
 * service exists still applies when the button is made. Each onStartCommand first posts the
 * foreground notification and only then adds the overlay, and it adds the overlay just once per
 * instance.
 */
package com.aldetix.filesinmypocket

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button

/**
 * A foreground service that keeps one button over other apps; tapping it brings MainActivity back
 * to the front. MainActivity hides the button while it is in the foreground and shows it again when
 * it pauses, through the companion's hideButton and showButton.
 */
class FloatingButtonService : Service() {
    private val notificationChannelId = "floating_button"
    private val notificationId = 1

    /**
     * Null until the first onStartCommand adds the overlay, and null again after onDestroy removes
     * it; the null check in onStartCommand keeps repeated starts from adding a second view.
     */
    private var button: Button? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Lets the companion's hideButton and showButton reach this instance's button; onDestroy
        // clears it only while it still points here.
        runningService = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called after every start, since each startForegroundService must be answered.
        startForeground(notificationId, buildNotification())

        if (button == null) {
            addButton()
        }

        // START_STICKY lets the system recreate the service after its process is killed; the new
        // instance runs onCreate and onStartCommand again and adds a fresh button.
        return START_STICKY
    }

    override fun onDestroy() {
        button?.let { windowManager().removeView(it) }
        button = null

        // Compared by identity so that destroying an older instance does not clear a newer one
        // that has already replaced it.
        if (runningService === this) {
            runningService = null
        }

        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        // From API 26 a notification needs a channel; creating an existing channel with the same
        // values does nothing, so doing this on every start is harmless.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(
                    notificationChannelId,
                    getString(R.string.floating_button_channel),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
            Notification.Builder(this, notificationChannelId)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }

        return builder
            .setSmallIcon(android.R.drawable.ic_menu_add)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.floating_button_notification))
            .build()
    }

    private fun addButton() {
        val view = Button(this).apply {
            text = getString(R.string.floating_button_label)
            // A button created while MainActivity is in front starts out GONE, because hideButton
            // has already set the flag.
            visibility = if (buttonHidden) View.GONE else View.VISIBLE
            setOnClickListener {
                // A service has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                startActivity(
                    Intent(
                        this@FloatingButtonService,
                        MainActivity::class.java
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }

        // TYPE_APPLICATION_OVERLAY is the overlay window type from API 26 on, and TYPE_PHONE is
        // used below that.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_PHONE
        }

        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath while the button still takes
        // taps; WRAP_CONTENT sizes the window to the button.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            // END follows the layout direction, so the button sits top-right in left-to-right
            // layouts and top-left in right-to-left ones.
            gravity = Gravity.TOP or Gravity.END
        }

        windowManager().addView(view, params)
        button = view
    }

    private fun windowManager() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

    companion object {
        private var runningService: FloatingButtonService? = null

        // Remembered, so that a service started while MainActivity is in front starts hidden.
        private var buttonHidden = false

        /** Harmless when no service is running. */
        fun hideButton() {
            buttonHidden = true
            runningService?.button?.visibility = View.GONE
        }

        fun showButton() {
            buttonHidden = false
            runningService?.button?.visibility = View.VISIBLE
        }
    }
}
