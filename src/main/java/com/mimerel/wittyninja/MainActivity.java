/*
 * Hosts a full-screen WebView for the app.example site, starts NotificationService, and opens
 * pages sent by its notifications. onCreate wires the floating button, a loading snackbar driven
 * by page progress and a link-routing client. It then reads the notificationUrl and notificationId
 * extras that NotificationService puts on its intent, cancels that notification and loads the
 * chosen URL. MyWebViewClient keeps app.example and facebook hosts inside the WebView and hands
 * other links to outside apps, while onKeyDown makes back step through WebView history first.
 */
package com.mimerel.wittyninja;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Random;

public class MainActivity extends AppCompatActivity {

    WebView myWebView;
    /**
     * The snackbar message is picked at random from this array; with one entry, nextInt(1) is
     * always 0.
     */
    String[] loadingTexts = {
        "Loading, please wait"
    };
    private Snackbar snackbar;
    private Activity activity;
    private Random random;

    /**
     * Client for the App Indexing API.
     */
    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar

        activity = this;

        random = new Random();

        setContentView(R.layout.activity_main);
        // Built up front so snackbar is non-null when onProgressChanged first checks it; it is not
        // shown here.
        snackbar = Snackbar.make(findViewById(R.id.fab), loadingTexts[random.nextInt(loadingTexts.length)], Snackbar.LENGTH_INDEFINITE).setAction("Action", null);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        myWebView = (WebView) findViewById(R.id.webView);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myWebView.loadUrl("http://app.example/frontend-submission/");
            }
        });

        myWebView.setWebViewClient(new MyWebViewClient()); //Keep site links inside the WebView, open other hosts externally

        myWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // A new snackbar is made whenever the old one is not showing, so each new page
                // load after a dismiss shows a fresh bar.
                if (snackbar != null && !snackbar.isShown()) {
                    snackbar = Snackbar.make(findViewById(R.id.fab), loadingTexts[random.nextInt(loadingTexts.length)], Snackbar.LENGTH_INDEFINITE).setAction("Action", null);
                    snackbar.show();
                }

                // If the first callback already reports 100, the bar is shown above and dismissed
                // in the same call.
                if (progress == 100) {
                    snackbar.dismiss();
                }
            }
        });

        myWebView.getSettings().setDomStorageEnabled(true);

        Log.d("KAOS", "scale: " + myWebView.getScale());

        WebView.setWebContentsDebuggingEnabled(true);

        String UrlToLoad = "http://app.example";
        // -1 means there is nothing to cancel; if extras exist but lack notificationId, getInt
        // yields 0 and id 0 is cancelled.
        int notificationId = -1;
        // Extras are read only on a fresh start; when state is restored, the default site URL is
        // loaded.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                UrlToLoad = "http://app.example";
            } else {
                UrlToLoad = extras.getString("notificationUrl");
                notificationId = extras.getInt("notificationId");
                if (UrlToLoad == null || UrlToLoad.equals("") || !isAppUrl(UrlToLoad)) {
                    UrlToLoad = "http://app.example";
                }
            }
        }

        // Removes the notification that launched this activity from the status bar.
        if (notificationId != -1) {
            NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nManager.cancel(notificationId);
        }

        myWebView.loadUrl(UrlToLoad);

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString("AndroidApp");

        Intent serviceIntent = new Intent(this, NotificationService.class);
        // onStart runs on every launch, but NotificationService's static polling flag keeps it to
        // one polling thread.
        startService(serviceIntent);

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * True only for scheme http and host app.example, both case-insensitive; a string with no
     * scheme gives a null scheme, and equalsIgnoreCase(null) is false.
     */
    private static boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        return "http".equalsIgnoreCase(uri.getScheme()) && "app.example".equalsIgnoreCase(uri.getHost());
    }

    /* The back key navigates the WebView history before leaving the activity */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (myWebView.canGoBack()) {
                        myWebView.goBack();
                    } else {
                        super.onBackPressed();
                    }
                    break;
            }
        }
        // Returns false for every key, back included, after acting on it.
        return false;
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean retval = false;
            String host = Uri.parse(url).getHost();
            if (host == null || (!host.equals("app.example") && !host.contains("facebook"))) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {

                }
                retval = true;
            }
            return retval;
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
        }
    }
}
