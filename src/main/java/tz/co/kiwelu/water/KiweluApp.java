/*
 * Runs when the application process starts, before any activity. On Android 8.0 and later it
 * registers one notification channel that vibrates and plays the default notification sound.
 */
package tz.co.kiwelu.water;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import app.bridge.PlatformHelper;

/**
 * Creates the app's notification channel on Android 8.0 and later.
 */
public final class KiweluApp extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        // NotificationChannel exists only from API 26, so older versions skip this block entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = PlatformHelper.createChannel();
            PlatformHelper.enableVibration(channel);
            // Sound and vibration must be set before the channel is registered, because once a
            // channel exists its sound and vibration belong to the user and the app can no longer
            // change them.
            channel.setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
            getSystemService(NotificationManager.class)
                    .createNotificationChannel(channel);
        }
    }
}
