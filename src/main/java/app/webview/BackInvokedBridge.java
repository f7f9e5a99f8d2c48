/*
 * Hands system back requests to the page on API 33+, using the same script and BackResultCallback
 * as MainActivity.onBackPressed, which serves older versions.
 */
package app.webview;

import android.window.OnBackInvokedCallback;

import in.dornebex.prepg.MainActivity;

/**
 * Fires when the system requests back (API 33+).
 */
public final class BackInvokedBridge implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokedBridge(MainActivity activity) { this.activity = activity; }

    @Override
    public void onBackInvoked() {
        // With no WebView, for example on the fallback message screen, the app just closes.
        if (activity.webView == null) { activity.finish(); return; }
        activity.webView.evaluateJavascript(
                "(function(){try{return !!(window.PrepGBack&&window.PrepGBack())}"
                        + "catch(e){return false}})()",
                new BackResultCallback(activity));
    }
}
