package app.webview;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Silent console sink: keeps the page's console messages out of logcat.
 */
public final class SilentChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage m) {
        // Returning true marks each message as handled, so nothing is logged.
        return true;
    }
}
