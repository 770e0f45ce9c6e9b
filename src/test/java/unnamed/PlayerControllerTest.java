package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alletec.player.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;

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
        bridge.pause();
        Harness.waitUntil(() -> player.ready);
        assertEquals("READY", player.state);
        assertEquals(0, player.exoPlayer.getCurrentPosition());
        bridge.seek(5000);
        Harness.waitUntil(() -> web.scripts.contains("window.XLAndroid&&XLAndroid.playerEvent('seekdone','5000')"));
        assertEquals(0, player.pendingSeekMs);
        assertEquals(5000, player.exoPlayer.getCurrentPosition());
        bridge.resume();
        Harness.waitUntil(() -> player.exoPlayer.getPlayWhenReady());
        bridge.stop();
        Harness.waitUntil(() -> player.exoPlayer == null);
        assertEquals("NONE", player.state);
        assertEquals(0, activity[0].getWindow().getAttributes().flags & 128);
    }
}
