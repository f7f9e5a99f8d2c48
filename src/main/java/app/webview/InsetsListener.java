/*
 * Turns window insets into padding on the view this listener is set on. It picks the API 30
 * typed-inset query or the older system-window getters by runtime SDK level, and passes the insets
 * on unchanged.
 */
package app.webview;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Pads the view it is set on by the system bars (and the keyboard, when shown), so the page is
 * not drawn under them.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    @SuppressWarnings("deprecation") // the pre-30 getters are the intended legacy API
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Combining systemBars with ime takes the larger value per side, so when the keyboard
            // is open the bottom padding grows to its height and the page shrinks above it.
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        } else {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
        // The insets are returned unconsumed, so the view's children are still dispatched the same
        // values.
        return insets;
    }
}
