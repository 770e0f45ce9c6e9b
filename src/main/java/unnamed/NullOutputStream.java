/*
 * OutputStream that discards every byte. The array forms still reject a null array, and the ranged
 * form rejects, for example, offset 8 with length 4 on a 10-byte array.
 */
package unnamed;

import com.google.common.base.Preconditions;

import java.io.OutputStream;

public final class NullOutputStream extends OutputStream {
    @Override
    public final void write(int i) {
    }

    @Override
    public final String toString() {
        return "ByteStreams.nullOutputStream()";
    }

    @Override
    public final void write(byte[] bArr) {
        bArr.getClass();
    }

    @Override
    public final void write(byte[] bArr, int offset, int length) {
        bArr.getClass();
        Preconditions.checkPositionIndexes(offset, length + offset, bArr.length);
    }
}
