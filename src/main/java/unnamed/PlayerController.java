package unnamed;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.hls.HlsMediaSource$Factory;

import com.alletec.player.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns at most one player at a time; startPlayback releases the old one before building a new one.
 */
public final class PlayerController {
    public final MainActivity activity;
    public final WebBridge webBridge;
    public final Handler mainHandler;
    public final ResizingFrameLayout playerView;
    
    public final SurfaceView surfaceView;
    public final CaptionView subtitleView;
    public final TrackState trackState;
    
    public PlaybackEngine exoPlayer;
    
    public final ReadyChecker readyChecker;
    public final ProgressPoller progressPoller;
    public final PlayerListener playerListener;
    
    public String url = "";
    public long startPositionMs;
    
    public boolean ready;
    public boolean usingHls;
    
    public int bufferForPlaybackMs = 4000;
    public int bufferForPlaybackAfterRebufferMs = 10000;
    public long timeoutMs = 20000L;
    public boolean allowTunneling = true;
    
    public int pendingSeekMs;
    
    /**
     * Volatile, so a read on another thread sees the latest value written here.
     */
    public volatile String state = "NONE";
    public volatile long cachedPositionMs;
    public volatile long durationMs;
    public volatile String trackListJson = "[]";
    public volatile String selectedTrackJson = "[]";
    public volatile String errorMessage = "";
    
    public List tracks;
    
    public PlayerController(
            MainActivity activity,
            FrameLayout container,
            WebBridge webBridge
    ) {
        this.activity = activity;
        this.webBridge = webBridge;
        mainHandler = new Handler(Looper.getMainLooper());
        this.tracks = CueList.EMPTY;
        playerView = new ResizingFrameLayout(activity);
        surfaceView = new SurfaceView(activity);
        CaptionView captionView = new CaptionView(activity, null);
        captionView.cues = Collections.EMPTY_LIST;
        captionView.style = CaptionStyle.DEFAULT;
        captionView.textSizeFraction = 0.0533F;
        captionView.bottomPaddingFraction = 0.08F;
        captionView.applyEmbeddedStyles = true;
        captionView.applyEmbeddedFontSizes = true;
        CueCanvasView canvasView = new CueCanvasView(activity, 0);
        captionView.outputView = canvasView;
        captionView.innerView = canvasView;
        captionView.addView(canvasView);
        captionView.viewType = 1;
        subtitleView = captionView;
        trackState = new TrackState();
        trackState.trackInfos = CueList.EMPTY;
        trackState.selectedTrack = -1;
        trackState.selectedLabel = "";
        playerView.setResizeMode(0);
        // The surface is added before the caption view, so captions draw above the video.
        playerView.addView(surfaceView, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerView.addView(subtitleView, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Index 0 puts the player beneath any views already in the container.
        container.addView(playerView, 0, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        trackState.onChange = new Callback(this, (byte) 23);
        this.playerListener = new PlayerListener(this);
        this.progressPoller = new ProgressPoller(this, (byte) 1);
        this.readyChecker = new ReadyChecker(this, (byte) 1);
    }
    
    /**
     * Each JSON "index" is the entry's position in tracks. Any throwable, including the checked
     * JSONException, is rethrown unwrapped.
     */
    public final void buildTrackList(TrackSnapshot trackGroups) {
        try {
            List newList = new ArrayList();
            JSONArray trackArray = new JSONArray();
            JSONArray selectedArray = new JSONArray();
            
            List audioList = trackState.trackInfos;
            // With more than one audio track in trackState, audio entries come from that list and
            // carry the track id instead of a group and format index.
            if (audioList.size() > 1) {
                Iterator tracksIter = audioList.iterator();
                
                while (tracksIter.hasNext()) {
                    TrackInfo trackInfo = (TrackInfo) tracksIter.next();
                    newList.add(new TrackEntry(newList.size(), 1, null, -1, trackInfo.id));
                    JSONObject extraInfo = (new JSONObject()
                            .put("language", trackInfo.language).put("track_lang", trackInfo.language))
                            .put("codec", trackInfo.codec);
                    JSONObject trackObj = (new JSONObject())
                            .put("index", newList.size() - 1).put("type", "AUDIO")
                            .put("extra_info", extraInfo.toString());
                    trackArray.put(trackObj);
                    // selectedTrack starts at -1, so nothing is marked selected until a real id is
                    // stored.
                    if (trackInfo.id == trackState.selectedTrack) {
                        JSONObject selectedObj = (new JSONObject())
                                .put("index", newList.size() - 1).put("type", "AUDIO");
                        selectedArray.put(selectedObj);
                    }
                }
            }
            
            ReadOnlyListIterator groupsIter = trackGroups.groups.listIterator(0);
            
            while (groupsIter.hasNext()) {
                TrackGroupInfo groupInfo = (TrackGroupInfo) groupsIter.next();
                
                // Audio groups from the snapshot are skipped here so audio is not listed twice.
                if (audioList.size() > 1 && (groupInfo.group.type == 1)) {
                    continue;
                }
                
                String typeString;
                int groupType = groupInfo.group.type;
                if (groupType == 1) {
                    typeString = "AUDIO";
                } else if (groupType == 2) {
                    typeString = "VIDEO";
                } else if (groupType != 3) {
                    continue;
                } else {
                    typeString = "TEXT";
                }
                
                int trackCount = groupInfo.count;
                for (int i = 0; i < trackCount; i++) {
                    // Formats whose support value is not 4 get no entry and no index.
                    if (groupInfo.formatSupport[i] == 4) {
                        TrackFormat format = groupInfo.group.formats[i];
                        newList.add(new TrackEntry(newList.size(), groupInfo.group.type, groupInfo, i, -1));
                        String language = format.language;
                        // Null language, codec and label become "", so the JSON keys are always
                        // present.
                        if (language == null) {
                            language = "";
                        }
                        JSONObject extraObj = ((new JSONObject())
                                .put("language", language)
                                .put("track_lang", language));
                        String codec = format.codec;
                        if (codec == null) {
                            codec = "";
                        }
                        extraObj = extraObj.put("codec", codec);
                        String label = format.label;
                        if (label == null) {
                            label = "";
                        }
                        extraObj = extraObj.put("label", label);
                        // "channels" is written only when positive.
                        if (format.channels > 0) {
                            extraObj.put("channels", format.channels);
                        }
                        JSONObject trackObj = (new JSONObject())
                                .put("index", newList.size() - 1)
                                .put("type", typeString)
                                .put("extra_info", extraObj.toString());
                        trackArray.put(trackObj);
                        if (groupInfo.selected[i]) {
                            JSONObject selectedObj = (new JSONObject())
                                    .put("index", newList.size() - 1)
                                    .put("type", typeString);
                            selectedArray.put(selectedObj);
                        }
                    }
                }
            }
            
            // Reached only if every step above succeeded; a throw leaves the previous tracks and
            // JSON strings untouched.
            this.tracks = newList;
            
            String finalTrackList = trackArray.toString();
            trackListJson = finalTrackList;
            
            String finalSelected = selectedArray.toString();
            selectedTrackJson = finalSelected;
        } catch (Throwable thrown) {
            // The declared return type lets callers write "throw"; the call itself always throws.
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Both arguments sit inside single-quoted literals, so both are escaped. For example, data
     * it's becomes it\'s. The && guard skips the call when window.XLAndroid is undefined.
     */
    public final void sendEvent(String eventType, String data) {
        String jsCall = "window.XLAndroid&&XLAndroid.playerEvent('" + escapeJs(eventType) + "','"
                + escapeJs(data) + "')";
        webBridge.evaluate(jsCall);
    }
    
    // Makes a value safe to place inside a single-quoted JavaScript string literal.
    private static String escapeJs(String value) {
        // A null value is written as the text "null".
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
                // U+2028 and U+2029 end a line in JavaScript source and would break the literal if
                // left raw.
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
     * A seekdone event is sent only for a positive pending seek. The reset always runs, so the
     * event cannot repeat.
     */
    public final void flushPendingSeek() {
        if (pendingSeekMs > 0) {
            sendEvent("seekdone", String.valueOf(pendingSeekMs));
        }
        pendingSeekMs = 0;
    }
    
    public final void setKeepScreenOn(boolean keepOn) {
        if (keepOn) {
            // 128 is the window's keep-screen-on flag.
            activity.getWindow().addFlags(128);
        } else {
            activity.getWindow().clearFlags(128);
        }
    }
    
    public final void startPlayback(boolean forceHls) {
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        
        // Stays false until the ready checker, posted at the end, sees the new player ready.
        ready = false;
        
        // The minimum buffer is at least 15000 ms and at least both thresholds. With the defaults
        // 4000 and 10000 it is 15000, and the maximum is max(50000, 15000) = 50000.
        int maxBufferMs = Math.max(15000,
                Math.max(bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs));
        
        HashMap bufferSizeMap = new HashMap();
        // 144179200 bytes is 137.5 MiB.
        bufferSizeMap.put(BufferKeys.VIDEO.TARGET_BYTES, 144179200);
        
        int maxBufferMs2 = Math.max(50000, maxBufferMs);
        
        int playbackMs = bufferForPlaybackMs;
        int rebufferMs = bufferForPlaybackAfterRebufferMs;
        // The derived values always satisfy the last three checks; only the first two depend on
        // configured thresholds.
        BufferPolicy.requireAtLeast(playbackMs, 0, "bufferForPlaybackMs", "0");
        BufferPolicy.requireAtLeast(rebufferMs, 0, "bufferForPlaybackAfterRebufferMs", "0");
        BufferPolicy.requireAtLeast(maxBufferMs, playbackMs, "minBufferMs", "bufferForPlaybackMs");
        BufferPolicy.requireAtLeast(maxBufferMs, rebufferMs, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
        BufferPolicy.requireAtLeast(maxBufferMs2, maxBufferMs, "maxBufferMs", "minBufferMs");
        
        BufferPolicy loadControl = new BufferPolicy(
                new BufferAllocator((byte) 1),
                maxBufferMs,
                maxBufferMs,
                maxBufferMs2,
                maxBufferMs2,
                playbackMs,
                playbackMs,
                rebufferMs,
                rebufferMs,
                false,
                bufferSizeMap
        );
        
        RendererFactory rendererFactory = new RendererFactory(activity);
        rendererFactory.decoderFallback = true;
        rendererFactory.useExtensions = true;
        PlayerBuilder builder = new PlayerBuilder(activity, rendererFactory);
        // A builder may build only once; it is marked built before the engine is created from it.
        Checks.checkState(!builder.built);
        builder.loadControlSupplier = new Callback(loadControl, (byte) 9);
        Checks.checkState(!builder.built);
        builder.built = true;
        PlaybackEngine player = new PlaybackEngine(builder);
        
        AudioSettings audioAttrs = new AudioSettings(3);
        player.checkThread();
        boolean released = player.playerReleased;
        ListenerRegistry listeners = player.listeners;
        // Nothing is applied to an already released player. Renderers and listeners are told only
        // when the attributes actually change.
        if (!released) {
            if (!Objects.equals(player.audioSettings, audioAttrs)) {
                player.audioSettings = audioAttrs;
                player.sendToRenderers(1, 3, audioAttrs);
                listeners.queueEvent(20, new Callback(audioAttrs, (byte) 12));
            }
            AudioSettings currentAttrs = player.audioSettings;
            MessageHandler handler = player.internalPlayer.handler;
            MessageHolder holder = MessageHandler.obtainHolder();
            holder.message = handler.target.obtainMessage(31, 1, 0, currentAttrs);
            holder.send();
            listeners.flushEvents();
        }
        
        TrackSelectionSettings currentParams = (TrackSelectionSettings) player.getTrackSelectionParameters();
        TrackSelectionSettingsBuilder paramsBuilder = new TrackSelectionSettingsBuilder(currentParams);
        // allowTunneling is passed into track type flag 3 of the selection parameters.
        paramsBuilder.setTrackTypeFlag(3, allowTunneling);
        player.setTrackParameters(paramsBuilder.build());
        
        player.checkThread();
        SurfaceView surface = surfaceView;
        boolean isVideoSurface = surface instanceof VideoSurfaceView;
        SurfaceListener surfaceListener = player.surfaceListener;
        if (isVideoSurface) {
            player.detachSurfaceCallbacks();
            player.videoSurfaceView = (VideoSurfaceView) surface;
            TargetMessage message = player.createMessage(player.frameListener);
            Checks.checkState(!message.sent);
            message.type = 10000;
            VideoSurfaceView videoView = player.videoSurfaceView;
            Checks.checkState(!message.sent);
            message.payload = videoView;
            message.send();
            player.videoSurfaceView.surfaceListeners.add(surfaceListener);
            player.setOutputSurface(player.videoSurfaceView.getVideoSurface());
            SurfaceHolder holder = surface.getHolder();
            player.ownsHolderSurface = false;
            player.surfaceHolder = holder;
            holder.addCallback(surfaceListener);
            Surface videoSurface = player.surfaceHolder.getSurface();
            if (videoSurface != null && videoSurface.isValid()) {
                Rect surfaceFrame = player.surfaceHolder.getSurfaceFrame();
                player.onSurfaceSizeChanged(surfaceFrame.width(), surfaceFrame.height());
            } else {
                player.onSurfaceSizeChanged(0, 0);
            }
        } else {
            // The holder path sets an output only once the holder's surface exists and is valid.
            // Otherwise the size is reported as 0x0 until the surface callback fires.
            SurfaceHolder holder = surface.getHolder();
            player.checkThread();
            if (holder == null) {
                player.checkThread();
                player.detachSurfaceCallbacks();
                player.setOutputSurface(null);
                player.onSurfaceSizeChanged(0, 0);
            } else {
                player.detachSurfaceCallbacks();
                player.ownsHolderSurface = true;
                player.surfaceHolder = holder;
                holder.addCallback(surfaceListener);
                Surface videoSurface = holder.getSurface();
                if (videoSurface != null && videoSurface.isValid()) {
                    player.setOutputSurface(videoSurface);
                    Rect surfaceFrame = holder.getSurfaceFrame();
                    player.onSurfaceSizeChanged(surfaceFrame.width(), surfaceFrame.height());
                } else {
                    player.setOutputSurface(null);
                    player.onSurfaceSizeChanged(0, 0);
                }
            }
        }
        
        // Registered before the source is set and prepared, so events from preparation reach it.
        listeners.add(playerListener);
        
        PlaybackSource mediaSource = buildMediaSource(forceHls);
        player.checkThread();
        List sources = Collections.singletonList(mediaSource);
        player.checkThread();
        player.checkThread();
        // The time argument is Long.MIN_VALUE + 1, the media3 unset-time marker.
        player.setMediaSources(sources, -1, -9223372036854775807L, true);
        
        // The resume position is applied only when positive, and before prepare.
        if (startPositionMs > 0L) {
            int windowIndex = player.getCurrentWindowIndex();
            player.seekTo(windowIndex, startPositionMs);
        }
        
        player.prepare();
        
        // Assigned only after setup finishes. Removing any queued checker first keeps a single run
        // pending.
        this.exoPlayer = player;
        mainHandler.removeCallbacks(readyChecker);
        mainHandler.post(readyChecker);
    }
    
    /**
     * Both pollers are removed first so neither runs against a released or null player. The
     * pending seek is reported before teardown.
     */
    public final void release() {
        mainHandler.removeCallbacks(readyChecker);
        mainHandler.removeCallbacks(progressPoller);
        flushPendingSeek();
        
        // Also runs when no player exists; the fields below are reset either way.
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        exoPlayer = null;
        ready = false;
        tracks = CueList.EMPTY;
        subtitleView.setCues(CueList.EMPTY);
        setKeepScreenOn(false);
        state = "NONE";
    }
    
    public final PlaybackSource buildMediaSource(boolean forceHls) {
        HttpDataSourceFactory dataSourceFactory = new HttpDataSourceFactory();
        dataSourceFactory.userAgent = "AlleTec/1.0.4 (Android)";
        dataSourceFactory.allowCrossProtocolRedirects = true;
        // 10 s to connect and 15 s per read for every media request.
        dataSourceFactory.connectTimeoutMs = 10000;
        dataSourceFactory.readTimeoutMs = 15000;
        
        ContextHolder contextHolder = new ContextHolder(activity, dataSourceFactory);
        Uri uri = Uri.parse(url);
        int unsetIndex = MediaEntry.INDEX_UNSET;
        ReadOnlyListIterator emptyIterator = ListIterators.EMPTY;
        ReadOnlyMap emptyHeaders = ReadOnlyMap.EMPTY;
        List streamKeys = Collections.EMPTY_LIST;
        LiveSettingsBuilder liveBuilder = new LiveSettingsBuilder();
        RequestInfo requestInfo = RequestInfo.EMPTY;
        SourceLocation location = uri != null ? new SourceLocation(uri, emptyHeaders) : null;
        ClipRange clipRange = new ClipRange();
        String tag = Tags.TAG;
        LiveSettings liveSettings = new LiveSettings(liveBuilder);
        ItemMetadata metadata = ItemMetadata.EMPTY;
        MediaEntry mediaItem = new MediaEntry("", clipRange, location, liveSettings, metadata, requestInfo);
        
        // Content type 2 is HLS; anything else plays as a progressive stream unless HLS is forced.
        if (!forceHls && Tags.inferContentType(Uri.parse(url)) != 2) {
            Flag skipFlag = new Flag();
            synchronized (skipFlag) {
                skipFlag.enabled = true;
            }
            Callback extractors = new Callback(skipFlag, (byte) 24);
            SourceOption loadPolicy = new SourceOption((byte) 14);
            SourceOption defaultOption = SourceOption.DEFAULT;
            return new ProgressiveSource(mediaItem, contextHolder, extractors, defaultOption, loadPolicy);
        }
        
        // Set true only on this branch; this method never sets it back to false.
        usingHls = true;
        HlsDataSource hlsDataSource = new HlsDataSource(contextHolder, this);
        HlsMediaSource$Factory hlsFactory = new HlsMediaSource$Factory(hlsDataSource);
        // Assigned just above, so extractorFactory is non-null on the next lines.
        hlsFactory.a = new SegmentExtractorFactory(1);
        SegmentExtractorFactory extractorFactory = hlsFactory.a;
        if (extractorFactory == null) {
            extractorFactory = new SegmentExtractorFactory(0);
            extractorFactory.subtitleMode = 3;
            hlsFactory.a = extractorFactory;
        }
        extractorFactory.subtitleParserFactory = hlsFactory.b;
        extractorFactory.subtitleMode = hlsFactory.c;
        PlaylistParserProvider parserProvider = hlsFactory.d;
        if (!streamKeys.isEmpty()) {
            List emptyKeys = Collections.EMPTY_LIST;
            FilteringParserProvider filteringProvider = new FilteringParserProvider();
            filteringProvider.delegate = parserProvider;
            parserProvider = filteringProvider;
        }
        SourceOption loaderOption = hlsFactory.f;
        SourceOption defaultOption = SourceOption.DEFAULT;
        SourceOption drmOption = SourceOption.DEFAULT;
        SourceOption errorPolicy = hlsFactory.h;
        PlaylistMonitor playlistMonitor = new PlaylistMonitor(hlsDataSource, errorPolicy, parserProvider);
        long offsetMs = hlsFactory.k;
        boolean chunkless = hlsFactory.i;
        int sessionKeys = hlsFactory.j ? 1 : 0;
        // The source is built from the factory's current fields rather than through the factory's
        // own build call.
        return new HlsStreamSource(mediaItem, hlsDataSource, extractorFactory, loaderOption, drmOption,
                errorPolicy, playlistMonitor, offsetMs, chunkless, sessionKeys);
    }
    
    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
