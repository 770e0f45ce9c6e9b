/*
 * Returning false marks every hover event as unhandled, so the view's own hover handling still
 * runs.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

/**
 * Leaves hover events to the WebView.
 */
public final class HoverListener implements View.OnHoverListener {
    @Override
    public final boolean onHover(View view, MotionEvent event) {
        return false;
    }
}
