/*
 * Runnable with two modes chosen by type. Mode 0 releases the PowerManager.WakeLock held in a
 * ContextHolder; any other mode starts a new thread that runs mode 0 on a WakeLockManager's
 * holder, so the release happens off the calling thread. Both modes act only while the shared
 * AtomicBoolean is true.
 */
package unnamed;

import android.os.PowerManager;

import java.util.concurrent.atomic.AtomicBoolean;

public final class WakeLockReleaser implements Runnable {
    public final AtomicBoolean acquired;
    public final byte type;
    public final Object target;

    public WakeLockReleaser(Object target, AtomicBoolean acquired, byte type) {
        this.type = type;
        this.target = target;
        this.acquired = acquired;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                ContextHolder holder = (ContextHolder) this.target;
                AtomicBoolean released = this.acquired;
                // The release happens under the holder's monitor, and a null value is skipped.
                synchronized (holder) {
                    if (released.get()) {
                        PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) holder.value;
                        if (wakeLock != null) {
                            wakeLock.release();
                        }
                    }
                }
                break;
            }
            default: {
                WakeLockManager manager = (WakeLockManager) this.target;
                AtomicBoolean released = this.acquired;
                ContextHolder holder = manager.wakeLockHolder;
                if (released.get()) {
                    Thread thread = new Thread(new WakeLockReleaser(holder, released, (byte) 0), "ExoPlayer:WakeLockManager");
                    thread.start();
                    break;
                }
            }
        }
    }
}
