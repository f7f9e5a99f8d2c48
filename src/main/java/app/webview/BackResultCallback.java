package app.webview;

import android.webkit.ValueCallback;

import in.dornebex.prepg.MainActivity;

/**
 * Receives the result of asking the web page to handle a back press (`window.PrepGBack()`).
 */
public final class BackResultCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public BackResultCallback(MainActivity activity) { this.activity = activity; }

    /**
     * The result is the JSON text of the script's value, so only the literal true counts as
     * handled. A null result or "false" does not.
     */
    @Override
    public void onReceiveValue(String result) {
        // Leave the app unless the page reports that it handled the back press.
        if (!"true".equals(result)) { activity.finish(); }
    }
}
