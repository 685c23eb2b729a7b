/*
 * Posts notifications under one id per helper instance, taken from a static counter, so each new
 * show replaces that helper's previous notification. Both showNotification overloads fetch the
 * NotificationManager on first use, create a channel named after channelId on Android O and later,
 * build a notification that opens activityClass, and post it. With autoCancel, a delayed task on
 * the handler removes it after timeoutMs. The first overload uses the app's bundled sound and
 * fixed importance levels; the second takes importance from the caller and uses the default
 * notification ringtone. Both return the notification id, or 0 when there is no context.
 */
package app.notify;

import android.support.v4.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.zenrenor.mpatchandroidapp.R;

public class NotificationHelper {
    /**
     * Shared by all instances: the first helper gets 1001, the second 1002.
     */
    public static int lastNotificationId = 1000;

    public Context context;
    public Class<?> activityClass;
    public NotificationManager notificationManager;

    public Handler handler;
    public int notificationId;
    /**
     * Delay in milliseconds before an auto-cancelled notification is removed.
     */
    public int timeoutMs = 5000;

    /**
     * Zero means no small icon is set on the builder.
     */
    public int iconResId;

    public NotificationHelper(Context context, Class<?> activityClass) {
        this.context = context;
        this.activityClass = activityClass;
        // A Handler built without a Looper binds to the constructing thread's Looper, so the
        // helper must be created on a thread that has one.
        handler = new Handler();
        notificationId = ++lastNotificationId;
    }

    public int showNotification(String channelId, String title, String text, boolean upConfirm, boolean autoCancel) {
        // Without a context nothing is posted and 0 is returned in place of an id.
        if (context == null) return 0;

        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder notificationBuilder;

        // Both branches below override this: upConfirm gives default importance, otherwise low.
        int importance = NotificationManager.IMPORTANCE_HIGH;

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        // Points at the sound bundled in the app's raw resources.
        Uri notificationSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.noti_sound);
        // Channels exist only from Android O; older versions build with a null channel id and take
        // sound and vibration from the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelId, importance);
            if (upConfirm) {
                channel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000});
                channel.enableVibration(true);
                channel.setSound(notificationSound, audioAttributes);
                channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
            } else {
                channel.enableVibration(false);
                channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            }

            // Re-creating an existing channel id does not apply new sound or vibration on Android,
            // so the first call for a channelId fixes those settings.
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);

            notificationBuilder = new NotificationCompat.Builder(context, channel.getId());
        } else {
            notificationBuilder = new NotificationCompat.Builder(context, null);
        }

        final Intent intent = new Intent(this.context, this.activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        notificationBuilder
                .setContentTitle(title)
                .setContentText(text);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent for the same
        // activity intent.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

        if (iconResId != 0) {
            notificationBuilder.setSmallIcon(iconResId);
        }

        if (upConfirm) {
            long[] vibrationAry = new long[]{1000, 1000, 1000, 1000};
            notificationBuilder.setVibrate(vibrationAry);
            notificationBuilder.setSound(notificationSound);
        } else
            notificationBuilder.setVibrate(new long[]{0, 0});

        notificationManager.notify(notificationId, notificationBuilder.build());

        // Removing the earlier timer first keeps it from cancelling this new notification; e.g. an
        // auto-cancel show at 0 s followed by a plain show at 3 s leaves the notification up.
        handler.removeCallbacks(cancelTask);
        if (autoCancel) handler.postDelayed(cancelTask, timeoutMs);

        return notificationId;
    }

    /**
     * Same flow as the overload above, but importance comes from the caller and the sound is the
     * system default notification ringtone.
     */
    public int showNotification(String channelId, String title, String text, boolean upConfirm, boolean autoCancel, int importance) {
        if (context == null) return 0;

        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder notificationBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelId, importance);

            if (upConfirm) {
                channel.setVibrationPattern(new long[]{1000, 1000});
                channel.enableVibration(true);
                channel.setImportance(importance);
            } else {
                channel.enableVibration(false);
                // Clearing the channel sound makes non-confirm notifications silent on Android O
                // and later.
                channel.setSound(null, null);
                channel.setImportance(importance);
            }

            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);

            notificationBuilder = new NotificationCompat.Builder(context, channel.getId());
        } else {
            notificationBuilder = new NotificationCompat.Builder(context, null);
        }

        final Intent intent = new Intent(this.context, this.activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        notificationBuilder
                .setContentTitle(title)
                .setContentText(text);

        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        if (iconResId != 0) {
            notificationBuilder.setSmallIcon(iconResId);
        }

        if (upConfirm) {
            long[] vibrationAry = new long[]{1000, 1000};
            Uri noti_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder.setVibrate(vibrationAry);
            notificationBuilder.setSound(noti_uri);
        } else
            notificationBuilder.setVibrate(new long[]{0, 0});

        notificationManager.notify(notificationId, notificationBuilder.build());

        handler.removeCallbacks(cancelTask);
        if (autoCancel) handler.postDelayed(cancelTask, timeoutMs);

        return notificationId;
    }

    /**
     * Cancels every notification of the app, not just this helper's; before the first show the
     * manager is null and nothing happens.
     */
    public void cancelAll() {
        if (notificationManager != null)
            notificationManager.cancelAll();
    }

    /**
     * Removes only this helper's notification, by the id fixed in the constructor.
     */
    public Runnable cancelTask = new Runnable() {
        @Override
        public void run() {
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
        }
    };
}
