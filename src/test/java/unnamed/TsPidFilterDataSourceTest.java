/*
 * Starts MainActivity under Robolectric and reads Ts-built segments through the media data source
 * that HlsDataSource creates, over an upstream that serves a byte array in chunks of at most a
 * chosen size. The tests expect a map with several audio streams to be cut to one stream, with
 * everything else unchanged. They also expect the controller's trackState and its main-looper
 * notices to reflect that choice. A stream without a leading sync byte, or with a single audio
 * stream, must come through byte for byte.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import com.alletec.player.MainActivity;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TsPidFilterDataSourceTest {
    /**
     * Entries in the form pmt expects: stream type, PID, language or null.
     */
    static final Object[] ENG = {3, 0x101, "eng"};
    static final Object[] DEU = {3, 0x102, "deu"};
    static final Object[] VIDEO = {0x1B, 0x100 + 0x11, null};

    private PlayerController controller;

    @Before
    public void startActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new activity per test, so each test starts from its controller's initial trackState.
        controller = activity.player;
    }

    /** Reads all of data through the data source that HlsDataSource gives for media segments. */
    private byte[] readSegment(byte[] data, int upstreamChunk) throws Exception {
        DataSource.Factory upstream = () -> new DataSource() {
            int position;

            public long open(DataSpec dataSpec) {
                return data.length;
            }

            public int read(byte[] buffer, int offset, int length) {
                // Each read returns at most upstreamChunk bytes, so a chunk below 188 splits
                // packets across reads.
                int n = Math.min(Math.min(length, upstreamChunk), data.length - position);
                System.arraycopy(data, position, buffer, offset, n);
                position += n;
                // Zero bytes left signals end of input; the factory builds a new source, with its
                // own position, on every call.
                return n == 0 ? C.RESULT_END_OF_INPUT : n;
            }

            public Uri getUri() {
                return null;
            }

            public void addTransferListener(TransferListener listener) {
            }

            public void close() {
            }
        };
        DataSource source = new HlsDataSource(upstream, controller).createDataSource(C.DATA_TYPE_MEDIA);
        assertTrue(source instanceof TsPidFilterDataSource);
        source.open(new DataSpec(Uri.parse("http://127.0.0.1/seg.ts")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        for (int n = source.read(buffer, 0, 1000); n != C.RESULT_END_OF_INPUT; n = source.read(buffer, 0, 1000)) {
            out.write(buffer, 0, n);
        }
        source.close();
        return out.toByteArray();
    }

    private static byte[] segment(Object[]... streams) {
        // Exactly two packets, the PAT on PID 0 and then the PMT, so the map packet always spans
        // bytes 188 to 376.
        return new Ts().psi(0, Ts.pat()).psi(Ts.PMT_PID, Ts.pmt(streams)).bytes();
    }

    private static byte[] pmtPacket(byte[] stream) {
        return Arrays.copyOfRange(stream, 188, 376);
    }

    @Test
    public void twoAudioStreamsLeaveOnlyTheSelectedOneInTheMapWithItsCrc() throws Exception {
        // A chunk this large delivers the whole segment in one upstream read.
        byte[] out = readSegment(segment(VIDEO, ENG, DEU), 100000);
        // A fresh Ts yields the same continuity counters, so only the map section itself can
        // differ.
        byte[] expected = new Ts().psi(0, Ts.pat()).psi(Ts.PMT_PID, Ts.pmt(VIDEO, ENG)).bytes();
        // Same header, the map shrunk to video and the first audio stream, a fresh CRC, 0xFF after it.
        assertArrayEquals(expected, out);
        AudioTrackState state = controller.trackState;
        // Both audio streams are recorded, the first one in the map is selected, and the dropped
        // one keeps its language.
        assertEquals(2, state.tracks.size());
        assertEquals(0x101, state.selectedPid);
        assertEquals("deu", ((AudioTrackInfo) state.tracks.get(1)).language);
        assertEquals("audio/mpeg-L2", ((AudioTrackInfo) state.tracks.get(1)).mimeType);
        // The controller is told on its handler.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void aStreamWithoutSyncBytePassesThroughUntouched() throws Exception {
        byte[] data = new byte[1000];
        // The first byte is not a sync byte, though a valid segment sits at offset 12; output must
        // still equal input, with no tracks recorded.
        data[0] = 1;
        byte[] tail = segment(ENG, DEU);
        System.arraycopy(tail, 0, data, 12, 376);
        assertArrayEquals(data, readSegment(data, 100000));
        assertEquals(0, controller.trackState.tracks.size());
    }

    @Test
    public void packetsSplitAcrossUpstreamReadsAreCarriedOver() throws Exception {
        // 100-byte reads break both packets across reads, yet the map must match one built with
        // only the first audio stream.
        byte[] out = readSegment(segment(ENG, DEU), 100);
        assertArrayEquals(pmtPacket(segment(ENG)), pmtPacket(out));
    }

    @Test
    public void oneAudioStreamIsLeftAlone() throws Exception {
        byte[] data = segment(VIDEO, ENG);
        assertArrayEquals(data, readSegment(data, 100000));
        assertEquals(0, controller.trackState.tracks.size());
        // With one audio stream nothing is selected, which shows as -1.
        assertEquals(-1, controller.trackState.selectedPid);
    }

    @Test
    public void anUnchangedMapCausesNoNotice() throws Exception {
        readSegment(segment(ENG, DEU), 100000);
        // Drains the notice from the first read, so that any message still queued afterwards could
        // only come from the second.
        shadowOf(Looper.getMainLooper()).idle();
        readSegment(segment(ENG, DEU), 100000);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void thePreferredLanguageIsChosenFirst() throws Exception {
        // Set before the read, so it applies to the first selection.
        controller.trackState.preferredLanguage = "deu";
        byte[] out = readSegment(segment(ENG, DEU), 100000);
        assertEquals(0x102, controller.trackState.selectedPid);
        assertArrayEquals(pmtPacket(segment(DEU)), pmtPacket(out));
    }

    @Test
    public void theTrackListListsTheAudioStreamsOfTheTrackState() throws Exception {
        // trackState is set directly; with Tracks.EMPTY the list holds only these two audio
        // entries.
        controller.trackState.tracks = ImmutableList.of(new AudioTrackInfo(0x101, "audio/ac3", "eng"),
                new AudioTrackInfo(0x102, "audio/eac3", "deu"));
        controller.trackState.selectedPid = 0x102;
        controller.buildTrackList(Tracks.EMPTY);
        JSONArray list = new JSONArray(controller.trackListJson);
        assertEquals(2, list.length());
        JSONObject second = list.getJSONObject(1);
        assertEquals(1, second.getInt("index"));
        assertEquals("AUDIO", second.getString("type"));
        // extra_info holds JSON as a string, so it is parsed a second time.
        JSONObject extra = new JSONObject(second.getString("extra_info"));
        assertEquals("deu", extra.getString("language"));
        assertEquals("audio/eac3", extra.getString("codec"));
        assertEquals("[{\"index\":1,\"type\":\"AUDIO\"}]", controller.selectedTrackJson);
        // The entry's id carries the stream's PID.
        assertEquals(0x102, ((TrackEntry) controller.tracks.get(1)).id);
    }
}
