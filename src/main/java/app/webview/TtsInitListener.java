/*
 * Turns the engine's init result into ttsReady, then plays at most one parked request.
 */
package app.webview;

import android.speech.tts.TextToSpeech;

import in.dornebex.prepg.MainActivity;

/**
 * Marks the TTS engine ready and replays a speak() request that arrived before init.
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final MainActivity activity;

    public TtsInitListener(MainActivity activity) { this.activity = activity; }

    @Override
    public void onInit(int status) {
        // Any status other than SUCCESS leaves ttsReady false, so later speak calls keep parking
        // requests.
        activity.ttsReady = (status == TextToSpeech.SUCCESS);
        if (activity.ttsReady && activity.tts != null) {
            activity.tts.setOnUtteranceProgressListener(new UtteranceListener(activity));
            String[] queued = activity.pendingSpeech;
            // The field is cleared before the replay so the same request never plays twice.
            activity.pendingSpeech = null;
            if (queued != null) {
                // The rate was stored as text, so "1.25" becomes 1.25f here.
                activity.speak(queued[0], queued[1], Float.parseFloat(queued[2]), queued[3]);
            }
        }
    }
}
