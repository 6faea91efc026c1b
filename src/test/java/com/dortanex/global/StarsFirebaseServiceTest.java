/*
 * Hands RemoteMessage objects built from bundles to the service's onMessageReceived and inspects
 * the notifications that Robolectric's NotificationManager records. The tests also check the
 * manifest registration for the messaging action and that ensureChannel leaves an existing channel
 * alone.
 */
package com.dortanex.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StarsFirebaseServiceTest {

    private StarsFirebaseService service;
    private NotificationManager nm;

    @Before
    public void mulai() {
        service = Robolectric.setupService(StarsFirebaseService.class);
        nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * With a body, the notification keys are set so that RemoteMessage reports a notification
     * part, and the title is optional. Without a body, only the data key is set, which makes a
     * data-only message.
     */
    private static RemoteMessage pesan(String title, String body) {
        Bundle b = new Bundle();
        if (body != null) {
            b.putString("gcm.n.e", "1");
            if (title != null) b.putString("gcm.n.title", title);
            b.putString("gcm.n.body", body);
        }
        // Every message carries this data key, whether or not it has a notification part.
        b.putString("jenis", "transfer");
        return new RemoteMessage(b);
    }

    @Test
    public void notificationMessageShowsAndOpensTheApp() {
        // Firebase delivers to the service that the manifest registers for its action.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.dortanex.global");
        assertEquals(StarsFirebaseService.class.getName(), service.getPackageManager()
                .queryIntentServices(event, 0).get(0).serviceInfo.name);

        service.onMessageReceived(pesan("Transfer masuk", "Rp50.000 dari Sri"));
        // Exactly one notification is shown for one message.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(StarsFirebaseService.CHANNEL_ID, n.getChannelId());
        assertEquals(R.drawable.ic_stat_stars, n.getSmallIcon().getResId());
        assertEquals("Transfer masuk", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Rp50.000 dari Sri", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void titleFallsBackAndDataOnlyShowsNothing() {
        // A data-only message shows nothing.
        service.onMessageReceived(pesan(null, null));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        service.onMessageReceived(pesan(null, "Reward baru"));
        // Without a title, the service uses its fixed fallback title.
        assertEquals("STARS IDOLA", shadowOf(nm).getAllNotifications().get(0)
                .extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void ensureChannelKeepsAnExistingChannel() {
        // An existing channel with the same id but a different name and low importance is created
        // first.
        nm.createNotificationChannel(new NotificationChannel(StarsFirebaseService.CHANNEL_ID,
                "Lama", NotificationManager.IMPORTANCE_LOW));
        StarsFirebaseService.ensureChannel(service);
        NotificationChannel c = nm.getNotificationChannel(StarsFirebaseService.CHANNEL_ID);
        // The name is unchanged, which shows that ensureChannel neither recreated nor renamed the
        // channel.
        assertEquals("Lama", c.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, c.getImportance());
    }
}
