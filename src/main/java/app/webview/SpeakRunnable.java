/*
 * Carries one page speak request to the UI thread, unchanged, and forwards it to
 * MainActivity.speak, which plays it or parks it.
 */
package app.webview;

/** Runs speak() on the UI thread (the WebView bridge method returns immediately). */
public final class SpeakRunnable implements Runnable {
    public final NativeBridge bridge;
    public final String text;
    public final String lang;
    public final float rate;
    public final String utteranceId;

    public SpeakRunnable(NativeBridge bridge, String text, String lang, float rate, String utteranceId) {
        this.bridge = bridge;
        this.text = text;
        this.lang = lang;
        this.rate = rate;
        this.utteranceId = utteranceId;
    }

    @Override
    public void run() {
        // The rate is passed unclamped here; MainActivity.speak limits it to the range 0.5–2.0.
        bridge.activity.speak(text, lang, rate, utteranceId);
    }
}
