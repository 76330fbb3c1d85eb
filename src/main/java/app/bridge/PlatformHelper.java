/*
 * Static wrappers over platform calls that need API level 26 or later: creating the
 * high-importance notification channel, turning on its vibration, and clipping a canvas outside a
 * rectangle.
 */
package app.bridge;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Canvas;
import android.graphics.RectF;

public abstract class PlatformHelper {

    public static NotificationChannel createChannel() {
        return new NotificationChannel("kiwelu_updates", "Acme Utility Updates", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void clipOutRect(Canvas canvas, RectF bounds) {
        canvas.clipOutRect(bounds);
    }

}
