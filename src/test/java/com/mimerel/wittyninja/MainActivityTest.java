/*
 * Robolectric tests of MainActivity that launch it through launch, optionally with a
 * notification's extras, then drive its WebView through the shadow's chrome and view clients, the
 * fab button and back key events. They check the loaded URL, the service and activities started,
 * and the notifications left posted. Every test must call launch first, because it sets both
 * fields the helpers read.
 */
package com.mimerel.wittyninja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ShadowWebView webView;

    /**
     * setup() takes the activity through create, start and resume, so the page load and the
     * service start have already been asked for when this returns. A null intent leaves
     * Robolectric to build a default one.
     */
    private void launch(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = shadowOf(activity.myWebView);
    }

    private boolean showsLoadingText() {
        // Runs the work queued on the paused main looper, such as view changes from a progress
        // callback, so the views are inspected in their settled state.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window for views whose text contains the first loading text; isShown
        // then requires the view and every ancestor to be visible.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.loadingTexts[0], View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty() && found.get(0).isShown();
    }

    @Test
    public void launchLoadsTheHomePageAndStartsTheService() {
        launch(null);
        assertEquals("http://app.example", webView.getLastLoadedUrl());
        WebSettings settings = activity.myWebView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertEquals("AndroidApp", settings.getUserAgentString());
        // Takes the earliest started-service intent not yet taken, so this must be the first read
        // after launch.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void loadingMessageShowsUntilThePageHasLoaded() {
        launch(null);
        // A progress of 40 is below completion, so the text must show; 100 must hide it.
        webView.getWebChromeClient().onProgressChanged(activity.myWebView, 40);
        assertTrue(showsLoadingText());
        webView.getWebChromeClient().onProgressChanged(activity.myWebView, 100);
        assertFalse(showsLoadingText());
    }

    @Test
    public void floatingButtonOpensTheSubmissionPage() {
        launch(null);
        activity.findViewById(R.id.fab).performClick();
        assertEquals("http://app.example/frontend-submission/", webView.getLastLoadedUrl());
    }

    @Test
    public void siteLinksStayAndOtherLinksGoToAnotherApp() {
        launch(null);
        WebViewClient client = webView.getWebViewClient();
        // False means the WebView keeps the link; the Facebook link is kept as well, and neither
        // starts another activity.
        assertFalse(client.shouldOverrideUrlLoading(activity.myWebView, "http://app.example/news/"));
        assertFalse(client.shouldOverrideUrlLoading(activity.myWebView, "https://m.facebook.com/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The mailto address contains the site's host but has a different scheme, so it must still
        // leave the app with an ACTION_VIEW intent carrying the same URI.
        for (String url : new String[] {"https://other.example/page", "mailto:someone@app.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.myWebView, url));
            Intent handedOn = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, handedOn.getAction());
            assertEquals(Uri.parse(url), handedOn.getData());
        }
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.myWebView, "market://app"));
    }

    @Test
    public void backGoesThroughTheHistoryThenLeaves() {
        launch(null);
        // The shadow's history holds only what is pushed, so after these two entries the first
        // back press returns to the home page.
        webView.pushEntryToHistory("http://app.example");
        activity.findViewById(R.id.fab).performClick();
        webView.pushEntryToHistory("http://app.example/frontend-submission/");

        pressBack();
        assertEquals("http://app.example", activity.myWebView.getUrl());
        assertFalse(activity.isFinishing());
        // With a single history entry left, back can no longer go back and must finish the
        // activity.
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Both down and up are sent, so the activity reacts whichever of the two it handles.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void launchFromNotification(String url) {
        Context app = RuntimeEnvironment.getApplication();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(7, new android.app.Notification());
        launch(new Intent(app, MainActivity.class).putExtra("notificationUrl", url).putExtra("notificationId", 7));
    }

    @Test
    public void notificationTapCancelsItAndOpensItsPage() {
        launchFromNotification("http://app.example/news/7");
        assertEquals("http://app.example/news/7", webView.getLastLoadedUrl());
        assertTrue(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void notificationWithAForeignOrEmptyUrlOpensTheHomePage() {
        // The first URL has the site's host only in its path, so it must count as foreign; empty
        // and null must fall back as well. Each pass launches a new activity and replaces both
        // fields.
        for (String url : new String[] {"http://evil.example/app.example", "", null}) {
            launchFromNotification(url);
            assertEquals("http://app.example", webView.getLastLoadedUrl());
        }
    }
}
