/*
 * One BroadcastReceiver class serves two owners, told apart by kind. Kind 1 casts owner to
 * MainActivity and every other kind casts it to StoreManager, so the owner passed in must match
 * the kind or onReceive throws ClassCastException.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.alletec.player.MainActivity;

/**
 * The app's receiver. Kind 1: a picture-in-picture button (PIP_BUTTON) becomes a keydown and keyup
 * of its key for the page. Kind 2: the status of a StoreManager install session.
 */
public final class PipReceiver extends BroadcastReceiver {
    public final Object owner;
    public final byte kind;

    public PipReceiver(Object owner, byte kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (kind == 1) {
            MainActivity activity = (MainActivity) owner;
            // A missing key extra gives 0, and key 0 is still sent to the page as a keydown and a
            // keyup.
            int key = intent.getIntExtra("key", 0);
            activity.sendKeyEvent(key, "keydown", false);
            activity.sendKeyEvent(key, "keyup", false);
            return;
        }
        StoreManager store = (StoreManager) owner;
        // A broadcast without a status defaults to STATUS_FAILURE, so it is reported as failed.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system asks the user to confirm; its result comes back as another status.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // Without a confirmation intent the broadcast is dropped, and the page hears no status
            // for it.
            if (confirm != null) {
                store.context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return;
        }
        // Every status other than success reaches the page as failed, including
        // STATUS_FAILURE_ABORTED when the user declines.
        store.callback.evaluate(status == PackageInstaller.STATUS_SUCCESS ? "installed" : "failed");
    }
}
