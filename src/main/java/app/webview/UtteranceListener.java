/*
 * Turns engine progress into page callbacks through notifyTts, which posts them to the UI thread.
 */
package app.webview;

import android.speech.tts.UtteranceProgressListener;

import in.dornebex.prepg.MainActivity;

/**
 * Forwards TTS utterance progress events to the page.
 */
public final class UtteranceListener extends UtteranceProgressListener {
    public final MainActivity activity;

    public UtteranceListener(MainActivity activity) { this.activity = activity; }

    /**
     * Start events are not forwarded; the page hears only done or error.
     */
    @Override public void onStart(String utteranceId) { }
    @Override public void onDone(String utteranceId) { activity.notifyTts("done", utteranceId); }
    @Override public void onError(String utteranceId) { activity.notifyTts("error", utteranceId); }
}
