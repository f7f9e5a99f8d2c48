package app.webview;

import android.net.Uri;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.dornebex.prepg.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Confines navigation, serves the bundled app, and restarts the screen if the WebView
 * process crashes.
 */
public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) { this.activity = activity; }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Recreate the activity so a brand-new WebView is built.
        Log.e("PrepG", "WebView process gone, restarting screen");
        // Action 2 takes the recreate branch of ActionRunnable.
        activity.runOnUiThread(new ActionRunnable(activity, 2));
        return true; // handled here, so the app itself is not killed
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri u = request.getUrl();
        String scheme = u.getScheme();
        // Schemes other than http(s), such as data: or blob:, are passed through untouched.
        if (!"https".equals(scheme) && !"http".equals(scheme)) return null;
        String host = u.getHost();
        // Virtual host for the bundled app. It is served from the APK assets and never fetched
        // from the network.
        if ("appassets.androidplatform.net".equalsIgnoreCase(host)) {
            String p = u.getPath();
            // Only /assets/* is served, with traversal attempts refused outright.
            if (p == null || !p.startsWith("/assets/") || p.contains("..")) {
                // Paths outside /assets/, or containing "..", get a 404 before any asset is
                // opened.
                return MainActivity.errorResponse(404, "Not found".getBytes());
            }
            // For example, /assets/css/app.css becomes css/app.css, a path relative to the assets
            // folder.
            String name = p.substring("/assets/".length());
            try {
                InputStream is = activity.getAssets().open(name);
                // The MIME type comes from the file extension. Unknown extensions fall back to
                // application/octet-stream.
                WebResourceResponse r = new WebResourceResponse(MainActivity.mimeTypeOf(name), "utf-8", is);
                HashMap<String, String> h = new HashMap<>();
                // Always revalidate.
                h.put("Cache-Control", "no-cache");
                // Only HTML documents get the Content-Security-Policy header. Other assets get
                // just Cache-Control.
                if (name.endsWith(".html")) {
                    h.put("Content-Security-Policy",
                            "default-src 'none'; "
                                    + "script-src 'self' 'unsafe-inline'; "
                                    + "style-src 'self' 'unsafe-inline' https://fonts.googleapis.com; "
                                    + "font-src 'self' data: https://fonts.gstatic.com; "
                                    + "img-src 'self' data: blob:; "
                                    + "media-src 'self' data: blob:; "
                                    + "worker-src 'self' blob:; "
                                    + "connect-src 'self' https://app-host.example https://www.app-host.example; "
                                    + "object-src 'none'; base-uri 'none'; "
                                    + "form-action 'none'; frame-ancestors 'none'");
                }
                r.setResponseHeaders(h);
                return r;
            } catch (IOException e) {
                // A missing asset returns the same 404 as a refused path.
                return MainActivity.errorResponse(404, "Not found".getBytes());
            }
        }
        // A null host skips the allow list and ends up blocked below.
        if (host != null) {
            for (String allowed : MainActivity.allowedHosts) {
                if (allowed.equalsIgnoreCase(host)) return null; // let WebView load normally
            }
        }
        Log.w("PrepG", "Blocked request to " + u);
        // Every other host gets an empty 403, so the page cannot reach it.
        return MainActivity.errorResponse(403, new byte[0]);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri u = request.getUrl();
        // getScheme() is null for relative URIs. The empty string keeps the equals checks below
        // null-free.
        String scheme = (u.getScheme() == null) ? "" : u.getScheme();
        if ("prepg".equals(scheme)) {
            // Payment return: refresh the signed-in state and re-render the page.
            if ("payment-done".equals(u.getHost()) && activity.webView != null) {
                activity.webView.evaluateJavascript(
                        "(function(){try{if(window.PrepGAPI&&PrepGAPI.isSignedIn())"
                                + "{PrepGAPI.refresh().then(function(){try{EQ.core.render()}"
                                + "catch(e){}},function(){})}}catch(e){}})()", null);
            }
            return true; // never let the WebView itself try to load prepg://
        }
        // The app's own bundle loads in the WebView; anything else never loads inside
        // the app, and only https/mailto/tel links are handed to another app.
        if ("appassets.androidplatform.net".equalsIgnoreCase(u.getHost())) return false;
        // http and all other schemes fall through to return true, so nothing opens.
        if ("https".equals(scheme) || "mailto".equals(scheme) || "tel".equals(scheme)) {
            // openUrl checks the scheme again and adds CATEGORY_BROWSABLE.
            MainActivity.openUrl(activity, u.toString());
        }
        return true;
    }
}
