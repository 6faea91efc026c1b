package com.dortanex.global;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.Collections;

/**
 * Pinned launcher shortcuts, one per store (usaha), opening that store's page
 * inside MainActivity.
 *
 * Launchers without pin support degrade: the caller gets "tidak_didukung".
 * Nothing throws.
 */
final class PintasanToko {

    /** Edge length of the square shortcut icon. */
    static final int IKON_PX = 192;
    /** Upper bound for the base64 icon payload. */
    static final int IKON_B64_MAKS = 400000;

    private PintasanToko() {}

    /** Refuse anything that is not a plain id before it becomes a shortcut id or part of a URL. */
    static boolean idSah(String id) {
        // Allows 3 to 64 letters, digits, underscores or hyphens, so the id cannot change the URL
        // query or the shortcut id format.
        return id != null && id.matches("[A-Za-z0-9_-]{3,64}");
    }

    /** Label safe for the launcher: control chars removed, trimmed, a default
        when blank, and cut at 30 characters. */
    static String labelRapi(String label) {
        // Control characters become spaces before trimming, so "\nToko\t" becomes "Toko".
        String s = label == null ? "" : label.replaceAll("[\\p{Cntrl}]", " ").trim();
        if (s.isEmpty()) s = "Toko STARS IDOLA";
        return s.length() > 30 ? s.substring(0, 30) : s;
    }

    /** The pinned-shortcut target, built only from the validated id. */
    static String urlToko(String usahaId) {
        return "https://brandhost.example/app/?usaha=" + usahaId;
    }

    static boolean didukung(Activity a) {
        try {
            return ShortcutManagerCompat.isRequestPinShortcutSupported(a);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Create and request-pin one shortcut. Returns the outcome as a short token:
     * "ok", "id_tidak_sah", "tidak_didukung" or "galat:&lt;message&gt;".
     */
    static String buat(Activity a, String usahaId, String label, String iconDataUrl) {
        // Checked first, so an invalid id never reaches the launcher or the URL.
        if (!idSah(usahaId)) return "id_tidak_sah";
        if (!didukung(a)) return "tidak_didukung";
        try {
            Intent niat = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToko(usahaId)));
            niat.setClass(a, MainActivity.class); // never the browser
            // With CLEAR_TOP, activities above an existing MainActivity are finished and the store
            // page opens on it.
            niat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            String tampil = labelRapi(label);
            // The id is stable per store, so pinning the same store again targets the same
            // shortcut and nonaktifkan() can find it.
            ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(a, "usaha-" + usahaId)
                    .setShortLabel(tampil)
                    .setLongLabel(tampil)
                    .setIcon(ikon(a, iconDataUrl))
                    .setIntent(niat)
                    .build();
            // A false result from the launcher is reported the same way as an unsupported
            // launcher.
            return ShortcutManagerCompat.requestPinShortcut(a, info, null)
                    ? "ok" : "tidak_didukung";
        } catch (Exception e) {
            // An exception without a message is reported as "galat:gagal".
            return "galat:" + (e.getMessage() == null ? "gagal" : e.getMessage());
        }
    }

    /** Best-effort disabling of a store's shortcut. Never throws. */
    static void nonaktifkan(Activity a, String usahaId) {
        if (!idSah(usahaId)) return;
        try {
            ShortcutManagerCompat.disableShortcuts(
                    a, Collections.singletonList("usaha-" + usahaId),
                    "Toko ini sudah tidak tersedia");
        } catch (Exception ignored) {
        }
    }

    /** Base64 image (optionally a data URL) cropped to a centred square and scaled;
        anything unusable falls back to the app icon. */
    private static IconCompat ikon(Activity a, String iconDataUrl) {
        try {
            // Payloads that are empty or too long skip decoding and fall back to the app icon.
            if (iconDataUrl != null && !iconDataUrl.isEmpty()
                    && iconDataUrl.length() <= IKON_B64_MAKS) {
                // Everything after the first comma is treated as the payload, so
                // "data:image/png;base64,AAAA" yields "AAAA". A bare base64 string is used as is.
                String base64 = iconDataUrl.contains(",")
                        ? iconDataUrl.substring(iconDataUrl.indexOf(',') + 1)
                        : iconDataUrl;
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                Bitmap asli = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (asli != null) {
                    // Centre crop: a 300×200 image gives sisi 200, x 50 and y 0, before scaling to
                    // IKON_PX.
                    int sisi = Math.min(asli.getWidth(), asli.getHeight());
                    int x = (asli.getWidth() - sisi) / 2, y = (asli.getHeight() - sisi) / 2;
                    Bitmap potong = Bitmap.createBitmap(asli, x, y, sisi, sisi);
                    Bitmap kecil = Bitmap.createScaledBitmap(potong, IKON_PX, IKON_PX, true);
                    return IconCompat.createWithBitmap(kecil);
                }
            }
        } catch (Exception ignored) {
        }
        return IconCompat.createWithResource(a, R.mipmap.ic_launcher);
    }

}
