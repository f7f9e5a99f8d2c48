/*
 * The page calls these methods, and they run on a WebView background thread, not the UI thread.
 * Calls that touch TTS playback, activities or other apps post a runnable to the UI thread and
 * return at once. ttsStatus reads the activity's TTS fields directly, and appVersion and
 * paymentsAllowed return fixed values.
 */
package app.webview;

import android.webkit.JavascriptInterface;

import in.dornebex.prepg.MainActivity;

/** The object exposed to the page as PrepGAndroid. */
public final class NativeBridge {
    public final MainActivity activity;

    public NativeBridge(MainActivity activity) { this.activity = activity; }

    @JavascriptInterface
    public String appVersion() { return "1.0.0"; }

    @JavascriptInterface
    public boolean paymentsAllowed() {
        return true;
    }

    @JavascriptInterface
    public void openExternal(String url) {
        activity.runOnUiThread(new OpenExternalRunnable(this, url));
    }

    @JavascriptInterface
    public String ttsStatus(String lang) {
        // Reports "init" until TtsInitListener has set ttsReady, so the page can poll before
        // asking for a voice.
        if (activity.tts == null || !activity.ttsReady) return "init";
        try {
            // Any failure in the lookup counts as "missing" instead of reaching the page.
            return activity.findLocale(lang) != null ? "ok" : "missing";
        } catch (RuntimeException e) { return "missing"; }
    }

    @JavascriptInterface
    public void speak(String text, String lang, float rate, String utteranceId) {
        activity.runOnUiThread(new SpeakRunnable(this, text, lang, rate, utteranceId));
    }

    @JavascriptInterface
    public void stopSpeak() {
        activity.runOnUiThread(new ActionRunnable(this, 0));
    }

    @JavascriptInterface
    public void installVoices() {
        activity.runOnUiThread(new ActionRunnable(this, 1));
    }
}
