/*
 * Turns a broadcast into a notification and shows it. The title and body come from the broadcast's
 * "identifier", "title" and "body" extras, and tapping the notification opens LogoActivity the way
 * the launcher would. On Android O and later it first registers a channel whose id is the
 * identifier and whose name is the title, then builds the notification against that channel.
 * Before posting, it cancels every notification the app is showing and then posts under the fixed
 * id 1, so at most one of its notifications shows at a time.
 */
package com.zalrinia.meikoidate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class LocalNotificationReceiver extends BroadcastReceiver {
    public static final String INTENT_KEY_LOCAL_PUSH = "INTENT_KEY_LOCAL_PUSH";

    private static final String TAG = "com.zalrinia.meikoidate.LocalNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // getStringExtra returns null for any extra that the broadcast does not carry.
        final String identifier = intent.getStringExtra("identifier");
        final String title = intent.getStringExtra("title");
        final String body = intent.getStringExtra("body");

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A builder with no channel; it is used as it is below Android O and is replaced inside
        // the O-and-later branch.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Oreo以上でNotificationChannelの設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    identifier, title, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.enableVibration(true);
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(false);
            // NotificationChannelの設定をNotificationManagerへ渡す
            builder = new NotificationCompat.Builder(context, identifier);
            if (notificationManager != null) {
                // Registering a channel id that already exists does not reset the importance or
                // other settings the user has changed for that channel.
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Names LogoActivity as an explicit target, so the notification starts the app at its
        // splash screen.
        launchIntent.setClassName(context.getPackageName(), LogoActivity.class.getName());
        // ランチャーからの起動と同様に、既存のタスクがあればそれを前面に出す
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Request code 0 together with FLAG_UPDATE_CURRENT makes every notification reuse a single
        // PendingIntent.
        PendingIntent pIntent = PendingIntent.getActivity(
                context,
                0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        // DEFAULT_ALL asks for the default sound, vibration and lights, and auto-cancel removes
        // the notification once it is tapped.
        builder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.metaps_analytics_notification_small_icon)
                .setLargeIcon(bitmap)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pIntent)
                .setAutoCancel(true);
        if (notificationManager != null) {
            notificationManager.cancelAll();//古い通知を消す
            // The fixed id 1 means a later notification replaces this one instead of being shown
            // next to it.
            notificationManager.notify(1, builder.build());
        }
    }
}
