/*
 * Builds and drives an ExoPlayer that renders into a SurfaceView, with a SubtitleView on top,
 * inside an aspect-fitting frame placed behind the container's other children. startPlayback
 * releases any earlier player, derives load-control buffers from the configured thresholds, builds
 * an HLS or progressive source from url and posts readyChecker on the main-thread handler. release
 * cancels the posted runnables and tears everything down. buildTrackList flattens trackState's
 * audio list and the player's track groups into TrackEntry objects whose list positions are the
 * index values in the JSON snapshots. Events reach the web page as JavaScript calls through
 * webBridge.
 */
package unnamed;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.SubtitleView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;

import com.alletec.player.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlayerController {
    public final MainActivity activity;
    public final WebBridge webBridge;
    public final Handler mainHandler;
    public final AspectRatioFrameLayout playerView;
    
    public final SurfaceView surfaceView;
    public final SubtitleView subtitleView;
    /**
     * Audio track list kept apart from the player; when it has more than one entry, buildTrackList
     * lists it in place of the player's own audio groups.
     */
    public final AudioTrackState trackState;
    
    public ExoPlayer exoPlayer;
    
    /**
     * Both runnables are posted on mainHandler; startPlayback posts readyChecker, and release
     * cancels both.
     */
    public final ReadyChecker readyChecker;
    public final ProgressPoller progressPoller;
    public final PlayerListener playerListener;
    
    /**
     * Parsed by buildMediaSource on every start, and its inferred content type picks HLS or
     * progressive playback.
     */
    public String url = "";
    /**
     * startPlayback applies this only when it is greater than 0; otherwise the player starts at
     * its default position.
     */
    public long startPositionMs;
    
    public boolean ready;
    public boolean usingHls;
    
    /**
     * Playback and rebuffer thresholds in milliseconds; startPlayback also derives the minimum and
     * maximum buffer sizes from them.
     */
    public int bufferForPlaybackMs = 4000;
    public int bufferForPlaybackAfterRebufferMs = 10000;
    public long timeoutMs = 20000L;
    /**
     * Copied into the player's track selection parameters on each startPlayback.
     */
    public boolean textTracksDisabled = true;
    
    /**
     * Position of a seek that has not been reported yet; flushPendingSeek sends it as seekdone
     * only when it is positive, then clears it.
     */
    public int pendingSeekMs;
    
    /**
     * These snapshot fields are volatile, so a value written on one thread is visible to readers
     * on other threads.
     */
    public volatile String state = "NONE";
    public volatile long cachedPositionMs;
    public volatile long durationMs;
    /**
     * JSON arrays written by buildTrackList; both stay as empty arrays until the first build.
     */
    public volatile String trackListJson = "[]";
    public volatile String selectedTrackJson = "[]";
    public volatile String errorMessage = "";
    
    /**
     * TrackEntry list rebuilt by buildTrackList; each entry's position equals its index value in
     * trackListJson.
     */
    public List tracks;
    
    public Runnable onStateChanged;
    public volatile ChannelSession channel;
    
    public PlayerController(
            MainActivity activity,
            FrameLayout container,
            WebBridge webBridge
    ) {
        this.activity = activity;
        this.webBridge = webBridge;
        // Bound to the main looper, so posted runnables run on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        this.tracks = ImmutableList.of();
        playerView = new AspectRatioFrameLayout(activity);
        surfaceView = new SurfaceView(activity);
        subtitleView = new SubtitleView(activity);
        trackState = new AudioTrackState();
        trackState.tracks = ImmutableList.of();
        trackState.selectedPid = -1;
        trackState.preferredLanguage = "";
        // FIT shrinks the width or the height so the frame matches the aspect ratio set on it.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // The surface is added before the subtitles, so FrameLayout draws the captions on top of
        // the video.
        playerView.addView(surfaceView, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerView.addView(subtitleView, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Index 0 puts the player frame beneath any views already in the container.
        container.addView(playerView, 0, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        trackState.callback = new CallbackRef(this, (byte) 23);
        this.playerListener = new PlayerListener(this);
        this.progressPoller = new ProgressPoller(this, (byte) 1);
        this.readyChecker = new ReadyChecker(this, (byte) 1);
    }
    
    /**
     * Rebuilds tracks, trackListJson and selectedTrackJson from scratch. Example: custom audio
     * pids 101 and 102 with selectedPid 102, plus player groups for one handled video track and
     * some audio. The entries become 0 for audio pid 101, 1 for audio pid 102 and 2 for video, and
     * the player's audio group is skipped. selectedTrackJson gets index 1 AUDIO, and also index 2
     * VIDEO if the player selected that track.
     */
    public final void buildTrackList(Tracks trackGroups) {
        try {
            List newList = new ArrayList();
            JSONArray trackArray = new JSONArray();
            JSONArray selectedArray = new JSONArray();
            
            List audioList = trackState.tracks;
            // With zero or one custom audio track, the player's own audio groups are listed
            // instead.
            if (audioList.size() > 1) {
                Iterator tracksIter = audioList.iterator();
                
                while (tracksIter.hasNext()) {
                    AudioTrackInfo trackInfo = (AudioTrackInfo) tracksIter.next();
                    // Type 1 is C.TRACK_TYPE_AUDIO; the entry carries the pid instead of a group
                    // and a track index.
                    newList.add(new TrackEntry(newList.size(), 1, null, -1, trackInfo.pid));
                    // extra_info is stored as a serialized JSON string, not as a nested object.
                    JSONObject extraInfo = (new JSONObject()
                            .put("language", trackInfo.language).put("track_lang", trackInfo.language))
                            .put("codec", trackInfo.mimeType);
                    JSONObject trackObj = (new JSONObject())
                            .put("index", newList.size() - 1).put("type", "AUDIO")
                            .put("extra_info", extraInfo.toString());
                    trackArray.put(trackObj);
                    // selectedPid starts at -1, so nothing is marked selected until a real pid is
                    // stored.
                    if (trackInfo.pid == trackState.selectedPid) {
                        JSONObject selectedObj = (new JSONObject())
                                .put("index", newList.size() - 1).put("type", "AUDIO");
                        selectedArray.put(selectedObj);
                    }
                }
            }
            
            UnmodifiableListIterator groupsIter = trackGroups.getGroups().listIterator(0);
            
            while (groupsIter.hasNext()) {
                Tracks.Group groupInfo = (Tracks.Group) groupsIter.next();
                
                // Audio groups are skipped when the custom list was used, so audio is not listed
                // twice.
                if (audioList.size() > 1 && (groupInfo.getType() == 1)) {
                    continue;
                }
                
                String typeString;
                int groupType = groupInfo.getType();
                if (groupType == 1) {
                    typeString = "AUDIO";
                } else if (groupType == 2) {
                    typeString = "VIDEO";
                } else if (groupType != 3) {
                    continue;
                } else {
                    typeString = "TEXT";
                }
                
                int trackCount = groupInfo.length;
                for (int i = 0; i < trackCount; i++) {
                    // Tracks the device cannot handle get no entry, so a JSON index is not the
                    // track's index within its group.
                    if (groupInfo.getTrackSupport(i) == C.FORMAT_HANDLED) {
                        Format format = groupInfo.getTrackFormat(i);
                        // The entry keeps the group and the track index, so it can address this
                        // exact player track later.
                        newList.add(new TrackEntry(newList.size(), groupInfo.getType(), groupInfo, i, -1));
                        String language = format.language;
                        // A null language, codec or label becomes an empty string, because
                        // org.json drops a key that is put with a null value.
                        if (language == null) {
                            language = "";
                        }
                        JSONObject extraObj = ((new JSONObject())
                                .put("language", language)
                                .put("track_lang", language));
                        String codec = format.codecs;
                        if (codec == null) {
                            codec = "";
                        }
                        extraObj = extraObj.put("codec", codec);
                        String label = format.label;
                        if (label == null) {
                            label = "";
                        }
                        extraObj = extraObj.put("label", label);
                        // Format.NO_VALUE (-1) means the count is unknown, so only positive
                        // channel counts are written.
                        if (format.channelCount > 0) {
                            extraObj.put("channels", format.channelCount);
                        }
                        JSONObject trackObj = (new JSONObject())
                                .put("index", newList.size() - 1)
                                .put("type", typeString)
                                .put("extra_info", extraObj.toString());
                        trackArray.put(trackObj);
                        if (groupInfo.isTrackSelected(i)) {
                            JSONObject selectedObj = (new JSONObject())
                                    .put("index", newList.size() - 1)
                                    .put("type", typeString);
                            selectedArray.put(selectedObj);
                        }
                    }
                }
            }
            
            // All three results are assigned only after the loops finish, so a failure partway
            // leaves the previous snapshot in place.
            this.tracks = newList;
            
            trackListJson = trackArray.toString();
            selectedTrackJson = selectedArray.toString();
        } catch (Throwable thrown) {
            // JSONException is a checked exception; sneakyThrow rethrows it unchanged without a
            // throws clause on this method.
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Example: sendEvent("seekdone", "5000") evaluates
     * window.XLAndroid&&XLAndroid.playerEvent('seekdone','5000'). The && guard turns the call into
     * a no-op when the page has no XLAndroid object.
     */
    public final void sendEvent(String eventType, String data) {
        String jsCall = "window.XLAndroid&&XLAndroid.playerEvent('" + escapeJs(eventType) + "','"
                + escapeJs(data) + "')";
        webBridge.evaluate(jsCall);
    }
    
    // Makes a value safe to place inside a single-quoted JavaScript string literal.
    private static String escapeJs(String value) {
        // String.valueOf turns a null argument into the text null; for example, it's becomes it\'s
        // after escaping.
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '\\':
                    out.append("\\\\");
                    break;
                case '\'':
                    out.append("\\'");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                // U+2028 and U+2029 end a line in JavaScript source and would cut the literal
                // short.
                case '\u2028':
                    out.append("\\u2028");
                    break;
                case '\u2029':
                    out.append("\\u2029");
                    break;
                default:
                    out.append(ch);
                    break;
            }
        }
        return out.toString();
    }
    
    /**
     * Zero or negative values are dropped without an event; the field is reset to 0 either way, so
     * each seek is reported at most once.
     */
    public final void flushPendingSeek() {
        if (pendingSeekMs > 0) {
            sendEvent("seekdone", String.valueOf(pendingSeekMs));
        }
        pendingSeekMs = 0;
    }
    
    public final void setKeepScreenOn(boolean keepOn) {
        if (keepOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    
    /**
     * Can be called repeatedly: the previous player is released first, and a fresh one is built
     * from the current url, thresholds and start position. forceHls skips content-type inference.
     */
    public final void startPlayback(boolean forceHls) {
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        
        ready = false;
        
        // With the defaults 4000 and 10000, the minimum is max(15000, 10000) = 15000 and the
        // maximum is max(50000, 15000) = 50000. A rebuffer threshold of 60000 would give 60000 for
        // both.
        int minBufferMs = Math.max(15000,
                Math.max(bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs));
        
        int maxBufferMs = Math.max(50000, minBufferMs);
        
        int playbackMs = bufferForPlaybackMs;
        int rebufferMs = bufferForPlaybackAfterRebufferMs;
        // The builder checks both thresholds against 0, the minimum against both thresholds and
        // the maximum against the minimum.
        // The derived values always satisfy the last three checks; only the first two depend on
        // configured thresholds.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        minBufferMs,
                        maxBufferMs,
                        playbackMs,
                        rebufferMs)
                .setTargetBufferBytes(144179200)
                .build();
        
        DefaultRenderersFactory rendererFactory = new DefaultRenderersFactory(activity);
        // Decoder fallback lets the renderer try a lower-priority decoder when the preferred one
        // fails to initialize.
        rendererFactory.setEnableDecoderFallback(true);
        rendererFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        ExoPlayer player = new ExoPlayer.Builder(activity, rendererFactory).setLoadControl(loadControl).build();
        
        // The player handles audio focus for these attributes.
        AudioAttributes audioAttrs = new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
        player.setAudioAttributes(audioAttrs, true);
        
        TrackSelectionParameters currentParams = player.getTrackSelectionParameters();
        TrackSelectionParameters.Builder paramsBuilder = currentParams.buildUpon();
        // Text tracks start disabled; selecting one (TrackEntry.select) enables them.
        paramsBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, textTracksDisabled);
        player.setTrackSelectionParameters(paramsBuilder.build());
        
        player.setVideoSurfaceView(surfaceView);
        
        player.addListener(playerListener);
        
        MediaSource mediaSource = buildMediaSource(forceHls);
        List sources = Collections.singletonList(mediaSource);
        // Passing true resets the position to the default, so the start-position seek has to come
        // after this call.
        player.setMediaSources(sources, true);
        
        if (startPositionMs > 0L) {
            int windowIndex = player.getCurrentMediaItemIndex();
            player.seekTo(windowIndex, startPositionMs);
        }
        
        // Playback starts as soon as the player is ready.
        player.setPlayWhenReady(true);
        player.prepare();
        
        // The field is set only after the player is fully configured and preparing.
        this.exoPlayer = player;
        // Removing before posting keeps at most one readyChecker pending when playback restarts.
        mainHandler.removeCallbacks(readyChecker);
        mainHandler.post(readyChecker);
    }
    
    /**
     * Cancels pending ready and progress runs, reports any pending seek, releases the player, and
     * resets state, captions and the screen-on flag to their idle values. With no player, it only
     * resets state.
     */
    public final void release() {
        mainHandler.removeCallbacks(readyChecker);
        mainHandler.removeCallbacks(progressPoller);
        flushPendingSeek();
        
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        exoPlayer = null;
        ready = false;
        tracks = ImmutableList.of();
        subtitleView.setCues(ImmutableList.of());
        setKeepScreenOn(false);
        state = "NONE";
    }
    
    public final MediaSource buildMediaSource(boolean forceHls) {
        // Redirects between http and https are followed; connecting gives up after 10 seconds and
        // reading after 15.
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        httpDataSourceFactory.setUserAgent("AlleTec/1.0.4 (Android)");
        httpDataSourceFactory.setAllowCrossProtocolRedirects(true);
        httpDataSourceFactory.setConnectTimeoutMs(10000);
        httpDataSourceFactory.setReadTimeoutMs(15000);
        
        // DefaultDataSource sends local URIs such as file, asset or content to local sources and
        // network URIs to the HTTP factory.
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(activity, httpDataSourceFactory);
        Uri uri = Uri.parse(url);
        MediaItem mediaItem = MediaItem.fromUri(uri);
        
        // Content type 2 is HLS; anything else plays as a progressive stream unless HLS is forced.
        if (!forceHls && Util.inferContentType(Uri.parse(url)) != C.CONTENT_TYPE_HLS) {
            DefaultExtractorsFactory extractors = new DefaultExtractorsFactory();
            // Lets a stream without a seek index be sought by assuming a constant bitrate.
            extractors.setConstantBitrateSeekingEnabled(true);
            return new ProgressiveMediaSource.Factory(dataSourceFactory, extractors).createMediaSource(mediaItem);
        }
        
        // Marks that this controller built an HLS source.
        usingHls = true;
        HlsDataSource hlsDataSource = new HlsDataSource(dataSourceFactory, this);
        HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(hlsDataSource);
        hlsFactory.setExtractorFactory(new DefaultHlsExtractorFactory(1, true));
        return hlsFactory.createMediaSource(mediaItem);
    }
    
    /** Rational of the video size, or null while no video has a size. */
    public final Rational getAspectRatio() {
        // A missing player is treated like a video of unknown size.
        VideoSize size = exoPlayer == null ? VideoSize.UNKNOWN : exoPlayer.getVideoSize();
        // For example, 1920x1080 gives a Rational equal to 16/9; a zero width or height yields
        // null.
        return size.width > 0 && size.height > 0 ? new Rational(size.width, size.height) : null;
    }
    
    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and erased at runtime, so the cast
        // never fails and the original throwable propagates. The RuntimeException return type lets
        // callers write throw.
        throw (T) thrown;
    }
}
