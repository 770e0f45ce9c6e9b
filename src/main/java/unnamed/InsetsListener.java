/*
 * Watches inset changes on a view and asks the activity to hide the system bars whenever they
 * become visible.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

import com.alletec.player.MainActivity;

/**
 * API 30+: hides the system bars again whenever they are shown.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public InsetsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        if (insets.isVisible(WindowInsets.Type.systemBars())) {
            activity.hideSystemUi();
        }
        // Handing the insets to the view's default handling keeps its usual inset behaviour.
        return view.onApplyWindowInsets(insets);
    }
}
