/*
 * Downloads an APK update on a background thread, checks that it declares one of the listed
 * package names and is signed by the same certificates as the running app, then hands it to the
 * system installer. start validates the URL and the busy flag before spawning the thread that runs
 * download, which reports progress through the Reporter. On success it switches to the UI thread
 * for installOrAskPermission. If install permission is missing, the file is parked in
 * pendingInstall, and the host activity must call onResume afterwards to continue. busy is cleared
 * by fail or just before the installer launches, so start is refused while a run is in progress.
 */
package com.dortanex.global;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-app APK updater.
 *
 * Flow:
 *  1. A background thread streams the APK from the allowed download URL into
 *     a private update dir.
 *  2. The file is checked (package name + PackageManager parse) and its
 *     signing certificates are compared against the currently installed app.
 *  3. A FileProvider content:// URI is handed to the system installer.
 *
 * The user still confirms the install dialog, and on Android 8+ is sent to the
 * "install unknown apps" setting first if that permission is missing.
 */
final class AppUpdater {

    /**
     * Receives progress from both the download thread and the UI thread. stage is one of
     * "download", "permission", "install", "busy" or "error", and message is empty except for
     * errors.
     */
    interface Reporter {
        void report(int percent, String stage, String message);
    }

    /**
     * Package names a downloaded APK may declare; isOurPackage matches them exactly.
     */
    private static final String[] OUR_PACKAGES = {
            "com.dortanex.global",
            "com.dortanex.arena",
    };

    private final Activity activity;
    private final Reporter reporter;
    /**
     * volatile because start reads it on the caller's thread while fail and launchInstaller may
     * write it from the worker or UI thread.
     */
    private volatile boolean busy = false;
    /**
     * Written and read only on the UI thread; non-null only while an install waits for the
     * unknown-apps permission.
     */
    private File pendingInstall;

    AppUpdater(Activity activity, Reporter reporter) {
        this.activity = activity;
        this.reporter = reporter;
    }

    /**
     * Only allow the exact APK endpoint over https. Rejecting any other URL
     * keeps the download limited to one known service.
     */
    static boolean allowedUrl(String urlString) {
        // Any parse failure yields false instead of throwing. Only the host is lower-cased, so
        // scheme and path must match exactly: a trailing slash on the path is rejected, while a
        // query string is ignored because only getPath is compared.
        try {
            Uri uri = Uri.parse(urlString);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            return "https".equals(uri.getScheme())
                    && (host.equals("app.brandhost.example") || host.equals("brandhost.example"))
                    && "/api/apk/download".equals(uri.getPath());
        } catch (Exception e) {
            return false;
        }
    }

    void start(final String url) {
        // Checked before busy, so a rejected URL never sets the flag.
        if (!allowedUrl(url)) {
            reporter.report(0, "error", "Alamat unduhan tidak diizinkan.");
            return;
        }
        if (busy) {
            reporter.report(0, "busy", "");
            return;
        }
        // Set before the thread starts, so a second start during this download gets the "busy"
        // report.
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url);
            }
        }, "stars-apk-update").start();
    }

    // ── Download + verify ──────────────────────────────────────────────────

    private File updateDir() {
        File base;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            base = activity.getCacheDir();
        } else {
            File ext = activity.getExternalFilesDir(null);
            base = ext != null ? ext : activity.getCacheDir();
        }
        File dir = new File(base, "updates");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private void download(String url) {
        HttpURLConnection conn = null;
        File target = new File(updateDir(), "stars-update.apk");
        try {
            // The fixed file name means each run replaces the previous download.
            if (target.exists()) target.delete();

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Cache-Control", "no-cache");
            // Redirects are followed, so this is the final response's status. Only 200 continues,
            // and 404 gets its own message.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                fail(code == HttpURLConnection.HTTP_NOT_FOUND
                        ? "File APK belum ada di server."
                        : "Server menolak unduhan (kode " + code + ").");
                return;
            }

            // getContentLengthLong exists only from API 24. Both return -1 when no length is sent,
            // which turns off progress reports and the completeness check below.
            long total = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? conn.getContentLengthLong() : conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(target);
            long read = 0;
            try {
                byte[] buf = new byte[65536];
                int lastPct = -1;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    read += n;
                    if (total > 0) {
                        // Capped at 99, so 100 is reported only after verification. Example:
                        // 3,000,000 of 4,000,000 bytes gives 75, and a report is sent only when
                        // the whole percent changes.
                        int pct = (int) Math.min(99, read * 100 / total);
                        if (pct != lastPct) {
                            reporter.report(pct, "download", "");
                            lastPct = pct;
                        }
                    }
                }
            } finally {
                // Closing before the checks ensures all bytes are on disk when PackageManager
                // parses the file.
                try { out.close(); } catch (Exception ignored) {}
                try { in.close(); } catch (Exception ignored) {}
            }

            // A stream that ends before the announced length is treated as a dropped connection.
            if (total > 0 && read != total) {
                fail("Unduhan terputus. Periksa koneksi lalu coba lagi.");
                return;
            }

            // ── Package check ──
            PackageInfo info = activity.getPackageManager()
                    .getPackageArchiveInfo(target.getAbsolutePath(), 0);
            // getPackageArchiveInfo returns null when the file cannot be parsed as an APK.
            if (info == null || !isOurPackage(info.packageName)) {
                // Rejected files are deleted so they cannot be installed later.
                target.delete();
                fail("Berkas APK tidak valid.");
                return;
            }
            // ── Signature check ──
            if (!sameSigner(target)) {
                target.delete();
                fail("Tanda tangan APK tidak cocok. Pemasangan dibatalkan demi keamanan.");
                return;
            }

            reporter.report(100, "download", "");
            // Starting the installer or settings activity happens on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    installOrAskPermission(target);
                }
            });
        } catch (Exception e) {
            fail("Unduhan gagal. Periksa koneksi lalu coba lagi.");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Compares sorted SHA-256 digests of the new APK's signers with those of the installed app.
     * The lists must be non-empty and equal element by element, so an extra or missing signer
     * fails. Any exception counts as a mismatch.
     */
    private boolean sameSigner(File apk) {
        try {
            PackageManager pm = activity.getPackageManager();
            List<String> newSigs;
            List<String> oldSigs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo newInfo = pm.getPackageArchiveInfo(
                        apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo oldInfo = pm.getPackageInfo(
                        activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                // Without signing info the certificates cannot be compared, so the APK is
                // rejected.
                if (newInfo == null || newInfo.signingInfo == null || oldInfo.signingInfo == null) return false;
                newSigs = digests(newInfo.signingInfo.getApkContentsSigners());
                oldSigs = digests(oldInfo.signingInfo.getApkContentsSigners());
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo newInfo = pm.getPackageArchiveInfo(
                        apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                @SuppressWarnings("deprecation")
                PackageInfo oldInfo = pm.getPackageInfo(
                        activity.getPackageName(), PackageManager.GET_SIGNATURES);
                if (newInfo == null) return false;
                newSigs = digests(newInfo.signatures);
                oldSigs = digests(oldInfo.signatures);
            }
            return !newSigs.isEmpty() && newSigs.equals(oldSigs);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns uppercase hex digests, 64 characters each. A null array gives an empty list, which
     * sameSigner rejects. Sorting makes the comparison independent of signer order, and digest()
     * resets md, so one instance serves every signature.
     */
    private static List<String> digests(Signature[] sigs) throws Exception {
        List<String> out = new ArrayList<>();
        if (sigs == null) return out;
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (Signature s : sigs) {
            byte[] d = md.digest(s.toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02X", b));
            out.add(sb.toString());
        }
        Collections.sort(out);
        return out;
    }

    /**
     * A null package name never matches, because equals(null) is false.
     */
    private static boolean isOurPackage(String pkg) {
        for (String p : OUR_PACKAGES) if (p.equals(pkg)) return true;
        return false;
    }

    private void fail(String message) {
        // Clearing busy lets the user retry with a new start.
        busy = false;
        reporter.report(0, "error", message);
    }

    // ── Install ────────────────────────────────────────────────────────────

    private boolean canInstall() {
        // Before API 26 nothing is queried, and install is assumed allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    private void installOrAskPermission(File apk) {
        if (canInstall()) {
            launchInstaller(apk);
            return;
        }
        // Send the user to this app's "install unknown apps" toggle.
        // The install resumes in onResume() once they come back.
        pendingInstall = apk;
        // The "permission" stage tells the UI the download is done but waiting on the user's
        // setting.
        reporter.report(100, "permission", "");
        try {
            Intent intent = new Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            // If no activity handles the settings intent, the deferred install is dropped and the
            // user is told where to find the setting.
            pendingInstall = null;
            fail("Buka Setelan > Aplikasi > " + activity.getApplicationInfo()
                    .loadLabel(activity.getPackageManager()) + " > Instal aplikasi tidak dikenal, lalu coba lagi.");
        }
    }

    /** Finishes an install that was deferred for the unknown-apps permission. */
    void onResume() {
        if (pendingInstall == null) return;
        File apk = pendingInstall;
        // Cleared before the check, so a later onResume does not relaunch. If permission is still
        // missing, the user must download again.
        pendingInstall = null;
        if (canInstall()) {
            launchInstaller(apk);
        } else {
            fail("Izin \"Instal aplikasi tidak dikenal\" belum diberikan. Ketuk unduh lagi untuk mencoba.");
        }
    }

    private void launchInstaller(File apk) {
        try {
            Uri uri;
            // getUriForFile throws when no provider with this authority covers the file; the catch
            // below turns that into an error report.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".updates", apk);
            } else {
                uri = Uri.fromFile(apk);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reporter.report(100, "install", "");
            // Cleared before startActivity. If that throws, fail reports an error after "install"
            // was already reported.
            busy = false;
            activity.startActivity(intent);
        } catch (Exception e) {
            fail("Layar pemasangan tidak bisa dibuka.");
        }
    }
}
