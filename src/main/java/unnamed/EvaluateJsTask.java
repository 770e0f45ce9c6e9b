/*
 * Runs one script in the activity's WebView, and skips it once the activity is destroyed, so a
 * late post never reaches a torn-down WebView.
 */
package unnamed;

import com.alletec.player.MainActivity;

/**
 * Kind 0: evaluates the script in the activity's WebView unless the activity is destroyed.
 */
public final class EvaluateJsTask implements Runnable {
    public final MainActivity activity;
    public final String script;
    public final byte kind;

    public EvaluateJsTask(MainActivity activity, String script, byte kind) {
        this.activity = activity;
        this.script = script;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (!activity.isDestroyed()) {
            activity.webView.evaluateJavascript(script, null);
        }
    }
}
