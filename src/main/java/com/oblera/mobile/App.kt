/*
 * Builds the process-wide AppContainer once at startup, registers the notification channel, then
 * waits in the container's scope for settings to load before hydrating auth. The container can be
 * read from outside but only set here, and it must be assigned before anything else reads it.
 */
package com.oblera.mobile

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Color
import com.oblera.mobile.data.AppContainer
import kotlinx.coroutines.launch

/**
 * Application class — holds the shared `AppContainer` and creates required
 * notification channels at startup.
 */
class App : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        createNotificationChannel()

        // Auth hydration always runs after settings finish loading. Launching it keeps onCreate
        // from blocking on either step.
        container.scope.launch {
            container.settings.awaitLoaded()
            container.auth.hydrate()
        }
    }

    private fun createNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = getString(R.string.notification_channel_desc)
            enableLights(true)
            lightColor = Color.parseColor("#2F6EA8")
            enableVibration(true)
        }
        manager.createNotificationChannel(channel)
    }

    companion object {
        const val NOTIFICATION_CHANNEL_ID: String = "default"
    }
}
