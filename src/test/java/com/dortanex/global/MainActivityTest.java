/*
 * Checks which URL the activity loads when started from the launcher and when given a refused
 * store id, and that onCreate creates the notification channel. It also holds the web and jembatan
 * helpers that the other test classes use to reach the WebView and the page's interface object.
 */
package com.dortanex.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static WebView web(MainActivity a) {
        // The content view's only child is the WebView that onCreate passes to setContentView.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The object that the page reaches as window.StarsApp. */
    static MainActivity.Jembatan jembatan(MainActivity a) {
        return (MainActivity.Jembatan) shadowOf(web(a)).getJavascriptInterface(MainActivity.JEMBATAN);
    }

    /**
     * Starts a fresh activity with the given intent and returns the URL its WebView loaded last.
     */
    private static String dimuat(Intent intent) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    @Test
    public void launcherOpensTheHomePage() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dortanex.global");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals("https://brandhost.example/app/", dimuat(launcher));
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(StarsFirebaseService.CHANNEL_ID));
    }

    @Test
    public void refusedStoreIdOpensTheHomePage() {
        // A store shortcut's page is opened in JembatanTest, from the shortcut that buat pins.
        Intent buruk = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://brandhost.example/app/?usaha=a%26b%3Dc"));
        assertEquals("https://brandhost.example/app/", dimuat(buruk));
    }
}
