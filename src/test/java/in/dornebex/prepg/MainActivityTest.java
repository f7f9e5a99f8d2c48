/*
 * Drives MainActivity through Robolectric. launch builds it from the real launcher or a deep-link
 * intent and runs the full setup, and each test then inspects the WebView, its shadow, the TTS
 * engine and the container view. The cases cover the initial WebView configuration and inset
 * padding, the fallback when no WebView can be built, back handling decided by the page, day/night
 * recolouring without recreation, rebuilding after a renderer crash, and lifecycle forwarding.
 */
package in.dornebex.prepg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.webview.AppWebViewClient;
import app.webview.BackInvokedBridge;
import app.webview.NativeBridge;
import app.webview.SilentChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity from the given intent, or from the launcher intent when null. */
    static ActivityController<MainActivity> launch(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        if (intent == null) {
            // Resolving the launcher intent through the package manager also checks that the
            // manifest's launcher entry points at MainActivity.
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        }
        // setup() runs create, start, postCreate, resume and visible in order, so callers get an
        // activity that is fully shown.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Assumes the background is a ColorDrawable; any other drawable makes this cast throw.
     */
    static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void startsFromLauncher() {
        MainActivity activity = launch(null).get();
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals("https://appassets.androidplatform.net/assets/index.html", web.getLastLoadedUrl());
        WebSettings settings = activity.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertTrue(web.getWebViewClient() instanceof AppWebViewClient);
        assertTrue(web.getWebChromeClient() instanceof SilentChromeClient);
        // activity.tts must be the last TextToSpeech constructed during launch.
        assertSame(activity.tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(activity.getColor(R.color.prepg_bg), background(activity.container));

        NativeBridge bridge = (NativeBridge) web.getJavascriptInterface("PrepGAndroid");
        assertEquals("1.0.0", bridge.appVersion());
        assertTrue(bridge.paymentsAllowed());

        // Insets of 1, 24, 3 and 48 (left, top, right, bottom) are dispatched to the container,
        // which must turn them into padding of the same values.
        activity.container.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 24, 3, 48)).build());
        assertEquals(24, activity.container.getPaddingTop());
        assertEquals(48, activity.container.getPaddingBottom());
        assertEquals(1, activity.container.getPaddingLeft());
    }

    /**
     * Shadow whose WebView constructor throws, as when no WebView provider is present, to force
     * the activity's fallback path.
     */
    @Implements(WebView.class)
    public static class NoWebView extends ShadowWebView {
        @Implementation
        protected void __constructor__(Context context) {
            throw new IllegalStateException("no WebView provider");
        }
    }

    @Test
    @Config(shadows = NoWebView.class)
    public void withoutWebViewShowsMessageAndBackCloses() {
        MainActivity activity = launch(null).get();
        // When construction fails, webView stays null and a message TextView becomes the
        // container's first child.
        assertNull(activity.webView);
        TextView message = (TextView) activity.container.getChildAt(0);
        assertEquals(activity.getString(R.string.webview_missing), message.getText().toString());
        // With no page to ask, back finishes the activity directly.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backIsDecidedByThePage() {
        // What android:enableOnBackInvokedCallback sets; Debian's aapt cannot write it.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        MainActivity activity = launch(null).get();
        // Back is forwarded to the page's PrepGBack function, and the value it returns through the
        // evaluate callback decides whether the activity finishes.
        activity.onBackPressed();
        ShadowWebView web = shadowOf(activity.webView);
        assertTrue(web.getLastEvaluatedJavascript().contains("window.PrepGBack()"));
        // "true" means the page handled back, so the activity stays open.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());

        // The same through the API 33+ callback that onCreate registers.
        BackInvokedBridge bridge = (BackInvokedBridge) activity.getWindow().getDecorView()
                .getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
        bridge.onBackInvoked();
        // "false" means the page did not handle back, so the activity finishes.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void followsDayAndNight() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        // Light status and navigation bar appearance gives dark bar icons, which suit the light
        // day background.
        int bars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        WindowInsetsController insets = activity.getWindow().getInsetsController();
        assertEquals(bars, insets.getSystemBarsAppearance() & bars);
        int day = background(activity.container);

        // Switching to night qualifiers and sending a configuration change; assertSame then
        // requires the activity to handle the change itself instead of being recreated.
        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange();
        assertSame(activity, controller.get());
        int night = activity.getColor(R.color.prepg_bg);
        assertNotEquals(day, night);
        // The container, the WebView background and the bar appearance must all switch to night
        // values on the same instance.
        assertEquals(night, background(activity.container));
        assertEquals(night, shadowOf(activity.webView).getBackgroundColor());
        assertEquals(0, insets.getSystemBarsAppearance() & bars);
    }

    @Test
    public void rebuildsAfterRendererCrash() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // onRenderProcessGone must return true, or WebView would kill the app's process.
        assertTrue(client.onRenderProcessGone(activity.webView, null));
        // Idling the main looper lets any queued rebuild run before the controller is checked for
        // a new instance with its own WebView.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(activity, controller.get());
        assertNotNull(controller.get().webView);
    }

    @Test
    public void lifecycleReachesWebViewAndTts() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        WebView webView = activity.webView;
        TextToSpeech tts = activity.tts;
        // Pause and resume must reach the WebView, and destroy must shut down the TTS engine as
        // well as destroy the WebView.
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(tts).isShutdown());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
