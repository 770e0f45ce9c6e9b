/*
 * Immutable value holder: the constructor stores one stream entry's byte bounds, its pid and an
 * optional audio description, and nothing is checked or derived.
 */
package unnamed;

/**
 * The byte range of one stream entry in a program map section; audioTrack is null for streams
 * that are not audio.
 */
public final class StreamEntry {
    public final int start;
    public final int end;
    public final int pid;
    public final AudioTrackInfo audioTrack;

    public StreamEntry(int start, int end, int pid, AudioTrackInfo audioTrack) {
        this.start = start;
        this.end = end;
        this.pid = pid;
        this.audioTrack = audioTrack;
    }
}
