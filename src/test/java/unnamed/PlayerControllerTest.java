/*
 * Drives PlayerController through the bridge against local content and checks both the player
 * state and the playerEvent scripts the page receives. The fixtures are a served 30 s WAV, a
 * one-segment HLS playlist whose transport stream holds two audio streams, and a listening socket
 * that never answers. The tests cover ready, pause, seek, resume, stop, audio stream switching,
 * the HLS fallback, event escaping, the keep-screen-on flag and the ready timeout.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alletec.player.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.json.JSONArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerControllerTest {
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void playingAServedUrlReachesReadyAndTellsThePage() throws Exception {
        Map<String, byte[]> bodies = Harness.bodies();
        bodies.put("/a.wav", Harness.wav());
        server = Harness.serve(bodies);
        MainActivity[] activity = new MainActivity[1];
        Harness.RecordingWebView web = Harness.start(activity);
        Harness.bridge(web).play(Harness.url(server, "/a.wav"), 0, false);
        PlayerController player = activity[0].player;
        Harness.waitUntil(() -> player.ready);
        assertTrue(web.scripts.contains("window.XLAndroid&&XLAndroid.playerEvent('state','READY')"));
        // The tracks event is the second script. The WAV yields one audio track, listed at index
        // 0.
        assertTrue(web.scripts.get(1).startsWith("window.XLAndroid&&XLAndroid.playerEvent('tracks','[{\"index\":0,\"type\":\"AUDIO\""));
    }

    @Test
    public void pauseResumeSeekAndStopDoWhatTheySay() throws Exception {
        Map<String, byte[]> bodies = Harness.bodies();
        bodies.put("/a.wav", Harness.wav());
        server = Harness.serve(bodies);
        MainActivity[] activity = new MainActivity[1];
        Harness.RecordingWebView web = Harness.start(activity);
        NativeBridge bridge = Harness.bridge(web);
        PlayerController player = activity[0].player;
        bridge.play(Harness.url(server, "/a.wav"), 0, false);
        // Paused before the player is ready, so it reaches READY still at position 0.
        bridge.pause();
        Harness.waitUntil(() -> player.ready);
        assertEquals("READY", player.state);
        assertEquals(0, player.exoPlayer.getCurrentPosition());
        bridge.seek(5000);
        // The seek is confirmed by a seekdone event carrying the target, after which pendingSeekMs
        // is back to 0.
        Harness.waitUntil(() -> web.scripts.contains("window.XLAndroid&&XLAndroid.playerEvent('seekdone','5000')"));
        assertEquals(0, player.pendingSeekMs);
        assertEquals(5000, player.exoPlayer.getCurrentPosition());
        bridge.resume();
        Harness.waitUntil(() -> player.exoPlayer.getPlayWhenReady());
        bridge.stop();
        // Stop releases the player, resets the state to NONE and clears FLAG_KEEP_SCREEN_ON (128).
        Harness.waitUntil(() -> player.exoPlayer == null);
        assertEquals("NONE", player.state);
        assertEquals(0, activity[0].getWindow().getAttributes().flags & 128);
    }

    private static Map<String, byte[]> hlsStream(String playlistPath) {
        Map<String, byte[]> bodies = Harness.bodies();
        // An ended playlist with version 3, a 1 s target and one 1.0 s segment, seg.ts.
        bodies.put(playlistPath, ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:1.0,\nseg.ts\n#EXT-X-ENDLIST\n").getBytes());
        // The segment carries a PAT, a PMT on Ts.PMT_PID listing the eng and deu streams, and
        // audio on pids 0x101 and 0x102. The tests expect 44100 Hz from the first stream and 48000
        // Hz from the second.
        bodies.put("/seg.ts", new Ts().psi(0, Ts.pat())
                .psi(Ts.PMT_PID, Ts.pmt(TsPidFilterDataSourceTest.ENG, TsPidFilterDataSourceTest.DEU))
                .audio(0x101, false).audio(0x102, true).bytes());
        return bodies;
    }

    /**
     * Gives 0 when there is no player or no track group yet. Otherwise it gives the sample rate of
     * the first track of the first group, which waitUntil can poll.
     */
    private static int audioSampleRate(PlayerController player) {
        return player.exoPlayer == null || player.exoPlayer.getCurrentTracks().getGroups().isEmpty() ? 0
                : player.exoPlayer.getCurrentTracks().getGroups().get(0).getTrackFormat(0).sampleRate;
    }

    @Test
    public void anHlsStreamWithTwoAudioStreamsListsBothAndPlaysTheChosenOne() throws Exception {
        server = Harness.serve(hlsStream("/live.m3u8"));
        MainActivity[] activity = new MainActivity[1];
        Harness.RecordingWebView web = Harness.start(activity);
        NativeBridge bridge = Harness.bridge(web);
        PlayerController player = activity[0].player;
        bridge.play(Harness.url(server, "/live.m3u8"), 0, false);
        // The first stream (eng, 44.1 kHz) is kept; the page lists both.
        Harness.waitUntil(() -> audioSampleRate(player) == 44100);
        // Both streams stay listed even though only one of them reaches the player.
        Harness.waitUntil(() -> new JSONArray(player.trackListJson).length() == 2);
        assertTrue(web.scripts.stream().anyMatch(script -> script.contains("playerEvent('tracks'")
                && script.contains("deu")));
        // Index 1 is the deu entry. Selecting it restarts playback on pid 0x102, which shows as
        // the sample rate changing to 48000.
        bridge.selectTrack(1);
        Harness.waitUntil(() -> audioSampleRate(player) == 48000);
        assertEquals(0x102, player.trackState.selectedPid);
        assertEquals("[{\"index\":1,\"type\":\"AUDIO\"}]", player.selectedTrackJson);
    }

    @Test
    public void aProgressiveUrlThatFailsToParseIsRetriedAsHls() throws Exception {
        // The path has no playlist extension, so playback is first tried as progressive. Parsing
        // fails, and the retry as HLS succeeds without any error event.
        server = Harness.serve(hlsStream("/live"));
        MainActivity[] activity = new MainActivity[1];
        Harness.RecordingWebView web = Harness.start(activity);
        PlayerController player = activity[0].player;
        Harness.bridge(web).play(Harness.url(server, "/live"), 0, false);
        Harness.waitUntil(() -> player.ready);
        assertTrue(player.usingHls);
        assertEquals(44100, audioSampleRate(player));
        assertFalse(web.scripts.toString().contains("playerEvent('error'"));
    }

    @Test
    public void eventsEscapeTheirStringsAndASeekIsReportedOnceWhenPositive() throws Exception {
        MainActivity[] activity = new MainActivity[1];
        Harness.RecordingWebView web = Harness.start(activity);
        PlayerController player = activity[0].player;
        // Quote, backslash, newline, carriage return, U+2028 and U+2029 each become an escape
        // sequence inside the single-quoted script arguments.
        player.sendEvent("it's", "a\\b\nc\r\u2028\u2029");
        // With pendingSeekMs at 0 nothing is sent, which is why only two scripts arrive.
        player.flushPendingSeek();
        player.pendingSeekMs = 300;
        player.release();
        // A pending seek is still reported after release.
        player.flushPendingSeek();
        Harness.waitUntil(() -> web.scripts.size() == 2);
        assertEquals("window.XLAndroid&&XLAndroid.playerEvent('it\\'s','a\\\\b\\nc\\r\\u2028\\u2029')",
                web.scripts.get(0));
        assertEquals("window.XLAndroid&&XLAndroid.playerEvent('seekdone','300')", web.scripts.get(1));
    }

    @Test
    public void playingKeepsTheScreenOn() throws Exception {
        MainActivity[] activity = new MainActivity[1];
        Harness.start(activity);
        PlayerController player = activity[0].player;
        // The listener is called directly, without any media.
        player.playerListener.onIsPlayingChanged(true);
        // 128 is FLAG_KEEP_SCREEN_ON.
        assertTrue((activity[0].getWindow().getAttributes().flags & 128) != 0);
        player.playerListener.onIsPlayingChanged(false);
        assertEquals(0, activity[0].getWindow().getAttributes().flags & 128);
    }

    @Test
    public void aPlayerNotReadyInTimeTellsThePage() throws Exception {
        // Accepts connections but never answers.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            MainActivity[] activity = new MainActivity[1];
            Harness.RecordingWebView web = Harness.start(activity);
            PlayerController player = activity[0].player;
            // A 1 s timeout. waitUntil advances the looper clock 20 ms per round, so it fires
            // after about 50 rounds.
            player.timeoutMs = 1000;
            Harness.bridge(web).play("http://127.0.0.1:" + silent.getLocalPort() + "/a.wav", 0, false);
            Harness.waitUntil(() -> web.scripts.contains("window.XLAndroid&&XLAndroid.playerEvent('error','timeout')"));
            assertFalse(player.ready);
            assertEquals("ERROR", player.state);
        }
    }
}
