/*
 * Handles Firebase Cloud Messaging callbacks. Each new registration token is saved to a private
 * preferences file. A message with a notification payload is posted on a high-importance channel,
 * with a tap action that opens the app's launch activity. Data-only messages return without
 * showing anything.
 */
package com.dortanex.global;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * FCM delivery: stores the registration token locally and shows incoming
 * notification messages on the default channel, opening the app on tap.
 */
public class StarsFirebaseService extends FirebaseMessagingService {

    static final String CHANNEL_ID = "stars_default";
    static final String PREFS = "stars_push";
    static final String KEY_TOKEN = "token";

    /**
     * Creates the channel only on API 26+ and only once; after that the existing channel is kept,
     * so later changes to its name or importance here do not reach existing installs.
     */
    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel c = new NotificationChannel(CHANNEL_ID, "Notifikasi STARS IDOLA",
                    NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("Transfer, pesan, reward, dan info akun");
            nm.createNotificationChannel(c);
        }
    }

    @Override
    public void onNewToken(String token) {
        // Only the latest token is kept, and apply writes it asynchronously.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        RemoteMessage.Notification n = message.getNotification();
        if (n == null) return;
        // Ensures the channel exists before posting to it.
        ensureChannel(this);
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open == null) return;
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent; FLAG_IMMUTABLE is required when targeting API 31+.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // A missing title falls back to the app name; a null body leaves the text empty.
        Notification shown = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_stars)
                .setContentTitle(n.getTitle() != null ? n.getTitle() : "STARS IDOLA")
                .setContentText(n.getBody())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(n.getBody()))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pi)
                .build();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Masking keeps the low 31 bits, so the id is non-negative. Two messages in the same
        // millisecond share an id, and the second replaces the first.
        if (nm != null) {
            // Time-based id so each message gets its own notification.
            nm.notify((int) (System.currentTimeMillis() & 0x7fffffffL), shown);
        }
    }
}
