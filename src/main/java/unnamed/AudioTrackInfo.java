/*
 * Immutable value describing one audio stream found in a program map.
 */
package unnamed;

/**
 * One audio stream of a program map: its pid, mime type and language ("" when none).
 */
public final class AudioTrackInfo {
    public final int pid;
    public final String mimeType;
    public final String language;

    public AudioTrackInfo(int pid, String mimeType, String language) {
        this.pid = pid;
        this.mimeType = mimeType;
        this.language = language;
    }
}
