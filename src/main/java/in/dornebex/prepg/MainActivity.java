/*
 * Hosts the bundled web app in one WebView and backs it with native services: opening links, asset
 * MIME types and error responses for the WebView client, system-bar styling, back handling and
 * on-device text-to-speech. onCreate builds the view and wires up the client, chrome client, JS
 * bridge and TTS engine, then loads index.html from the assets host, and onDestroy tears both
 * down. TTS state lives in public fields shared with TtsInitListener and ActionRunnable. speak()
 * either plays a request at once or parks one request until init finishes.
 */
package in.dornebex.prepg;

import app.webview.BackInvokedBridge;
import app.webview.Api33Helper;
import app.webview.BarAppearanceHelper;
import app.webview.BackResultCallback;
import app.webview.InsetsListener;
import app.webview.NativeBridge;
import app.webview.AppWebViewClient;
import app.webview.SilentChromeClient;
import app.webview.TtsCallbackRunnable;
import app.webview.TtsInitListener;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Locale;

public class MainActivity extends Activity {

    // Remote hosts the WebView may load besides the bundled app.
    public static final String[] allowedHosts = new String[]{
            "app-host.example", "www.app-host.example",
            "fonts.googleapis.com", "fonts.gstatic.com"
    };

    /**
     * Root view; it holds either the WebView or, if building the WebView failed, a message view.
     */
    public FrameLayout container;
    /**
     * Null before onCreate, when WebView construction fails, and after onDestroy; callers check it
     * before use.
     */
    public WebView webView;
    /**
     * Created in onCreate and again by speak() whenever it is null; shut down and cleared in
     * onDestroy.
     */
    public TextToSpeech tts;          // voice engine — lazily initialized
    /**
     * Set only by TtsInitListener on a SUCCESS status, and reset in onDestroy.
     */
    public boolean ttsReady = false;  // whether tts finished initializing successfully
    // A speak() request that arrived before the engine was ready; null = none pending.
    public String[] pendingSpeech = null;

    /** Opens an https, mailto or tel link in another app. */
    public static void openUrl(MainActivity activity, String url) {
        Uri uri;
        try {
            // If the string cannot be parsed, nothing is opened and nothing is logged.
            uri = Uri.parse(url);
        } catch (RuntimeException e) {
            return;
        }
        String scheme = uri.getScheme();
        // Page-supplied URLs arrive here through openExternal, so any other scheme, for example
        // http or javascript, is dropped without a log.
        if ("https".equals(scheme) || "mailto".equals(scheme) || "tel".equals(scheme)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // CATEGORY_BROWSABLE limits targets to activities that accept links from a browser.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If no app handles the link, a warning is logged instead of the app crashing.
                Log.w("PrepG", "No app can open " + uri);
            }
        }
    }

    public static String mimeTypeOf(String name) {
        // Matches by suffix on the lowercased name, so "Logo.PNG" gives image/png; unlisted or
        // extensionless names get application/octet-stream.
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".html")) return "text/html";
        if (n.endsWith(".js")) return "application/javascript";
        if (n.endsWith(".css")) return "text/css";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".svg")) return "image/svg+xml";
        if (n.endsWith(".woff2")) return "font/woff2";
        if (n.endsWith(".woff")) return "font/woff";
        if (n.endsWith(".ttf")) return "font/ttf";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".wav")) return "audio/wav";
        return "application/octet-stream";
    }

    public static WebResourceResponse errorResponse(int status, byte[] body) {
        // Only 404 gets "Not Found"; any other status, such as 403, is labelled "Forbidden". An
        // empty body array gives an empty response.
        String reason = status == 404 ? "Not Found" : "Forbidden";
        return new WebResourceResponse("text/plain", "utf-8", status, reason,
                new HashMap<String, String>(), new ByteArrayInputStream(body));
    }

    /** Sets the status- and navigation-bar icon color to match the theme. */
    @SuppressWarnings("deprecation") // the pre-30 flags are the intended legacy API
    public void applySystemBarsStyle() {
        // Night mode comes from the current configuration, so a theme switch is picked up when
        // this runs again.
        boolean dark = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        Window window = getWindow();
        // API 30+ uses the insets controller; older versions change the decor view's visibility
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = window.getInsetsController();
            if (c != null) {
                // In light mode both light-bar flags are set, which gives dark icons; passing 0 in
                // dark mode clears both.
                BarAppearanceHelper.setLightSystemBars(c,
                        dark ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                 | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } else {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            // The light navigation-bar flag exists only from API 26, so below that only the
            // status-bar bit is changed.
            int bits = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
            // Only these bits are set or cleared; the other visibility flags in flags are kept.
            decor.setSystemUiVisibility(dark ? (flags & ~bits) : (flags | bits));
        }
    }

    /** Reports a TTS event to the page; the id is reduced to safe characters first. */
    public void notifyTts(String method, String utteranceId) {
        // For example "utt-1 ok" becomes "utt1ok", and null becomes "".
        String safeId = utteranceId != null ? utteranceId.replaceAll("[^A-Za-z0-9_]", "") : "";
        // WebView calls must run on the UI thread, while engine callbacks arrive on another
        // thread.
        runOnUiThread(new TtsCallbackRunnable(this, method, safeId));
    }

    /** One on-device utterance; queued until the engine is ready. */
    public void speak(String text, String lang, float rate, String utteranceId) {
        // A call that creates the engine here finds it not yet ready, so its request falls through
        // to pendingSpeech.
        if (tts == null) {
            tts = new TextToSpeech(getApplicationContext(), new TtsInitListener(this));
        }
        if (ttsReady && tts != null) {
            // If the language is unsupported, the page gets an error callback and nothing is
            // spoken.
            Locale locale = findLocale(lang);
            if (locale == null) {
                notifyTts("error", utteranceId);
                return;
            }
            try {
                tts.setLanguage(locale);
                // The rate is clamped to 0.5–2.0: 3.0 becomes 2.0, 0.1 becomes 0.5, and 1.2 is
                // unchanged.
                tts.setSpeechRate(Math.max(0.5f, Math.min(2.0f, rate)));
                // QUEUE_ADD plays after any utterance already queued; a result other than SUCCESS
                // is reported as an error.
                if (tts.speak(text, TextToSpeech.QUEUE_ADD, new Bundle(), utteranceId) != TextToSpeech.SUCCESS) {
                    notifyTts("error", utteranceId);
                }
            } catch (RuntimeException e) {
                notifyTts("error", utteranceId);
            }
            return;
        }
        // Only one request is kept: a second call before init replaces the first, which then never
        // gets a callback.
        pendingSpeech = new String[]{text, lang, String.valueOf(rate), utteranceId};
    }

    /** Refreshes the page's account state when the app is reopened via prepg://payment-done. */
    public void handlePaymentIntent(Intent intent, boolean isLaunchIntent) {
        // The launch intent is ignored; only intents delivered later through onNewIntent can
        // trigger the refresh.
        if (intent == null || isLaunchIntent) return;
        Uri data = intent.getData();
        if (data != null && "prepg".equals(data.getScheme())
                && "payment-done".equals(data.getHost()) && webView != null) {
            // Refreshes only if the page's API exists and reports the user as signed in; it
            // re-renders after the refresh resolves and ignores a rejection.
            webView.evaluateJavascript(
                    "(function(){try{if(window.PrepGAPI&&PrepGAPI.isSignedIn())"
                            + "{PrepGAPI.refresh().then(function(){try{EQ.core.render()}"
                            + "catch(e){}},function(){})}}catch(e){}})()", null);
        }
    }

    /** Finds an installed voice matching the language tag, null if absent. */
    public Locale findLocale(String tag) {
        // For "bn" the lookup tries bn, bn-IN, bn-BD, then bn; the first available wins.
        Locale[] tries = new Locale[]{Locale.forLanguageTag(tag),
                new Locale(Locale.forLanguageTag(tag).getLanguage(), "IN"),
                new Locale(Locale.forLanguageTag(tag).getLanguage(), "BD"),
                new Locale(Locale.forLanguageTag(tag).getLanguage())};
        for (Locale loc : tries) {
            // Values at or above LANG_AVAILABLE mean the language is supported (country and
            // variant matches rank higher); negative values mean missing data or no support. tts
            // must be non-null here.
            if (tts.isLanguageAvailable(loc) >= TextToSpeech.LANG_AVAILABLE) return loc;
        }
        return null;
    }

    // The page decides first: window.PrepGBack() handles the back press or lets the app exit.
    @Override
    public void onBackPressed() {
        // On the fallback message screen there is no page to ask, so back closes the app.
        if (webView == null) {
            finish();
            return;
        }
        // The answer arrives later in BackResultCallback; !! forces true or false, so only "true"
        // keeps the app open.
        webView.evaluateJavascript(
                "(function(){try{return !!(window.PrepGBack&&window.PrepGBack())}"
                        + "catch(e){return false}})()",
                new BackResultCallback(this));
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The color resource is resolved again for the new configuration, so the background
        // follows a theme change.
        container.setBackgroundColor(getColor(R.color.prepg_bg));
        if (webView != null) {
            webView.setBackgroundColor(getColor(R.color.prepg_bg));
        }
        applySystemBarsStyle();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The container comes first so the fallback message has somewhere to go.
        container = new FrameLayout(this);
        container.setBackgroundColor(getColor(R.color.prepg_bg));
        setContentView(container);
        applySystemBarsStyle();
        container.setOnApplyWindowInsetsListener(new InsetsListener());
        // Asks for an insets pass now, so InsetsListener runs without waiting for a layout change.
        container.requestApplyInsets();
        try {
            // If construction throws, the catch below shows a message and skips all WebView and
            // TTS setup.
            webView = new WebView(this);
        } catch (RuntimeException e) {
            // No usable WebView on this device: show a message instead of the app.
            TextView message = new TextView(this);
            message.setText(R.string.webview_missing);
            message.setTextSize(18.0f);
            message.setGravity(Gravity.CENTER);
            message.setPadding(48, 48, 48, 48);
            // White text in night mode and black otherwise, against the themed background.
            message.setTextColor((getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                    ? Color.WHITE : Color.BLACK);
            container.addView(message, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Returning here leaves no bridge, TTS engine or back callback set up.
            return;
        }
        webView.setBackgroundColor(getColor(R.color.prepg_bg));
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        container.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URLs are off, so the page reaches bundled files only through the assets
        // host.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // An https page may not load http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setGeolocationEnabled(false);
        // Page audio can start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Page text stays at 100 percent zoom.
        settings.setTextZoom(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The algorithmic darkening setter exists only on API 33+.
            Api33Helper.disableAlgorithmicDarkening(settings);
        }
        WebView.setWebContentsDebuggingEnabled(false);
        // Registered before loadUrl so the first page already sees PrepGAndroid.
        webView.addJavascriptInterface(new NativeBridge(this), "PrepGAndroid");
        if (tts == null) {
            // Starts engine init early so it is usually ready before the first speak request.
            tts = new TextToSpeech(getApplicationContext(), new TtsInitListener(this));
        }
        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new SilentChromeClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ back requests reach BackInvokedBridge; older versions use onBackPressed.
            Api33Helper.registerBackCallback(getOnBackInvokedDispatcher(), new BackInvokedBridge(this));
        }
        // AppWebViewClient answers this host from the APK assets folder.
        webView.loadUrl("https://appassets.androidplatform.net/assets/index.html");
        // isLaunchIntent is true, so this returns without acting.
        handlePaymentIntent(getIntent(), true);
    }

    @Override
    public void onDestroy() {
        if (tts != null) {
            try {
                // Playback stops before the engine is shut down.
                tts.stop();
                tts.shutdown();
            } catch (RuntimeException ignored) { }
            // Clearing both fields means a later speak() builds a new engine and parks its request
            // until that engine is ready.
            tts = null;
            ttsReady = false;
        }
        if (webView != null) {
            // The WebView is detached from the container before it is destroyed.
            container.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent.
        setIntent(intent);
        handlePaymentIntent(intent, false);
    }

    @Override
    public void onPause() {
        if (webView != null) {
            webView.onPause();
            // pauseTimers pauses JavaScript timers for every WebView in the process; onResume
            // restarts them.
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            // Timers resume only after super.onResume, the reverse of the order in onPause.
            webView.resumeTimers();
        }
    }
}
