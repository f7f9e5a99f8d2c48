/*
 * Exercises the activity's WebViewClient and JavaScript bridge under Robolectric. Each test
 * launches MainActivity from the launcher intent, takes the client from the shadow WebView, and
 * feeds it hand-built requests. Assets under the asset host are served with no-cache and a
 * restrictive CSP. Other hosts are allowed or blocked, outside links go to other apps, and the
 * payment deep link makes the page refresh.
 */
package in.dornebex.prepg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import app.webview.NativeBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppWebViewClientTest {
    /**
     * Asset URL prefix for the APK's assets folder: BUNDLE + "index.html" maps to
     * assets/index.html, as the byte comparison below checks.
     */
    static final String BUNDLE = "https://appassets.androidplatform.net/assets/";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebViewClient client;

    /**
     * Runs before every test, so each test starts with a fresh activity and client.
     */
    @Before
    public void launch() {
        controller = MainActivityTest.launch(null);
        activity = controller.get();
        client = shadowOf(activity.webView).getWebViewClient();
    }

    /**
     * A main-frame GET with a gesture and no headers, so the tests below vary only the URL.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    WebResourceResponse intercept(String url) {
        return client.shouldInterceptRequest(activity.webView, request(url));
    }

    @Test
    public void servesTheBundledApp() throws IOException {
        WebResourceResponse page = intercept(BUNDLE + "index.html");
        assertEquals("text/html", page.getMimeType());
        assertEquals("no-cache", page.getResponseHeaders().get("Cache-Control"));
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none'"));
        assertArrayEquals(activity.getAssets().open("index.html").readAllBytes(),
                page.getData().readAllBytes());

        // A missing asset, a path outside /assets/ on the asset host and a ../ escape all get a
        // 404 response rather than null, so WebView never goes on to the network for that host.
        for (String refused : new String[]{BUNDLE + "missing.js",
                "https://appassets.androidplatform.net/other/x", BUNDLE + "../x"}) {
            assertEquals(refused, 404, intercept(refused).getStatusCode());
        }
        // Null means the client does not intercept, and WebView loads the data: URL itself.
        assertNull(intercept("data:text/plain,hi"));
    }

    @Test
    public void keepsRequestsToTheAllowList() throws IOException {
        // The font host passes through with null, while an unlisted host gets a 403 with an empty
        // body.
        assertNull(intercept("https://fonts.gstatic.com/s/font.woff2"));
        WebResourceResponse blocked = intercept("https://tracker.example/x.js");
        assertEquals(403, blocked.getStatusCode());
        assertEquals(0, blocked.getData().readAllBytes().length);
    }

    @Test
    public void opensLinksInOtherApps() {
        ShadowActivity shadow = shadowOf(activity);
        // True keeps WebView from navigating; an https link instead starts a browsable ACTION_VIEW
        // intent carrying the same URL.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org/a")));
        Intent opened = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.org/a", opened.getDataString());

        NativeBridge bridge = (NativeBridge) shadowOf(activity.webView).getJavascriptInterface("PrepGAndroid");
        bridge.openExternal("mailto:help@example.org");
        assertEquals("mailto:help@example.org", shadow.getNextStartedActivity().getDataString());

        // A plain http link is also kept out of the WebView, but no activity is started for it.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("http://example.org/")));
        assertNull(shadow.getNextStartedActivity());
        // False lets a bundled page navigate inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(BUNDLE + "index.html")));

        // No app for the link: only logged.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that no activity resolves throws, so this
        // call passes only if openExternal handles that case.
        bridge.openExternal("tel:123");
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void paymentReturnRefreshesThePage() {
        Intent done = new Intent(Intent.ACTION_VIEW, Uri.parse("prepg://payment-done"));
        // The manifest must route this deep link to MainActivity, or the newIntent delivery below
        // would not match a real launch.
        assertEquals(MainActivity.class.getName(),
                activity.getPackageManager().resolveActivity(done, 0).activityInfo.name);
        assertNull(shadowOf(activity.webView).getLastEvaluatedJavascript());

        // Delivering the link to the running activity makes the WebView evaluate the page's
        // refresh call.
        controller.newIntent(done);
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("PrepGAPI.refresh()"));

        // Created by the deep link: no refresh until the page asks for it through a link.
        MainActivity deepLinked = MainActivityTest.launch(done).get();
        assertNull(shadowOf(deepLinked.webView).getLastEvaluatedJavascript());
        // The same URL reached as a navigation is intercepted (true) and triggers the refresh on
        // this instance.
        assertTrue(shadowOf(deepLinked.webView).getWebViewClient()
                .shouldOverrideUrlLoading(deepLinked.webView, request("prepg://payment-done")));
        assertTrue(shadowOf(deepLinked.webView).getLastEvaluatedJavascript().contains("PrepGAPI.refresh()"));
    }
}
