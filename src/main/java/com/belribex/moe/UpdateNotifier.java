/*
 * Shows the download progress and install notifications for an app update. A caller such as a
 * download service reports progress through showDownloadProgress. Below 100 it sets
 * MoeApplication's downloading flag and updates one progress notification, using a builder kept
 * between calls. At exactly 100 it clears the flag, cancels the progress notification, posts an
 * install notification under a second id, and also starts NotificationActivity directly. Both
 * notifications use the "download" channel from channelId. The NotificationManager is looked up
 * lazily and kept in a field.
 */
package com.belribex.moe;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.belribex.moe.activity.NotificationActivity;
import com.belribex.moe.activity.WelcomeActivity;

public final class UpdateNotifier {
    /**
     * The id of the progress notification. The no-argument cancelNotification removes this one.
     */
    public static int notificationId = 1315;
    /**
     * The id of the install notification, kept separate so that cancelling the progress
     * notification leaves it in place.
     */
    public static int downloadNotificationId = 1325;
    Context context;
    /**
     * Kept between progress calls so that each update changes the same notification instead of
     * building a new one.
     */
    NotificationCompat.Builder builder = null;
    NotificationManager notificationManager = null;

    public UpdateNotifier(Context context) {
        this.context = context;
    }

    /**
     * The channel the download notifications are posted to (created once on Android 8+).
     */
    public static String channelId(Context context) {
        String id = "download";
        // Channels exist only from Android 8, so older versions just get the id string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(id) == null) {
                manager.createNotificationChannel(new NotificationChannel(id, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
        }
        return id;
    }

    /**
     * Removes only the progress notification, under notificationId.
     */
    public final void cancelNotification() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * The parameter hides the static field, so the id passed in is the one cancelled.
     */
    public final void cancelNotification(int notificationId) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }

    public final void showUpdateNotification(String contentText, String type, String path) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra(NotificationActivity.EXTRA_TYPE, type);
        intent.putExtra(NotificationActivity.EXTRA_FILE_PATH, path);
        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any earlier pending
        // intent of this kind, so a tap uses the latest type and path.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder installBuilder = new NotificationCompat.Builder(context, channelId(context));
        installBuilder.setTicker(contentText);
        // A full bar, 100 of 100, marks the download as complete.
        installBuilder.setContentText(contentText).setProgress(100, 100, false);
        installBuilder.setContentIntent(pending);
        installBuilder.setSmallIcon(R.drawable.h5);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(downloadNotificationId, installBuilder.build());
    }

    public final void showDownloadProgress(int progress, String path) {
        String progressText;
        // Only exactly 100 completes. Any other value, including one above 100, takes the progress
        // branch.
        if (progress == 100) {
            if (MoeApplication.instance != null) {
                MoeApplication.instance.downloading = false;
            }
            cancelNotification();
            // Type "1" with the file path is sent both through the notification's intent and
            // through the direct start below.
            showUpdateNotification("点击安装最新版Lumora", "1", path);

            Intent intent = new Intent(context, NotificationActivity.class);
            intent.putExtra(NotificationActivity.EXTRA_TYPE, "1");
            intent.putExtra(NotificationActivity.EXTRA_FILE_PATH, path);
            // Called from DownLoadService, which is no activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            if (MoeApplication.instance != null) {
                MoeApplication.instance.downloading = true;
            }
            progressText = "安装包下载中...." + progress + "%";

            Intent intent = new Intent(context, WelcomeActivity.class);
            PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The builder is created on the first call and reused afterwards, so the content
            // intent set below stays once it has been set.
            if (builder == null) {
                builder = new NotificationCompat.Builder(context, channelId(context)).setContentText(progressText).setProgress(100, progress, false);
            } else {
                builder.setContentText(progressText).setProgress(100, progress, false);
            }
            // The tap opens WelcomeActivity only while its static instance is null at the time of
            // an update.
            if (WelcomeActivity.instance == null) {
                builder.setContentIntent(pending);
            }
            builder.setSmallIcon(R.drawable.h5);

            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // This path uses the manager without checking for null, unlike cancelNotification.
            notificationManager.notify(notificationId, builder.build());
        }
    }
}
