package app.webview;

import android.webkit.WebSettings;
import android.window.OnBackInvokedDispatcher;

/** Calls that exist only on API 33+, kept out of the activity itself. */
public abstract class Api33Helper {
    /**
     * Turns off algorithmic darkening so the page keeps its own colors in dark mode.
     */
    public static void disableAlgorithmicDarkening(WebSettings settings) {
        settings.setAlgorithmicDarkeningAllowed(false);
    }

    /**
     * PRIORITY_DEFAULT lets this callback receive system back events.
     */
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackInvokedBridge callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
