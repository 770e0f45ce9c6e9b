/*
 * Assembles an MPEG transport stream in memory for tests. The static helpers build PAT and PMT
 * sections that end in a CRC-32. psi wraps one section in a single packet, and audio splits a PES
 * across packets. Every packet is made by header, which keeps a continuity counter per PID, and is
 * appended to out. bytes therefore returns the packets in call order, and two fresh builders given
 * the same calls produce identical streams.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Builds MPEG transport stream packets for the tests. */
final class Ts {
    static final int PMT_PID = 0x100;
    /**
     * Next continuity counter for each PID, shared by psi and audio on this instance; a new Ts
     * starts every PID at 0.
     */
    private final Map<Integer, Integer> counters = new HashMap<>();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** MPEG-2 CRC-32, bit by bit. */
    static int crc(byte[] data, int offset, int length) {
        // Starts at all ones, shifts most significant bit first with the non-reflected polynomial,
        // and applies no final XOR.
        int crc = -1;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 255) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }

    /** A section from its table id, the bytes after the length field, and a CRC. */
    static byte[] section(int tableId, byte[] body) {
        byte[] s = new byte[3 + body.length + 4];
        // The length field counts everything after itself, CRC included, so a 9-byte body gives
        // 13; it has only 12 bits, which keeps bodies below 4092 bytes.
        int length = body.length + 4;
        s[0] = (byte) tableId;
        s[1] = (byte) (0xB0 | (length >> 8));
        s[2] = (byte) length;
        System.arraycopy(body, 0, s, 3, body.length);
        int crc = crc(s, 0, s.length - 4);
        for (int i = 0; i < 4; i++) {
            s[s.length - 4 + i] = (byte) (crc >>> (24 - 8 * i));
        }
        return s;
    }

    static byte[] pat() {
        return section(0, new byte[] {0, 1, (byte) 0xC1, 0, 0, 0, 1, (byte) (0xE0 | (PMT_PID >> 8)), (byte) PMT_PID});
    }

    /** A program map; each stream is {stream type, pid, language or null}. */
    static byte[] pmt(Object[]... streams) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(new byte[] {0, 1, (byte) 0xC1, 0, 0, (byte) 0xE1, 0, (byte) 0xF0, 0});
        for (Object[] stream : streams) {
            int pid = (Integer) stream[1];
            String language = (String) stream[2];
            // A language adds a descriptor of tag and length bytes plus four payload bytes, hence
            // 6.
            int infoLength = language == null ? 0 : 6;
            body.writeBytes(new byte[] {(byte) (int) (Integer) stream[0], (byte) (0xE0 | (pid >> 8)), (byte) pid,
                    (byte) 0xF0, (byte) infoLength});
            if (language != null) {
                body.writeBytes(new byte[] {10, 4, (byte) language.charAt(0), (byte) language.charAt(1),
                        (byte) language.charAt(2), 0});
            }
        }
        return section(2, body.toByteArray());
    }

    /** One packet carrying a whole section behind a zero pointer field, stuffed with 0xFF. */
    Ts psi(int pid, byte[] section) {
        byte[] p = header(pid, true, 0x10);
        // Pointer field 0 puts the section right after it at byte 5; a section longer than 183
        // bytes makes the copy throw.
        p[4] = 0;
        System.arraycopy(section, 0, p, 5, section.length);
        Arrays.fill(p, 5 + section.length, 188, (byte) -1);
        out.writeBytes(p);
        return this;
    }

    /** An audio PES (PTS 1 s) of three MPEG-1 Layer III frames at 128 kbit/s, 44.1 or 48 kHz. */
    Ts audio(int pid, boolean khz48) {
        // Frame size is 144 × bitrate / sample rate without padding: 144 × 128000 / 48000 = 384,
        // and 144 × 128000 / 44100 = 417.96, cut to 417.
        int frameSize = khz48 ? 384 : 417;
        ByteArrayOutputStream pes = new ByteArrayOutputStream();
        pes.writeBytes(new byte[] {0, 0, 1, (byte) 0xC0, 0, 0, (byte) 0x80, (byte) 0x80, 5,
                0x21, 0x00, 0x05, (byte) 0xBF, 0x21});
        for (int f = 0; f < 3; f++) {
            byte[] frame = new byte[frameSize];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) (khz48 ? 0x94 : 0x90);
            frame[3] = (byte) 0xC4;
            pes.writeBytes(frame);
        }
        byte[] data = pes.toByteArray();
        // At 48 kHz the data is 14 + 3 × 384 = 1166 bytes: six full packets carry 1104, and the
        // last 62 bytes sit behind a 121-byte adaptation field.
        for (int at = 0; at < data.length; ) {
            int left = data.length - at;
            if (left >= 184) {
                byte[] p = header(pid, at == 0, 0x10);
                System.arraycopy(data, at, p, 4, 184);
                out.writeBytes(p);
                at += 184;
            } else {
                // The last packet is filled up by an adaptation field of stuffing.
                byte[] p = header(pid, at == 0, 0x30);
                // Length byte, field and payload fill 184 bytes; when left is 183 the field is
                // only its length byte of 0, with no flags byte.
                int fieldLength = 183 - left;
                p[4] = (byte) fieldLength;
                if (fieldLength > 0) {
                    p[5] = 0;
                    Arrays.fill(p, 6, 5 + fieldLength, (byte) -1);
                }
                System.arraycopy(data, at, p, 5 + fieldLength, left);
                out.writeBytes(p);
                at += left;
            }
        }
        return this;
    }

    private byte[] header(int pid, boolean unitStart, int control) {
        // merge returns the count including this packet, so the first packet on a PID gets 0; only
        // the low four bits are kept, wrapping after 15.
        int counter = counters.merge(pid, 1, Integer::sum) - 1;
        byte[] p = new byte[188];
        p[0] = 0x47;
        p[1] = (byte) ((unitStart ? 0x40 : 0) | (pid >> 8));
        p[2] = (byte) pid;
        p[3] = (byte) (control | (counter & 15));
        return p;
    }

    byte[] bytes() {
        return out.toByteArray();
    }
}
