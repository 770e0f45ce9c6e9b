/*
 * Immutable Metadata.Entry pairing an integer control code with a URL; toString prints both
 * fields.
 */
package unnamed;

import androidx.media3.common.Metadata;

public final class AitInfo implements Metadata.Entry {
    public final String url;
    public final int controlCode;

    public AitInfo(int controlCode, String url) {
        this.controlCode = controlCode;
        this.url = url;
    }

    @Override
    public final String toString() {
        return "Ait(controlCode=" + controlCode + ",url=" + url + ")";
    }
}
