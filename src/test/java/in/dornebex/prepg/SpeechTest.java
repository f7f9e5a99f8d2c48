/*
 * Checks the speech side of the PrepGAndroid bridge against Robolectric's TextToSpeech shadow.
 * Each test launches MainActivity, makes Bengali available, and calls the bridge as page script
 * would. The engine's init is fired by hand so the tests can check behaviour before and after the
 * engine is ready. Completion and errors come back as JavaScript evaluated on the WebView.
 */
package in.dornebex.prepg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import app.webview.NativeBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    MainActivity activity;
    ShadowWebView web;
    NativeBridge bridge;
    ShadowTextToSpeech tts;

    @Before
    public void launch() {
        activity = MainActivityTest.launch(null).get();
        web = shadowOf(activity.webView);
        bridge = (NativeBridge) web.getJavascriptInterface("PrepGAndroid");
        tts = shadowOf(activity.tts);
        // Only bn is registered, yet bn-BD and bn-IN are expected to work below, so a region
        // suffix must not stop a match.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("bn"));
    }

    @Test
    public void speaksOnceReadyAndTellsThePage() {
        assertEquals("init", bridge.ttsStatus("bn"));
        // Requests made before onInit are held, and a newer one replaces the older, so only
        // "latest" is spoken once the engine is ready.
        bridge.speak("early", "bn", 1.0f, "a1");
        bridge.speak("latest", "bn-BD", 1.0f, "q-12.a");
        assertNull(tts.getLastSpokenText());

        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The held request is spoken through the main looper after init, so the looper must be
        // idled first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("latest"), tts.getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());
        // Dash, dot and space are removed from the utterance id before it is put into the script:
        // "q-12.a" becomes q12a, and later "b 2" becomes b2.
        assertEquals("window.PrepGTTS&&window.PrepGTTS.done('q12a')", web.getLastEvaluatedJavascript());

        assertEquals("ok", bridge.ttsStatus("bn-IN"));
        assertEquals("missing", bridge.ttsStatus("fr"));
        assertEquals("missing", bridge.ttsStatus(null));
        // A language with no voice is reported through PrepGTTS.error with the same cleaned id.
        bridge.speak("bonjour", "fr", 1.0f, "b 2");
        assertEquals("window.PrepGTTS&&window.PrepGTTS.error('b2')", web.getLastEvaluatedJavascript());
    }

    @Test
    public void stopDropsTheQueuedRequest() {
        bridge.speak("queued", "bn", 1.0f, "a");
        // stopSpeak also drops the held request, so a later successful init speaks nothing.
        bridge.stopSpeak();
        assertTrue(tts.isStopped());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertNull(tts.getLastSpokenText());
    }

    @Test
    public void installVoicesFallsBackToTtsSettings() {
        // With activity checking on, the settings intent resolves only because it is registered
        // below; installVoices is expected to end up starting it.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent settings = new Intent("com.android.settings.TTS_SETTINGS");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "TtsSettings";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(settings, info);
        bridge.installVoices();
        assertEquals(settings.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    }
}
