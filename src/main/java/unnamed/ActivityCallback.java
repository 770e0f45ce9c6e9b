/*
 * Adapts one activity to three callback shapes, with the kind byte choosing the behaviour. As a
 * WebBridge it turns a string into script for the page. As a Runnable it refreshes
 * picture-in-picture parameters. As a Supplier it builds preferences or an orientation listener.
 * Each instance holds only activity and kind, so every branch reaches back into the same activity.
 */
package unnamed;

import android.content.Context;
import android.util.Rational;

import com.alletec.player.MainActivity;

import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * The activity's callbacks, one kind each: 3 evaluates a script in the page; 4 refreshes the
 * picture-in-picture actions while in picture-in-picture; 5 hands an HTTP result (a JSON object)
 * to the page; 6 hands a store status to the page; 7 gives the activity's preferences; 8 creates
 * its orientation listener.
 */
public final class ActivityCallback implements WebBridge, Runnable, Supplier {
    public final MainActivity activity;
    public final byte kind;

    public ActivityCallback(MainActivity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void evaluate(String script) {
        switch (kind) {
            case 5:
                // The HTTP result is already JSON object text, so it is spliced in unquoted. The
                // window.XLAndroid&& guard turns the call into a no-op while the page has not
                // defined XLAndroid.
                activity.evaluateJs("window.XLAndroid&&XLAndroid.httpResult(" + script + ")");
                break;
            case 6:
                // A store status is a bare word such as installed or failed. JSONObject.quote
                // turns it into a JavaScript string literal and escapes any quotes or backslashes.
                activity.evaluateJs("window.XLAndroid&&XLAndroid.storeStatus(" + JSONObject.quote(script) + ")");
                break;
            default:
                // Kind 3 and every other kind pass the script through unchanged.
                activity.evaluateJs(script);
                break;
        }
    }

    @Override
    public final void run() {
        if (activity.inPipMode) {
            Rational ratio = activity.player.getAspectRatio();
            // A null ratio leaves the current picture-in-picture parameters as they are.
            if (ratio != null) {
                activity.setPictureInPictureParams(activity.buildPipParams(ratio));
            }
        }
    }

    @Override
    public final Object get() {
        // Every kind other than 7 builds a new OrientationListener on each call.
        return kind == 7 ? activity.getPreferences(Context.MODE_PRIVATE) : new OrientationListener(activity);
    }
}
