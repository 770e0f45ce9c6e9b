/*
 * Wraps an upstream DataSource and, for MPEG transport streams, rewrites program map tables so
 * that only one audio elementary stream stays listed. read pulls upstream data in whole 188-byte
 * packets and carries any partial packet over in packetBuffer. PAT packets on PID 0 fill knownPids
 * with program map PIDs, and a PMT section listing two or more recognised audio tracks is rebuilt
 * to keep its non-audio entries plus the entry on the shared AudioTrackState's selectedPid.
 * Detected track lists are stored in that state, and a change posts a PlayerTask to the callback's
 * player controller. open must precede read, because it resets the parser state.
 */
package unnamed;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class TsPidFilterDataSource implements DataSource {
    /**
     * Processed bytes not yet handed to the caller; read drains this buffer from readOffset before
     * refilling it.
     */
    public byte[] outputBuffer = new byte[0];
    public int readOffset;
    /**
     * Passed in by the creator: this class reads selectedPid, preferredLanguage and tracks, and
     * writes tracks and selectedPid.
     */
    public final AudioTrackState streamState;
    public final DataSource upstream;

    public TsPidFilterDataSource(DataSource upstream, AudioTrackState streamState) {
        this.upstream = upstream;
        this.streamState = streamState;
    }

    /**
     * Number of leading bytes of packetBuffer that hold a partial packet left from the last fill;
     * always below 188.
     */
    public int bufferedBytes;
    public final byte[] packetBuffer = new byte[188];
    /**
     * PIDs that the PAT named as program map PIDs; packets on them are parsed as PMTs. Cleared on
     * open and never shrunk otherwise.
     */
    public final HashSet knownPids = new HashSet();

    /**
     * Set once the first byte after open has been checked for the sync byte.
     */
    public boolean formatChecked;
    /**
     * Once set, the stream is treated as not a transport stream, and reads bypass filtering after
     * the buffered bytes are drained.
     */
    public boolean passthrough;

    /**
     * Resets all parsing and buffering state before opening upstream, so a reopened source
     * re-detects the format and relearns PIDs from the next PAT.
     */
    @Override
    public final long open(DataSpec dataSpec) throws IOException {
        dataSpec.getClass();
        this.bufferedBytes = 0;
        this.outputBuffer = new byte[0];
        this.readOffset = 0;
        this.passthrough = false;
        this.formatChecked = false;
        this.knownPids.clear();
        return this.upstream.open(dataSpec);
    }

    @Override
    public final void addTransferListener(TransferListener transferListener) {
        transferListener.getClass();
        this.upstream.addTransferListener(transferListener);
    }

    @Override
    public final Uri getUri() {
        return this.upstream.getUri();
    }

    @Override
    public final Map getResponseHeaders() {
        Map map = this.upstream.getResponseHeaders();
        // getClass makes a null header map throw instead of being returned.
        map.getClass();
        return map;
    }

    /**
     * Only closes upstream; the buffered state is left for the next open to reset.
     */
    @Override
    public final void close() throws IOException {
        this.upstream.close();
    }

    /**
     * Serves buffered output first, then refills it by reading at least 64 packets' worth (12032
     * bytes) from upstream and filtering every complete packet. A fill with fewer than 188 bytes
     * in total yields no output, so the loop reads again.
     */
    @Override
    public final int read(byte[] buffer, int offset, int length)
            throws IOException {
        buffer.getClass();
        // A zero-length request returns 0 without touching upstream or the buffers.
        if (length == 0) {
            return 0;
        }
        // In passthrough mode, the bytes copied during detection are served first; after that,
        // upstream is read directly.
        if (this.passthrough && this.readOffset >= this.outputBuffer.length) {
            return this.upstream.read(buffer, offset, length);
        }
        while (this.readOffset >= this.outputBuffer.length) {
            // For example, with length 4096 and 100 carried bytes, readLength is 12032. If
            // upstream returns 12000, totalBytes is 12100, 64 packets (12032 bytes) are filtered
            // and 68 bytes are carried over.
            int readLength = Math.max(length, 12032);
            byte[] rawBuffer = new byte[readLength];
            // The carried partial packet goes first, so the next upstream bytes complete it.
            System.arraycopy(this.packetBuffer, 0, rawBuffer, 0, this.bufferedBytes);
            int upstreamBytes = this.upstream.read(rawBuffer, this.bufferedBytes, readLength - this.bufferedBytes);
            int carriedBytes = this.bufferedBytes;
            // At the end of upstream, a leftover partial packet is emitted unfiltered; with none
            // left, end of input (-1) is reported.
            if (upstreamBytes == -1) {
                if (carriedBytes == 0) {
                    return -1;
                }
                this.outputBuffer = Arrays.copyOf(this.packetBuffer, carriedBytes);
                this.readOffset = 0;
                this.bufferedBytes = 0;
                break;
            }
            int totalBytes = carriedBytes + upstreamBytes;
            // Only the first fill after open decides the mode, and rawBuffer[0] is then the
            // stream's first byte because nothing has been carried yet.
            if (!this.formatChecked && totalBytes >= 1) {
                this.formatChecked = true;
                // No TS sync byte (0x47) at the start: pass the stream through unchanged
                if ((rawBuffer[0] & 255) != 71) {
                    // The whole first fill, including any trailing partial packet, is served
                    // unchanged.
                    this.passthrough = true;
                    this.outputBuffer = Arrays.copyOf(rawBuffer, totalBytes);
                    this.readOffset = 0;
                    this.bufferedBytes = 0;
                    break;
                }
            }
            // Only whole packets are filtered; the remainder is carried over at the end of the
            // loop.
            int usable = (totalBytes / 188) * 188;
            for (int packetStart = 0; packetStart < usable; packetStart += 188) {
                // Only packets that start with the sync byte and whose payload starts a new
                // section (bit 0x40 of byte 1) are examined; all others pass unchanged.
                if ((rawBuffer[packetStart] & 255) == 71 && (rawBuffer[packetStart + 1] & 64) != 0) {
                    // The PID is the low 5 bits of byte 1 followed by all of byte 2; for example,
                    // bytes 0x41 0x00 give PID 256.
                    int packetPid = (rawBuffer[packetStart + 2] & 255) | ((rawBuffer[packetStart + 1] & 31) << 8);
                    if (packetPid == 0 || this.knownPids.contains(packetPid)) {
                        // The top nibble of byte 3 holds the adaptation field control in its low
                        // two bits. Bit 1 means a payload follows, and bit 2 means an adaptation
                        // field comes first, whose length byte (byte 4) plus 5 locates the
                        // payload.
                        int adaptationControl = (rawBuffer[packetStart + 3] & 255) >> 4;
                        if ((adaptationControl & 1) != 0) {
                            int payloadStart = (adaptationControl & 2) != 0 ? (rawBuffer[packetStart + 4] & 255) + 5 : 4;
                            if (payloadStart < 188) {
                                // The payload begins with a pointer field giving the gap to the
                                // section. For example, no adaptation field and a pointer of 0
                                // give payloadStart 4 and payloadOffset 5.
                                int payloadOffset = payloadStart + 1 + (rawBuffer[packetStart + payloadStart] & 255);
                                if (payloadOffset < 188) {
                                    if (packetPid == 0) {
                                        // Program association table: remember the program map pids
                                        int absoluteStart = packetStart + payloadOffset;
                                        int packetEnd = packetStart + 188;
                                        // The PAT must have table id 0 and room for its 8-byte
                                        // header inside the packet.
                                        if (absoluteStart + 8 <= packetEnd && (rawBuffer[absoluteStart] & 255) == 0) {
                                            // patEnd adds the 12-bit section length to the 3 bytes
                                            // before it, so it marks the end of the section
                                            // including its CRC.
                                            int patEnd = ((rawBuffer[absoluteStart + 2] & 255) | ((rawBuffer[absoluteStart + 1] & 15) << 8)) + 3 + absoluteStart;
                                            if (patEnd <= packetEnd) {
                                                // Entries are 4 bytes each, running from the end of
                                                // the 8-byte header up to the 4-byte CRC. For
                                                // example, a section length of 13 gives one entry at
                                                // offsets 8 to 11 and the CRC at 12 to 15.
                                                for (int programStart = absoluteStart + 8; programStart + 4 <= patEnd - 4; programStart += 4) {
                                                    int programNumber = (rawBuffer[programStart + 1] & 255) | ((rawBuffer[programStart] & 255) << 8);
                                                    int programPid = ((rawBuffer[programStart + 3] & 255) | ((rawBuffer[programStart + 2] & 31) << 8));
                                                    // Program number 0 is skipped; every other listed
                                                    // PID joins knownPids.
                                                    if (programNumber != 0) {
                                                        this.knownPids.add(programPid);
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // Program map table: keep only the selected audio stream
                                        int packetEnd = packetStart + 188;
                                        if (packetEnd > readLength) {
                                            throw new IndexOutOfBoundsException("toIndex (" + packetEnd + ") is greater than size (" + readLength + ").");
                                        }
                                        // Edits go to a copy that is written back over the packet
                                        // afterwards, so an untouched copy leaves the packet as it
                                        // was.
                                        byte[] packetCopy = Arrays.copyOfRange(rawBuffer, packetStart, packetEnd);
                                        AudioTrackState streamState = this.streamState;
                                        // A PMT section has table id 2. sectionLength covers the
                                        // whole section, including the 3 header bytes and the CRC,
                                        // and must fit in this packet and hold at least the
                                        // 12-byte header plus the CRC.
                                        if (payloadOffset + 3 <= 188 && (packetCopy[payloadOffset] & 255) == 2) {
                                            int sectionLength = ((packetCopy[payloadOffset + 2] & 255) | ((packetCopy[payloadOffset + 1] & 15) << 8)) + 3;
                                            if (payloadOffset + sectionLength <= 188 && sectionLength >= 16) {
                                                // Elementary stream entries start after the 12-byte
                                                // header and the program info length taken from
                                                // bytes 10 and 11; sectionEnd stops before the CRC.
                                                int esInfoStart = payloadOffset + 12 + (((packetCopy[payloadOffset + 11] & 255) | ((packetCopy[payloadOffset + 10] & 15) << 8)));
                                                int sectionEnd = payloadOffset + sectionLength - 4;
                                                if (esInfoStart <= sectionEnd) {
                                                    rewriteSection:
                                                    {
                                                        ArrayList allTracks = new ArrayList();
                                                        int entryStart = esInfoStart;
                                                        // Each entry has a 5-byte header (stream type,
                                                        // 13-bit PID, 12-bit info length) followed by its
                                                        // descriptors; an entry that overruns the section
                                                        // abandons the rewrite.
                                                        while (entryStart + 5 <= sectionEnd) {
                                                            int streamType = packetCopy[entryStart] & 255;
                                                            int elementaryPid = ((packetCopy[entryStart + 2] & 255) | ((packetCopy[entryStart + 1] & 31) << 8));
                                                            int esInfoLen = ((packetCopy[entryStart + 4] & 255) | ((packetCopy[entryStart + 3] & 15) << 8));
                                                            int esEnd = entryStart + 5 + esInfoLen;
                                                            if (esEnd > sectionEnd) {
                                                                // Malformed entry: leave the packet unchanged
                                                                break rewriteSection;
                                                            }
                                                            String mimeType;
                                                            // Stream types map straight to audio MIME types. Any
                                                            // other type, including 6, gets an empty MIME type
                                                            // unless a descriptor below supplies one.
                                                            switch (streamType) {
                                                                case 3:
                                                                case 4:
                                                                    mimeType = "audio/mpeg-L2";
                                                                    break;
                                                                case 15:
                                                                case 17:
                                                                    mimeType = "audio/mp4a-latm";
                                                                    break;
                                                                case 129:
                                                                    mimeType = "audio/ac3";
                                                                    break;
                                                                case 135:
                                                                    mimeType = "audio/eac3";
                                                                    break;
                                                                default:
                                                                    mimeType = "";
                                                                    break;
                                                            }
                                                            int descriptorStart = entryStart + 5;
                                                            String languageCode = "";
                                                            // Walks the entry's descriptors as tag, length and
                                                            // body, stopping at the first one that would overrun
                                                            // the entry.
                                                            while (true) {
                                                                if (descriptorStart + 2 <= esEnd) {
                                                                    int descTag = packetCopy[descriptorStart] & 255;
                                                                    int descLen = packetCopy[descriptorStart + 1] & 255;
                                                                    if (descriptorStart + 2 + descLen <= esEnd) {
                                                                        switch (descTag) {
                                                                            // Tag 10 with at least 3 body bytes gives a language
                                                                            // code: its first 3 bytes, trimmed and lowercased,
                                                                            // so "ENG" becomes "eng".
                                                                            case 10:
                                                                                if (descLen >= 3) {
                                                                                    String langStr = new String(packetCopy, descriptorStart + 2, 3, Charsets.UTF_8);
                                                                                    languageCode = StringsKt.trim(langStr).toString();
                                                                                    languageCode = languageCode.toLowerCase(Locale.ROOT);
                                                                                    break;
                                                                                }
                                                                                break;
                                                                            // Tags 106, 122 and 123 retype only entries of
                                                                            // stream type 6, as AC-3, E-AC-3 and DTS
                                                                            // respectively.
                                                                            case 106:
                                                                                if (streamType == 6) {
                                                                                    mimeType = "audio/ac3";
                                                                                    break;
                                                                                }
                                                                                break;
                                                                            case 122:
                                                                                if (streamType == 6) {
                                                                                    mimeType = "audio/eac3";
                                                                                    break;
                                                                                }
                                                                                break;
                                                                            case 123:
                                                                                if (streamType == 6) {
                                                                                    mimeType = "audio/vnd.dts";
                                                                                    break;
                                                                                }
                                                                                break;
                                                                        }
                                                                        descriptorStart += 2 + descLen;
                                                                    } else {
                                                                        break;
                                                                    }
                                                                } else {
                                                                    break;
                                                                }
                                                            }
                                                            AudioTrackInfo audioTrack = null;
                                                            // Entries with an empty MIME type are kept as
                                                            // non-audio entries with a null track.
                                                            if (mimeType.length() != 0) {
                                                                // Only lowercase ASCII letters count as a language code
                                                                for (int charIndex = 0; charIndex < languageCode.length(); charIndex++) {
                                                                    char langChar = languageCode.charAt(charIndex);
                                                                    // '{' follows 'z', so any character outside a to z,
                                                                    // such as the digit in "en1", clears the code.
                                                                    if ('a' > langChar || langChar >= '{') {
                                                                        languageCode = "";
                                                                        break;
                                                                    }
                                                                }
                                                                audioTrack = new AudioTrackInfo(elementaryPid, mimeType, languageCode);
                                                            }
                                                            // Every entry, audio or not, records its byte range
                                                            // so that the rewrite can copy it whole.
                                                            allTracks.add(new StreamEntry(entryStart, esEnd, elementaryPid, audioTrack));
                                                            entryStart = esEnd;
                                                        }
                                                        ArrayList audioTracks = new ArrayList();
                                                        Iterator entryIter = allTracks.iterator();
                                                        while (entryIter.hasNext()) {
                                                            Object next = entryIter.next();
                                                            AudioTrackInfo entryTrack = ((StreamEntry) next).audioTrack;
                                                            if (entryTrack != null) {
                                                                audioTracks.add(entryTrack);
                                                            }
                                                        }
                                                        // With fewer than two audio tracks there is nothing
                                                        // to choose between, so the packet stays unchanged.
                                                        if (audioTracks.size() < 2) {
                                                            break rewriteSection;
                                                        }
                                                        ArrayList newPids = new ArrayList(CollectionsKt.collectionSizeOrDefault(audioTracks, 10));
                                                        for (Object track : audioTracks) {
                                                            newPids.add(Integer.valueOf(((AudioTrackInfo) track).pid));
                                                        }
                                                        Iterable knownTracks = streamState.tracks;
                                                        ArrayList knownTrackPids = new ArrayList(CollectionsKt.collectionSizeOrDefault(knownTracks, 10));
                                                        for (AudioTrackInfo track : (Iterable<AudioTrackInfo>) knownTracks) {
                                                            knownTrackPids.add(Integer.valueOf(track.pid));
                                                        }
                                                        boolean unchanged = false;
                                                        // The list counts as unchanged only when the PIDs
                                                        // and the languages both match the stored tracks in
                                                        // the same order; MIME types are not compared.
                                                        if (newPids.equals(knownTrackPids)) {
                                                            ArrayList newLanguages = new ArrayList(CollectionsKt.collectionSizeOrDefault(audioTracks, 10));
                                                            for (Object track : audioTracks) {
                                                                newLanguages.add(((AudioTrackInfo) track).language);
                                                            }
                                                            ArrayList knownLanguages = new ArrayList(CollectionsKt.collectionSizeOrDefault(knownTracks, 10));
                                                            for (AudioTrackInfo track : (Iterable<AudioTrackInfo>) knownTracks) {
                                                                knownLanguages.add(track.language);
                                                            }
                                                            unchanged = newLanguages.equals(knownLanguages);
                                                        }
                                                        // The selection is revisited only when the list has
                                                        // changed, and a selectedPid that is still listed is
                                                        // kept.
                                                        if (!unchanged) {
                                                            boolean selectionPresent = false;
                                                            Iterator selectionIter = audioTracks.iterator();
                                                            while (selectionIter.hasNext()) {
                                                                if (((AudioTrackInfo) selectionIter.next()).pid == streamState.selectedPid) {
                                                                    selectionPresent = true;
                                                                    break;
                                                                }
                                                            }
                                                            if (!selectionPresent) {
                                                                // Prefer the track in the preferred language, else the first one
                                                                String preferredLanguage = streamState.preferredLanguage;
                                                                AudioTrackInfo chosenTrack = null;
                                                                Iterator candidateIter = audioTracks.iterator();
                                                                while (candidateIter.hasNext()) {
                                                                    AudioTrackInfo candidate = (AudioTrackInfo) candidateIter.next();
                                                                    // An empty preferred language never matches, so the
                                                                    // first track is chosen.
                                                                    if (preferredLanguage.length() > 0 && candidate.language.equals(preferredLanguage)) {
                                                                        chosenTrack = candidate;
                                                                        break;
                                                                    }
                                                                }
                                                                if (chosenTrack == null) {
                                                                    chosenTrack = (AudioTrackInfo) audioTracks.get(0);
                                                                }
                                                                streamState.selectedPid = chosenTrack.pid;
                                                            }
                                                            // The new list is stored first; the player
                                                            // controller's main handler then receives a
                                                            // PlayerTask, but only when a callback is
                                                            // registered.
                                                            streamState.tracks = audioTracks;
                                                            CallbackRef callback = streamState.callback;
                                                            if (callback != null) {
                                                                PlayerController playerController = (PlayerController) callback.target;
                                                                playerController.mainHandler.post(new PlayerTask(playerController, (byte) 2));
                                                            }
                                                        }
                                                        // On the unchanged path, this is the selection kept
                                                        // from an earlier section.
                                                        int selectedPid = streamState.selectedPid;
                                                        // The rebuilt section can only shrink, so
                                                        // sectionLength bytes always suffice.
                                                        byte[] rebuilt = new byte[sectionLength];
                                                        int rebuiltOffset = esInfoStart - payloadOffset;
                                                        // Copies the table header and program info
                                                        // unchanged, then every non-audio entry and the
                                                        // audio entry on selectedPid, in their original
                                                        // order.
                                                        System.arraycopy(packetCopy, payloadOffset, rebuilt, 0, rebuiltOffset);
                                                        Iterable<StreamEntry> iterable = allTracks;
                                                        for (StreamEntry entry : iterable) {
                                                            if (entry.audioTrack == null || entry.pid == selectedPid) {
                                                                System.arraycopy(packetCopy, entry.start, rebuilt, rebuiltOffset, entry.end - entry.start);
                                                                rebuiltOffset += entry.end - entry.start;
                                                            }
                                                        }
                                                        int sectionTotal = rebuiltOffset + 4;
                                                        // The new section length counts the bytes after the
                                                        // length field, including the CRC: rebuiltOffset + 4
                                                        // - 3. For example, 12 header bytes, a 5-byte video
                                                        // entry and one 11-byte audio entry give
                                                        // rebuiltOffset 28 and a length of 29. The top four
                                                        // bits of byte 1 are kept.
                                                        rebuilt[1] = (byte) (rebuilt[1] & 240 | (((rebuiltOffset + 1) >> 8) & 15));
                                                        rebuilt[2] = (byte) ((rebuiltOffset + 1) & 255);
                                                        // CRC-32 of the rebuilt section
                                                        int crc = -1;
                                                        // Table-driven, most-significant-bit-first CRC over
                                                        // every byte before the CRC field, starting from all
                                                        // ones with no final inversion, and stored
                                                        // big-endian.
                                                        for (int byteIndex = 0; byteIndex < rebuiltOffset; byteIndex++) {
                                                            crc = (crc << 8) ^ AudioTrackState.CRC_TABLE[(((crc >>> 24) ^ (rebuilt[byteIndex] & 255)) & 255)];
                                                        }
                                                        rebuilt[rebuiltOffset] = (byte) (crc >>> 24);
                                                        rebuilt[rebuiltOffset + 1] = (byte) (crc >>> 16);
                                                        rebuilt[rebuiltOffset + 2] = (byte) (crc >>> 8);
                                                        rebuilt[rebuiltOffset + 3] = (byte) crc;
                                                        System.arraycopy(rebuilt, 0, packetCopy, payloadOffset, sectionTotal);
                                                        // Bytes freed by the dropped entries are filled with
                                                        // 0xFF stuffing up to the end of the packet.
                                                        for (int stuffingIndex = payloadOffset + sectionTotal; stuffingIndex < 188; stuffingIndex++) {
                                                            packetCopy[stuffingIndex] = -1;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Writes the packet back, edited or not.
                                        System.arraycopy(packetCopy, 0, rawBuffer, packetStart, 188);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The tail after the last whole packet becomes the carried partial packet for the next
            // fill.
            this.bufferedBytes = totalBytes - usable;
            System.arraycopy(rawBuffer, usable, this.packetBuffer, 0, this.bufferedBytes);
            this.outputBuffer = Arrays.copyOf(rawBuffer, usable);
            this.readOffset = 0;
        }
        // At most length bytes are copied; the rest stays in outputBuffer for later calls.
        int copied = Math.min(length, this.outputBuffer.length - this.readOffset);
        System.arraycopy(this.outputBuffer, this.readOffset, buffer, offset, copied);
        this.readOffset += copied;
        return copied;
    }
}
