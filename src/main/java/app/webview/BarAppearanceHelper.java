/*
 * Sets or clears both light-bar appearance flags in one call.
 */
package app.webview;

import android.view.WindowInsetsController;

/** Sets light/dark status- and navigation-bar icons (API 30+). */
public abstract class BarAppearanceHelper {
    public static void setLightSystemBars(WindowInsetsController controller, int icons) {
        // The mask covers both flags, so icons of 0 clears both and icons equal to both flags sets
        // both.
        controller.setSystemBarsAppearance(icons,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
