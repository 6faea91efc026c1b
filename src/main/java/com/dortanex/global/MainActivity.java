package com.dortanex.global;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * The app's start: shows the web app in a WebView and joins it to the native parts through one
 * JavaScript interface, {@link #JEMBATAN}.
 */
public class MainActivity extends Activity {

    /** Name under which the page sees {@link Jembatan}, as window.StarsApp. */
    static final String JEMBATAN = "StarsApp";

    private WebView web;
    private AppUpdater updater;
    private PlayBilling billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StarsFirebaseService.ensureChannel(this);

        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Without a client, links would leave the app for the browser.
        web.setWebViewClient(new WebViewClient());
        updater = new AppUpdater(this, new AppUpdater.Reporter() {
            @Override
            public void report(int percent, String stage, String message) {
                panggilHalaman("onStarsUpdate", percent + "," + JSONObject.quote(stage)
                        + "," + JSONObject.quote(message));
            }
        });
        billing = new PlayBilling(this, new PlayBilling.Listener() {
            @Override
            public void emit(String eventJson) {
                panggilHalaman("onStarsBilling", JSONObject.quote(eventJson));
            }
        });
        web.addJavascriptInterface(new Jembatan(), JEMBATAN);
        setContentView(web);
        web.loadUrl(alamatAwal(getIntent()));
    }

    /** A store shortcut opens that store's page; anything else opens the home page. */
    private String alamatAwal(Intent intent) {
        Uri data = intent.getData();
        String usahaId = data == null ? null : data.getQueryParameter("usaha");
        return PintasanToko.idSah(usahaId)
                ? PintasanToko.urlToko(usahaId) : getString(R.string.global_url);
    }

    /** Calls window.fungsi(args) on the page, if the page defines it, on the UI thread. */
    private void panggilHalaman(String fungsi, String args) {
        final String js = "window." + fungsi + "&&window." + fungsi + "(" + args + ")";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web.evaluateJavascript(js, null);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the "install unknown apps" setting.
        updater.onResume();
    }

    @Override
    protected void onDestroy() {
        billing.end();
        super.onDestroy();
    }

    /** What the page may call, as window.StarsApp.*. */
    final class Jembatan {

        /** Returns PintasanToko.buat's token: "ok", "id_tidak_sah", "tidak_didukung" or "galat:…". */
        @JavascriptInterface
        public String buatPintasan(String usahaId, String label, String iconDataUrl) {
            return PintasanToko.buat(MainActivity.this, usahaId, label, iconDataUrl);
        }

        @JavascriptInterface
        public void nonaktifkanPintasan(String usahaId) {
            PintasanToko.nonaktifkan(MainActivity.this, usahaId);
        }

        /** The push token that StarsFirebaseService stored, or null before the first one. */
        @JavascriptInterface
        public String tokenPush() {
            return getSharedPreferences(StarsFirebaseService.PREFS, MODE_PRIVATE)
                    .getString(StarsFirebaseService.KEY_TOKEN, null);
        }

        /** Progress and errors reach the page as onStarsUpdate(percent, stage, message). */
        @JavascriptInterface
        public void unduhUpdate(String url) {
            updater.start(url);
        }

        @JavascriptInterface
        public boolean billingAvailable() {
            return PlayBilling.available();
        }

        @JavascriptInterface
        public void billingBuy(String productId, String attemptId) {
            billing.buy(productId, attemptId);
        }

        @JavascriptInterface
        public void billingConsume(String payloadJson) {
            billing.consume(payloadJson);
        }

        @JavascriptInterface
        public void billingQueryProducts(String idsJson) {
            billing.queryProducts(idsJson);
        }

        @JavascriptInterface
        public void billingResendPending() {
            billing.resendPending();
        }
    }
}
