/*
 * Sets up process-wide state when the application starts: it applies the theme, registers
 * notification channels, initialises the API layer and schedules a periodic background update
 * check. The application also observes the whole process's lifecycle and tells Realtime when the
 * app as a whole moves into or out of the foreground. WorkManager reads its configuration from
 * this class instead of starting itself.
 */
package com.ralvevan.messenger

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.RingtoneManager
import android.net.Uri
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class MessengerApp : Application(), DefaultLifecycleObserver, Configuration.Provider {
    // WorkManager initialises on demand from this (the documented way without its startup provider).
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
    override fun onCreate() {
        super<Application>.onCreate()

        // Тема приложения применяется до открытия любой Activity.
        AppSettings.applyTheme(this)

        val nm = getSystemService(NotificationManager::class.java)
        // Channels are created again on every launch. For an id that already exists, Android keeps
        // its earlier sound, vibration and importance settings, so changing those needs a new id.
        nm.createNotificationChannel(
            NotificationChannel("messages", "Сообщения",
                NotificationManager.IMPORTANCE_HIGH)
        )
        // Тихий канал: без звука и вибрации.
        nm.createNotificationChannel(
            NotificationChannel("messages_silent",
                "Сообщения без звука", NotificationManager.IMPORTANCE_LOW).apply {
                setSound(null, null); enableVibration(false)
            }
        )

        // Входящие звонки: высокая важность, звук рингтона и вибрация.
        val ringtoneUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        nm.createNotificationChannel(
            NotificationChannel("calls_v3", "Входящие звонки",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Звонки Quillet Chat"
                // Стандартный системный рингтон.
                setSound(ringtoneUri, android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                enableVibration(true)
                // The pattern alternates off and on durations in milliseconds: no initial delay,
                // then three 700 ms pulses separated by 450 ms pauses.
                vibrationPattern = longArrayOf(0, 700, 450, 700, 450, 700)
                // Lets the full content of the call notification show on the lock screen.
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )

        nm.createNotificationChannel(
            NotificationChannel(
                "live_location",
                "Трансляция геопозиции",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Активная передача геопозиции в чат"
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(
                "updates",
                "Обновления приложения",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Загруженные обновления Quillet Chat"
            }
        )

        Api.init(this)
        // This is the process-level lifecycle: onStart runs when the first activity becomes
        // visible, and onStop runs after the last one stops, following a short delay.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // Периодическая проверка обновлений раз в 6 часов при наличии сети.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "ralvevan-update-check",
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequest.Builder(UpdateWorker::class.java, 6, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        )
    }

    override fun onStart(owner: LifecycleOwner) = Realtime.enterForeground()
    override fun onStop(owner: LifecycleOwner) = Realtime.enterBackground()
}
