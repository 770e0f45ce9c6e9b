/*
 * Shared holder between the segment reader and the player controller. Each field is volatile, so a
 * write on one thread is seen by the other without locking, but a change to several fields
 * together is not atomic.
 */
package unnamed;

import java.util.List;

/**
 * The audio streams that the last program map listed and the one that is kept. Written by the
 * data source on a loading thread and read by the controller on the main thread.
 */
public final class AudioTrackState {
    /** MPEG-2 CRC-32 (polynomial 0x04C11DB7, most significant bit first), one entry per byte. */
    public static final int[] CRC_TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            // The byte goes into the top eight bits, so the loop shifts it out most significant
            // bit first; for example, i = 1 starts as 0x01000000.
            int crc = i << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
            CRC_TABLE[i] = crc;
        }
    }

    public volatile List tracks;
    public volatile int selectedPid;
    public volatile String preferredLanguage;
    public volatile CallbackRef callback;
}
