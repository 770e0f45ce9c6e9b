/*
 * An OrientationEventListener bound to the activity's context. Its callback ignores every angle,
 * including ORIENTATION_UNKNOWN (-1), which is reported when the device lies flat, so enabling it
 * changes nothing on screen.
 */
package unnamed;

import android.view.OrientationEventListener;

import com.alletec.player.MainActivity;

/**
 * The activity's orientation listener. The requested orientation already follows the sensor, so
 * a reported angle needs no action.
 */
public final class OrientationListener extends OrientationEventListener {
    public final MainActivity activity;

    public OrientationListener(MainActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public final void onOrientationChanged(int orientation) {
    }
}
