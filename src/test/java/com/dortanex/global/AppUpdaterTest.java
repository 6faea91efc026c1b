/*
 * Drives the page's update call against a local HTTPS server and checks what reaches the page and
 * the system: progress and error callbacks, the installer intent, removal of a rejected file, and
 * the detour through the unknown-apps setting. mulai builds one TLS context and gives it to both
 * the server and, as the default socket factory, to every HttpsURLConnection, so the app's
 * download trusts the test certificate. PackageManager is faked at two points: the installed
 * package's signer is set in mulai, and arsip sets how the downloaded file at target is read.
 * Callbacks queued on the main looper run only when panggil runs them, one task at a time, and
 * panggil collects each script the page receives.
 */
package com.dortanex.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The page's update call, through MainActivity's interface, against a loopback HTTPS server for
 * app.brandhost.example (the test's hosts file maps it to this machine).
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {

    /** Served as the APK: PackageManager's view of it is set through arsip(). */
    private static final byte[] APK = new byte[300_000];

    /**
     * Started fresh for each test on a free port and stopped in selesai.
     */
    private HttpsServer server;
    /**
     * Response code of the download context, set by a test before it calls unduh. 200 sends the
     * APK bytes; any other value sends headers only.
     */
    private int status = 200;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainActivity.Jembatan page;
    private ShadowPackageManager pm;
    /**
     * Where the downloaded APK is expected, matching the installer URI's path under the
     * FileProvider authority.
     */
    private File target;

    @Before
    public void mulai() throws Exception {
        // The same keystore gives the server its key and the client its trust anchors, so the
        // server's certificate passes the default HTTPS check.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/update-server.p12")) {
            ks.load(in, "rahasia".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "rahasia".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // This is a process-wide default, so every HttpsURLConnection opened later uses this
        // context, including the updater's.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // Port 0 takes any free port; url() reads the chosen one back through getAddress().
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/apk/download", ex -> {
            // For 200 the exact body length is declared. For other codes, -1 tells HttpServer that
            // no body follows, so the 404 case sends headers only.
            ex.sendResponseHeaders(status, status == 200 ? APK.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                if (status == 200) out.write(APK);
            }
        });
        server.start();

        // FileProvider keeps each authority's roots in a static cache, which outlives a test's
        // temporary data folder here.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();

        // setup() runs create, start and resume, so the WebView, the updater and the interface
        // object all exist before any test calls them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = MainActivityTest.jembatan(activity);
        pm = shadowOf(activity.getPackageManager());
        // The installed app's signer. A downloaded file is accepted only with the same hex;
        // otherPackageOrSignerIsDeleted uses a different one to get the mismatch error.
        pm.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = penanda("0a0b");
        // Installs are allowed by default, so the installer starts at once;
        // installResumesAfterThePermissionIsGranted turns this off.
        pm.setCanRequestPackageInstalls(true);
        target = new File(activity.getCacheDir(), "updates/stars-update.apk");
    }

    @After
    public void selesai() {
        server.stop(0);
    }

    private static SigningInfo penanda(String hex) {
        // Builds a SigningInfo through Robolectric and gives it one signature made from the hex
        // string.
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[] {new Signature(hex)});
        return info;
    }

    /** What PackageManager reads from the downloaded file: this APK, or another package. */
    private void arsip(String packageName, String signerHex) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signingInfo = penanda(signerHex);
        // The fake is keyed by the absolute path, so it applies only to the file the updater
        // writes at target.
        pm.setPackageArchiveInfo(target.getAbsolutePath(), info);
    }

    private String url() {
        // Uses https and the expected host name, as the updater requires; only the port changes
        // from run to run.
        return "https://app.brandhost.example:" + server.getAddress().getPort() + "/api/apk/download";
    }

    /**
     * Runs the page's call, then the UI thread's tasks one by one until the page's last callback
     * holds `until`. Returns the callbacks in order.
     */
    private List<String> panggil(Runnable aksi, String until) throws InterruptedException {
        List<String> calls = new ArrayList<>();
        ShadowLooper ui = shadowOf(Looper.getMainLooper());
        // Baseline: only a script evaluated after the action counts as a callback.
        String last = shadowOf(MainActivityTest.web(activity)).getLastEvaluatedJavascript();
        aksi.run();
        // Gives up after 20 seconds, and fail reports the callbacks seen so far.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            String js = shadowOf(MainActivityTest.web(activity)).getLastEvaluatedJavascript();
            // Compares by reference. panggilHalaman builds a new string for each call, so two
            // identical callbacks in a row are both recorded, as long as one task runs between
            // checks.
            if (js != last) {
                calls.add(last = js);
                if (js.contains(until)) return calls;
            }
            // An idle looper means nothing is queued yet, so wait briefly. Otherwise run a single
            // task, so each callback is read before the next one replaces it.
            if (ui.isIdle()) Thread.sleep(5); else ui.runOneTask();
        }
        fail("The page got no callback with " + until + ": " + calls);
        // Never reached, because fail throws. The compiler still needs a return.
        return calls;
    }

    private List<String> unduh(String url, String until) throws InterruptedException {
        return panggil(() -> page.unduhUpdate(url), until);
    }

    @Test
    public void goodApkReachesTheInstaller() throws Exception {
        arsip("com.dortanex.global", "0a0b");
        // The quotes are part of the match because the Reporter JSON-quotes the stage. For
        // example, report(100, "download", "") reaches the page as
        // window.onStarsUpdate&&window.onStarsUpdate(100,"download","").
        List<String> calls = unduh(url(), "\"install\"");
        assertTrue(calls.contains("window.onStarsUpdate&&window.onStarsUpdate(99,\"download\",\"\")"));
        assertTrue(calls.contains("window.onStarsUpdate&&window.onStarsUpdate(100,\"download\",\"\")"));

        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://com.dortanex.global.updates/updates/stars-update.apk",
                installer.getData().toString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void refusedUrlsAndMissingFilesReportErrors() throws Exception {
        // A plain-http URL is refused, and the first callback the page gets is that error.
        assertTrue(unduh("http://app.brandhost.example/api/apk/download", "error").get(0)
                .contains("Alamat unduhan tidak diizinkan."));

        // The server now answers with headers only and no APK.
        status = 404;
        assertTrue(unduh(url(), "error").toString().contains("File APK belum ada di server."));
    }

    @Test
    public void otherPackageOrSignerIsDeleted() throws Exception {
        arsip("com.lain.aplikasi", "0a0b");
        // Same signer but a different package name: the file is rejected and deleted.
        assertTrue(unduh(url(), "error").toString().contains("Berkas APK tidak valid."));
        assertFalse(target.exists());

        // The failure cleared busy, so the next attempt runs.
        arsip("com.dortanex.global", "0c0d");
        assertTrue(unduh(url(), "error").toString().contains("Tanda tangan APK tidak cocok."));
        assertFalse(target.exists());
        // Neither rejected file started the installer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installResumesAfterThePermissionIsGranted() throws Exception {
        arsip("com.dortanex.global", "0a0b");
        pm.setCanRequestPackageInstalls(false);
        // Waits for the "permission" stage, which opens the setting instead of the installer.
        unduh(url(), "\"permission\"");
        Intent setelan = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setelan.getAction());
        assertEquals("package:com.dortanex.global", setelan.getData().toString());

        pm.setCanRequestPackageInstalls(true);
        // pause().resume() runs onResume, which calls updater.onResume. With the permission now
        // granted, the install stage follows.
        panggil(() -> controller.pause().resume(), "\"install\"");
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }
}
