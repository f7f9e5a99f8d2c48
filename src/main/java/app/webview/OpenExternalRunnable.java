package app.webview;

import in.dornebex.prepg.MainActivity;

/**
 * Opens an external URL on the UI thread (the WebView bridge method returns immediately).
 */
public final class OpenExternalRunnable implements Runnable {
    public final NativeBridge bridge;
    public final String url;

    public OpenExternalRunnable(NativeBridge bridge, String url) {
        this.bridge = bridge;
        this.url = url;
    }

    @Override
    public void run() {
        // openUrl ignores every scheme except https, mailto and tel.
        MainActivity.openUrl(bridge.activity, url);
    }
}
