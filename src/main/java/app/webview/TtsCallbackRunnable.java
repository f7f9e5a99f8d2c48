/*
 * Runs a page TTS callback on the UI thread with an id that notifyTts has already filtered.
 */
package app.webview;

import in.dornebex.prepg.MainActivity;

/**
 * Delivers one TTS callback (done / error) into the page.
 */
public final class TtsCallbackRunnable implements Runnable {
    public final MainActivity activity;
    public final String method;
    public final String utteranceId;

    public TtsCallbackRunnable(MainActivity activity, String method, String utteranceId) {
        this.activity = activity;
        this.method = method;
        this.utteranceId = utteranceId;
    }

    @Override
    public void run() {
        // webView is null after onDestroy, so late engine callbacks are dropped.
        if (activity.webView != null) {
            // For example "done" and "u1" give window.PrepGTTS.done('u1'), which does nothing if
            // the page defines no PrepGTTS.
            activity.webView.evaluateJavascript(
                    "window.PrepGTTS&&window.PrepGTTS." + method + "('" + utteranceId + "')",
                    null);
        }
    }
}
