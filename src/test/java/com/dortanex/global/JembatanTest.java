/*
 * Builds MainActivity with Robolectric and calls the same Jembatan object the page sees as
 * window.StarsApp. The tests check pinned shortcuts with their labels, icons and launch URL,
 * refused ids and launchers, a disabled shortcut, the push token read, and billing calls that
 * produce nothing. Shortcut state is read back from ShortcutManager's pinned list. Each store's
 * shortcut id is "usaha-" followed by the store id passed to buatPintasan.
 */
package com.dortanex.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The page's calls through MainActivity's JavaScript interface. */
@RunWith(RobolectricTestRunner.class)
public class JembatanTest {

    private MainActivity activity;
    private MainActivity.Jembatan page;
    private ShortcutManager shortcuts;

    @Before
    public void mulai() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = MainActivityTest.jembatan(activity);
        shortcuts = activity.getSystemService(ShortcutManager.class);
    }

    /**
     * Returns the pinned shortcut with this exact id, or null if none is pinned.
     */
    private ShortcutInfo pinned(String id) {
        for (ShortcutInfo s : shortcuts.getPinnedShortcuts()) if (s.getId().equals(id)) return s;
        return null;
    }

    @Test
    public void pinnedShortcutOpensTheStorePage() {
        // The surrounding newline and tab are trimmed from the label, as the next assertion shows.
        // A null icon gives the launcher icon resource.
        assertEquals("ok", page.buatPintasan("toko_01", "\nToko Bu Sri\t", null));
        ShortcutInfo s = pinned("usaha-toko_01");
        assertEquals("Toko Bu Sri", s.getShortLabel().toString());
        assertEquals(Icon.TYPE_RESOURCE, s.getIcon().getType());
        assertEquals(R.mipmap.ic_launcher, s.getIcon().getResId());

        // Started as the launcher starts it, the shortcut opens that store's page in the app.
        MainActivity toko = Robolectric.buildActivity(MainActivity.class, s.getIntent()).setup().get();
        assertEquals(MainActivity.class.getName(), s.getIntent().getComponent().getClassName());
        WebView web = MainActivityTest.web(toko);
        // The shortcut's intent carries the store id as the usaha parameter, and alamatAwal turns
        // it into that store's page URL.
        assertEquals("https://brandhost.example/app/?usaha=toko_01", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void iconComesFromThePageImageOrFallsBack() {
        // A 300 by 200 image that is not square; the icon still ends up IKON_PX on both sides.
        Bitmap gambar = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        gambar.compress(Bitmap.CompressFormat.PNG, 100, png);
        String dataUrl = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        assertEquals("ok", page.buatPintasan("toko_02", "Toko", dataUrl));
        Icon ikon = pinned("usaha-toko_02").getIcon();
        assertEquals(Icon.TYPE_BITMAP, ikon.getType());
        assertEquals(PintasanToko.IKON_PX, ikon.getBitmap().getWidth());
        assertEquals(PintasanToko.IKON_PX, ikon.getBitmap().getHeight());

        // A data URL whose bytes do not decode as an image. buatPintasan still returns "ok", and
        // the icon falls back to the launcher resource.
        assertEquals("ok", page.buatPintasan("toko_03", "Toko", "data:image/png;base64,bm90IGFuIGltYWdl"));
        assertEquals(R.mipmap.ic_launcher, pinned("usaha-toko_03").getIcon().getResId());
    }

    @Test
    public void refusedIdsAndLaunchersPinNothing() {
        // An id with '&' and '=' is refused with its own token.
        assertEquals("id_tidak_sah", page.buatPintasan("a&b=c", "Toko", null));
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false);
        assertEquals("tidak_didukung", page.buatPintasan("toko_04", "Toko", null));
        // Neither refused call pinned a shortcut.
        assertTrue(shortcuts.getPinnedShortcuts().isEmpty());
    }

    @Test
    public void disabledShortcutReachesTheLauncher() {
        page.buatPintasan("toko_05", "Toko", null);
        page.nonaktifkanPintasan("toko_05");
        // The launcher refuses to pin a disabled shortcut again; buat reports its message.
        assertTrue(page.buatPintasan("toko_05", "Toko", null).startsWith("galat:"));
    }

    @Test
    public void pageReadsTheLatestPushToken() {
        // Null before StarsFirebaseService has stored any token.
        assertNull(page.tokenPush());
        StarsFirebaseService service = Robolectric.setupService(StarsFirebaseService.class);
        service.onNewToken("token-1");
        // The second token overwrites the first in the shared preferences the page reads.
        service.onNewToken("token-2");
        assertEquals("token-2", page.tokenPush());
    }

    @Test
    public void billingIsUnavailableAndSilent() {
        assertFalse(page.billingAvailable());
        page.billingBuy("koin_100", "a1");
        page.billingConsume("{}");
        page.billingQueryProducts("[\"koin_100\"]");
        page.billingResendPending();
        // No billing call evaluated any script on the page.
        assertNull(shadowOf(MainActivityTest.web(activity)).getLastEvaluatedJavascript());
    }
}
