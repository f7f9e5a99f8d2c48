package app.webview;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import in.dornebex.prepg.MainActivity;

/** Runs an argument-free action on the UI thread (the WebView bridge method returns immediately). */
public final class ActionRunnable implements Runnable {
    public final int action; // 0 = stopSpeak, 1 = installVoices, otherwise recreate
    public final Object target; // a NativeBridge for actions 0/1, a MainActivity otherwise

    /**
     * The target's type must match the action, or run() throws ClassCastException.
     */
    public ActionRunnable(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                MainActivity activity = ((NativeBridge) target).activity;
                activity.pendingSpeech = null; // nothing queued survives a stop request
                if (activity.tts != null) {
                    // Stopping is best effort; a failure from the engine is ignored.
                    try { activity.tts.stop(); } catch (RuntimeException ignored) { }
                }
                break;
            }
            case 1: {
                Context ctx = ((NativeBridge) target).activity;
                // ACTION_INSTALL_TTS_DATA may have no handler. In that case the general TTS
                // settings screen is tried next.
                boolean launched = false;
                try {
                    ctx.startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
                    launched = true;
                } catch (RuntimeException e) { /* fall through to the settings screen */ }
                if (!launched) {
                    try {
                        ctx.startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
                    } catch (RuntimeException e) {
                        // If neither screen exists, this is only logged and the page gets no
                        // signal.
                        Log.w("PrepG", "No screen to install voices: " + e);
                    }
                }
                break;
            }
            default: {
                // Rebuild the activity, e.g. after the WebView renderer process died.
                MainActivity activity = (MainActivity) target;
                // recreate() runs onDestroy and then onCreate. That shuts down TTS and builds a
                // new WebView.
                activity.recreate();
                break;
            }
        }
    }
}
