/*
 * Runs one of many small audio, video, playlist, pathway-steering, network and metrics jobs as a
 * Runnable. The kind byte picks the job, and the target and payload are cast to the types that job
 * expects. Kind 3 posts a new kind 4 task to a handler, and kind 19 registers a receiver built
 * with kind 1. Kinds 24 and 25, and any other value without its own case, fall to the default
 * branch, which forwards video decoder counters to analytics. Any throwable, checked or not,
 * leaves run unchanged.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.graphics.SurfaceTexture;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRouting;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.webkit.WebView;

import androidx.media3.exoplayer.ExoPlayer;

import com.alletec.player.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

// Runs one of several small tasks, picked by kind, on a target and a payload.
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run; it must match the classes of target and payload, or the casts in
     * that branch throw ClassCastException.
     */
    public final byte kind;
    /**
     * Second operand of the job, such as the event, format, URI or update that the chosen branch
     * consumes.
     */
    public final Object payload;
    /**
     * Object the job acts on, such as a Context, relay, player or manager, depending on kind.
     */
    public final Object target;

    /**
     * Unlike the other constructor, the first argument becomes the payload and the Context becomes
     * the target; kinds 0, 19 and 20 rely on this order.
     */
    public DispatchTask(Object obj, Context context, byte kind) {
        this.kind = kind;
        this.payload = obj;
        this.target = context;
    }

    @Override
    public final void run() {
        try {
            // Fallback network type for kind 20, kept when the mobile subtype is 1 or 2.
            int networkType = 3;
            // Data type that kind 21 assigns to a live period; a non-live period gets 1.
            int liveDataType = 7;
            switch (this.kind) {
                case 0: {
                    Context context = (Context) this.target;
                    Signal signal = (Signal) this.payload;
                    // The audio manager is stored in the static field before signal.open() is
                    // called, so anything that runs after the open sees it already set.
                    CommonUtil.audioManager = (AudioManager) context.getSystemService("audio");
                    signal.open();
                    return;
                }

                case 1: {
                    EventRelay relay = (EventRelay) this.target;
                    // The empty synchronized block takes and releases the counter set's monitor,
                    // so writes made under that lock are visible to this thread before the event
                    // is sent.
                    synchronized ((DecoderCounterSet) this.payload) {
                    }
                    AudioEventListener listener = (AudioEventListener) relay.listener;
                    String tag = LibInfo.TAG;
                    Dispatcher dispatcher = ((PlayerCallbacks) listener).player.analytics;
                    // The event is stamped with the period the tracker is currently reading, and
                    // 1013 is sent as the event id unchanged.
                    dispatcher.sendEvent(dispatcher.eventTime((PeriodId) dispatcher.periodTracker.readingPeriod), 1013,
                            new EventAction((byte) 8));
                    return;
                }

                case 2: {
                    EventRelay relay = (EventRelay) this.target;
                    FormatInfo format = (FormatInfo) this.payload;
                    AudioEventListener listener = (AudioEventListener) relay.listener;
                    String tag = LibInfo.TAG;
                    ((PlayerCallbacks) listener).player.audioStats.update(format);
                    return;
                }

                case 3: {
                    RoutingChangeRelay relay = (RoutingChangeRelay) this.target;
                    // A null routed device means nothing is posted; otherwise the device is handed
                    // to a kind 4 task on the relay's handler thread, with the relay as target.
                    AudioDeviceInfo routedDevice = ((AudioRouting) this.payload).getRoutedDevice();
                    if (routedDevice != null) {
                        ((Handler) relay.handler).post(new DispatchTask(relay, routedDevice, (byte) 4));
                    }
                    return;
                }

                case 4: {
                    RoutingChangeRelay relay = (RoutingChangeRelay) this.target;
                    AudioDeviceInfo device = (AudioDeviceInfo) this.payload;
                    // Capabilities are recomputed only when a callback is set, a watcher exists
                    // and the device differs from the stored one, so a repeated report of the same
                    // device does nothing.
                    if (relay.callback != null) {
                        CapabilityWatcher watcher = ((AudioSinkImpl) ((Holder) relay.owner).value).capabilitiesWatcher;
                        if (watcher != null && !device.equals(watcher.routedDevice)) {
                            watcher.routedDevice = device;
                            Context context = watcher.context;
                            AudioAttrs attributes = watcher.attributes;
                            List devices = watcher.deviceList();
                            SealedArrayList defaults = AudioCaps.defaults;
                            // Passing a null receiver makes registerReceiver return the current
                            // sticky HDMI audio plug intent, which may be null, without
                            // registering anything; capabilities are rebuilt from it plus the new
                            // device and device list.
                            watcher.onCapabilitiesChanged(AudioCaps.fromIntent(context,
                                    context.registerReceiver(null,
                                            new IntentFilter("android.media.action.HDMI_AUDIO_PLUG")),
                                    attributes, device, devices));
                        }
                    }
                    return;
                }

                case 5: {
                    StateHolder holder = (StateHolder) this.target;
                    // The updater's result replaces the held state before the notifier is built,
                    // so the notifier carries the new value.
                    Object state = holder.state = ((StateUpdater) this.payload).apply(holder.state);
                    StateNotifier notifier = new StateNotifier(holder, state, (byte) 1);
                    LoopHandler loopHandler = (LoopHandler) holder.callbackHandler;
                    // The notification is posted only while the callback looper's thread is alive;
                    // if it has died, the state is still updated but no one is notified.
                    if (loopHandler.handler.getLooper().getThread().isAlive()) {
                        loopHandler.post(notifier);
                    }
                    return;
                }

                case 6: {
                    PlaylistEntry entry = (PlaylistEntry) this.target;
                    Uri uri = (Uri) this.payload;
                    // The pending flag is cleared before the check, so a skipped load also leaves
                    // the entry free to be scheduled again.
                    entry.loadPending = false;
                    // Loads only the tracker's primary URL, unless the entry was marked to load
                    // anyway.
                    if (entry.url.equals(entry.tracker.primaryUrl) || entry.forceLoad) {
                        entry.load(uri);
                    }
                    return;
                }

                case 7: {
                    EventRelay relay = (EventRelay) this.target;
                    VideoDims dims = (VideoDims) this.payload;
                    ((SizeListenerHost) relay.listener).sizeCallback.onSize(dims);
                    return;
                }

                case 8: {
                    PlayerCore player = (PlayerCore) this.target;
                    InfoUpdate update = (InfoUpdate) this.payload;
                    // Subtracts this update's acknowledgements from the outstanding count; only a
                    // count of exactly zero applies a snapshot. Example: pendingAcks 3 minus acks
                    // 2 leaves 1 and only records any discontinuity; a later update with acks 1
                    // reaches 0 and its snapshot is applied.
                    int remaining = player.pendingAcks -= update.acks;
                    // Discontinuity data is kept even when the count stays above zero, so a reason
                    // from an unapplied update survives until the applying one; a later reason
                    // overwrites an earlier one.
                    if (update.hasDiscontinuity) {
                        player.pendingReason = update.discontinuityReason;
                        player.pendingDiscontinuity = true;
                    }
                    if (remaining == 0) {
                        MediaTimeline timeline = update.snapshot.timeline;
                        boolean wasEmpty = player.playbackSnapshot.timeline.isEmpty();
                        int windowIndex = -1;
                        // Going from a non-empty to an empty timeline clears the masking window
                        // index to -1 and the masking position to 0.
                        if (!wasEmpty && timeline.isEmpty()) {
                            player.maskingIndex = -1;
                            player.maskingPositionMs = 0L;
                        }
                        if (!timeline.isEmpty()) {
                            List parts = Arrays.asList(((CompositeTimeline) timeline).parts);
                            // The composite timeline must have exactly one part per source
                            // snapshot; each snapshot then takes the part at its own index.
                            CommonUtil.checkState(parts.size() == player.snapshots.size());
                            for (int index = 0; index < parts.size(); index++) {
                                ((SourceSnapshot) player.snapshots.get(index)).timeline = (MediaTimeline) parts.get(index);
                            }
                        }
                        long positionUs;
                        boolean discontinuity;
                        if (player.pendingDiscontinuity) {
                            boolean bothEmpty = update.snapshot.timeline.isEmpty() && player.playbackSnapshot.timeline.isEmpty();
                            boolean samePeriod = update.snapshot.periodId.matches(player.playbackSnapshot.periodId);
                            boolean samePosition = update.snapshot.requestedPositionUs == player.playbackSnapshot.positionUs;
                            // A pending discontinuity is reported only if at least one timeline
                            // has content and the period or the requested position changed; e.g.
                            // the same period at 2,000,000 us on both sides reports none.
                            if (!bothEmpty && (!samePeriod || !samePosition)) {
                                discontinuity = true;
                            } else {
                                discontinuity = false;
                            }
                            if (discontinuity) {
                                windowIndex = player.currentWindowIndex();
                                // For content periods, fillPeriod writes into the shared
                                // player.period, and its window offset is added; e.g. requested
                                // 3,000,000 us with offset 500,000 us gives 3,500,000 us. Ads or
                                // an empty timeline use the requested position as is.
                                if (!timeline.isEmpty() && !update.snapshot.periodId.isAd()) {
                                    PlaybackSnapshot snapshot = update.snapshot;
                                    PeriodId periodId = snapshot.periodId;
                                    long requestedPositionUs = snapshot.requestedPositionUs;
                                    Object uid = periodId.uid;
                                    PeriodInfo period = player.period;
                                    timeline.fillPeriod(uid, period);
                                    positionUs = requestedPositionUs + period.windowOffsetUs;
                                } else {
                                    positionUs = update.snapshot.requestedPositionUs;
                                }
                            } else {
                                positionUs = -9223372036854775807L;
                            }
                        } else {
                            // Without a discontinuity no window index is reported, and the
                            // position is Long.MIN_VALUE + 1, the same sentinel used in the other
                            // branch.
                            positionUs = -9223372036854775807L;
                            windowIndex = -1;
                            discontinuity = false;
                        }
                        // Only the flag is cleared; pendingReason keeps its last value and is
                        // passed on with every applied snapshot.
                        player.pendingDiscontinuity = false;
                        player.applySnapshot(update.snapshot, 1, discontinuity, player.pendingReason, positionUs, windowIndex);
                    }
                    return;
                }

                case 9: {
                    PathwayManager manager = (PathwayManager) this.target;
                    String pathwayId = (String) this.payload;
                    // Requires the manager to be active; the id is removed even when no refresh
                    // follows.
                    CommonUtil.checkState(manager.active);
                    manager.trackedIds.remove(pathwayId);
                    if (manager.steeringState != null) {
                        // A refresh is scheduled only once a steering state has been received.
                        manager.scheduleRefresh(-9223372036854775807L);
                    }
                    return;
                }

                case 10: {
                    LoadCallbackHost host = (LoadCallbackHost) this.target;
                    LoadedPlaylist playlist = (LoadedPlaylist) this.payload;
                    Holder holder = host.holder;
                    Uri uri = playlist.uri;
                    PlaylistBundle bundle = (PlaylistBundle) ((PlaylistSource) holder.value).tracker.bundles.get(uri);
                    // A URI whose bundle is no longer tracked is ignored; otherwise that bundle is
                    // refreshed with a true flag.
                    if (bundle != null) {
                        bundle.refresh(uri, true);
                    }
                    return;
                }

                case 11: {
                    MainActivity activity = (MainActivity) this.target;
                    String script = (String) this.payload;
                    LinkedHashSet items = MainActivity.itemSet;
                    // A destroyed activity is skipped, so no script runs against a torn-down
                    // WebView.
                    if (!activity.isDestroyed()) {
                        WebView web = activity.web;
                        if (web == null) {
                            // An unset web field raises Kotlin's uninitialized-property exception
                            // instead of a NullPointerException.
                            Intrinsics.throwUninitializedPropertyAccessException("web");
                            throw null;
                        }
                        // The null callback discards the script's result.
                        web.evaluateJavascript(script, null);
                    }
                    return;
                }

                // Kinds 12 to 16 each pass one Android media metrics object straight to the
                // reporter's playback session, with no filtering or reordering.
                case 12: {
                    MetricsReporter reporter = (MetricsReporter) this.target;
                    TrackChangeEvent event = (TrackChangeEvent) this.payload;
                    reporter.session.reportTrackChangeEvent(event);
                    return;
                }

                case 13: {
                    MetricsReporter reporter = (MetricsReporter) this.target;
                    NetworkEvent event = (NetworkEvent) this.payload;
                    reporter.session.reportNetworkEvent(event);
                    return;
                }

                case 14: {
                    MetricsReporter reporter = (MetricsReporter) this.target;
                    PlaybackErrorEvent event = (PlaybackErrorEvent) this.payload;
                    reporter.session.reportPlaybackErrorEvent(event);
                    return;
                }

                case 15: {
                    MetricsReporter reporter = (MetricsReporter) this.target;
                    PlaybackMetrics metrics = (PlaybackMetrics) this.payload;
                    reporter.session.reportPlaybackMetrics(metrics);
                    return;
                }

                case 16: {
                    MetricsReporter reporter = (MetricsReporter) this.target;
                    PlaybackStateEvent event = (PlaybackStateEvent) this.payload;
                    reporter.session.reportPlaybackStateEvent(event);
                    return;
                }

                case 17:
                    ((EventConsumer) this.target).accept((EventItem) this.payload);
                    return;

                case 18: {
                    ExoPlayer player = (ExoPlayer) this.target;
                    ReadyTask task = (ReadyTask) this.payload;
                    // The task runs only when the player's state is 3 at the moment this executes;
                    // any other state drops it without retrying.
                    if (((PlayerCore) player).getState() == 3) {
                        task.onReady();
                    }
                    return;
                }

                case 19: {
                    NetworkTypeMonitor monitor = (NetworkTypeMonitor) this.payload;
                    Context context = (Context) this.target;
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                    // The receiver, built with kind 1 and the monitor, is registered for
                    // connectivity-change broadcasts and is not kept or unregistered here.
                    context.registerReceiver(new DispatchReceiver(monitor, (byte) 1), filter);
                    return;
                }

                case 20: {
                    // Maps the active network to a network type code.
                    DispatchReceiver receiver = (DispatchReceiver) this.payload;
                    Context context = (Context) this.target;
                    NetworkTypeMonitor monitor = (NetworkTypeMonitor) receiver.owner;
                    ConnectivityManager systemService = (ConnectivityManager) context.getSystemService("connectivity");
                    // Leaving the inner block sets type 0, and leaving the outer block keeps the
                    // chosen value. Type 0 results from a null service, a SecurityException,
                    // mobile subtype 20 below SDK 29, or the switch exiting normally.
                    resolved: {
                        unknown: {
                            if (systemService != null) {
                                NetworkInfo activeNetworkInfo;
                                try {
                                    activeNetworkInfo = systemService.getActiveNetworkInfo();
                                } catch (SecurityException ignored) {
                                    break unknown;
                                }
                                // No active network, or one that is not connected, gives 1.
                                if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                                    networkType = 1;
                                    break resolved;
                                }
                                int type = activeNetworkInfo.getType();
                                // Network type 1 maps to 2, 6 to 5, 9 to 7, and any other type
                                // except 0, 4 or 5 to 8; types 0, 4 and 5 go on to the subtype
                                // switch.
                                if (type != 0) {
                                    if (type == 1) {
                                        networkType = 2;
                                        break resolved;
                                    }
                                    if (type != 4 && type != 5) {
                                        if (type != 6) {
                                            if (type != 9) {
                                                networkType = 8;
                                                break resolved;
                                            }
                                            networkType = 7;
                                            break resolved;
                                        }
                                        networkType = 5;
                                        break resolved;
                                    }
                                }
                                // Subtype mapping: 1 and 2 keep the default 3; 3 to 12, 14, 15 and
                                // 17 give 4; 13 gives 5; 18 gives 2; 20 gives 9 only on SDK 29 or
                                // later; anything else gives 6.
                                switch (activeNetworkInfo.getSubtype()) {
                                    case 1:
                                    case 2:
                                        break resolved;
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 14:
                                    case 15:
                                    case 17:
                                        networkType = 4;
                                        break resolved;
                                    case 13:
                                        networkType = 5;
                                        break resolved;
                                    case 18:
                                        networkType = 2;
                                        break resolved;
                                    case 20:
                                        if (Build.VERSION.SDK_INT >= 29) {
                                            networkType = 9;
                                            break resolved;
                                        }
                                        // Leaves only the switch, so control reaches the type-0
                                        // assignment below.
                                        break;
                                    default:
                                        networkType = 6;
                                        break resolved;
                                }
                            }
                        }
                        networkType = 0;
                    }
                    // On SDK 31 or later a result of 5 is not reported directly: a telephony
                    // callback is registered on the monitor's executor and then unregistered.
                    // updateType is called here only when that throws, and then with 5.
                    if (Build.VERSION.SDK_INT >= 31 && networkType == 5) {
                        try {
                            TelephonyManager telephony = (TelephonyManager) context.getSystemService("phone");
                            TelephonyListener callback = new TelephonyListener(monitor);
                            telephony.registerTelephonyCallback(monitor.executor, callback);
                            telephony.unregisterTelephonyCallback(callback);
                        } catch (RuntimeException ignored) {
                            monitor.updateType(5);
                        }
                    } else {
                        // All other results are reported as computed.
                        monitor.updateType(networkType);
                    }
                    return;
                }

                case 21: {
                    ProgressivePeriod period = (ProgressivePeriod) this.target;
                    SeekMapping seekMap = (SeekMapping) this.payload;
                    // A non-null metadataHeaders makes the stored seek map unseekable, but the
                    // duration is still read from the supplied map.
                    period.seekMap = period.metadataHeaders == null ? seekMap : new UnseekableMap(-9223372036854775807L);
                    period.durationUs = seekMap.getDurationUs();
                    boolean live;
                    // A period counts as live only when its length is unknown and the duration is
                    // Long.MIN_VALUE + 1; e.g. a known length with that duration is not live.
                    if (!period.lengthKnown && seekMap.getDurationUs() == -9223372036854775807L) {
                        live = true;
                    } else {
                        live = false;
                    }
                    period.live = live;
                    period.dataType = !live ? 1 : liveDataType;
                    // After preparation the listener receives the refreshed duration, map and live
                    // flag; before it, the period tries to finish preparing instead.
                    if (period.prepared) {
                        period.listener.onInfoRefreshed(period.durationUs, seekMap, live);
                    } else {
                        period.maybeFinishPrepare();
                    }
                    return;
                }

                case 22: {
                    SurfaceProvider provider = (SurfaceProvider) this.target;
                    SurfaceTexture texture = (SurfaceTexture) this.payload;
                    int count = SurfaceProvider.counter;
                    SurfaceTexture oldTexture = provider.texture;
                    Surface oldSurface = provider.surface;
                    // The new texture and surface are stored before players switch, so a caller
                    // reading the provider sees the surface that was set.
                    Surface surface = new Surface(texture);
                    provider.texture = texture;
                    provider.surface = surface;
                    // Iterates a snapshot of the copy-on-write list, so callbacks added or removed
                    // meanwhile do not break the loop.
                    for (PlayerCallbacks callbacks : (CopyOnWriteArrayList<PlayerCallbacks>) provider.callbacks) {
                        callbacks.player.setVideoSurface(surface);
                    }
                    // The old texture and surface are released only after every player has moved
                    // to the new surface.
                    if (oldTexture != null) {
                        oldTexture.release();
                    }
                    if (oldSurface != null) {
                        oldSurface.release();
                    }
                    return;
                }

                case 23: {
                    Holder owner = (Holder) this.target;
                    SteeringManifest manifest = (SteeringManifest) this.payload;
                    Holder loaderHolder = ((SteeringLoaderHost) owner.value).holder;
                    PathwayManager manager = (PathwayManager) loaderHolder.value;
                    // Requires an active manager before any clone is applied.
                    CommonUtil.checkState(manager.active);
                    SealedList clones = manifest.clones;
                    HashSet knownPathways = manager.knownPathways;
                    SealedListIterator iterator = clones.listIterator(0);
                    while (iterator.hasNext()) {
                        PathwayClone clone = (PathwayClone) iterator.next();
                        String baseId = clone.baseId;
                        CloneParams params = clone.params;
                        String cloneId = clone.cloneId;
                        // A clone is applied once, only when its base pathway is known and its own
                        // id is not; adding cloneId below makes repeated manifests skip it.
                        if (knownPathways.contains(baseId) && !knownPathways.contains(cloneId)) {
                            SealedListBuilder clonedUris = new SealedListBuilder(4);
                            SealedListBuilder baseUris = new SealedListBuilder(4);
                            SealedList variants = manager.variants;
                            SealedMap overrides = params.uriOverrides;
                            int size = variants.size();
                            int index = 0;
                            while (index < size) {
                                Object item = variants.get(index);
                                index++;
                                VariantEntry variant = (VariantEntry) item;
                                Uri uri = (Uri) variant.pathwayUris.get(baseId);
                                String stableId = variant.info.stableId;
                                Uri clonedUri;
                                // A per-variant override, keyed by stable id, takes precedence
                                // over building the URI from the base URI and clone parameters.
                                if (overrides.containsKey(stableId)) {
                                    clonedUri = (Uri) overrides.get(stableId);
                                } else {
                                    clonedUri = PathwayManager.cloneUri(uri, params).build();
                                }
                                // A null cloned URI leaves that variant out of both lists, so the
                                // two stay index-aligned.
                                if (clonedUri != null) {
                                    clonedUris.add(clonedUri);
                                    baseUris.add(uri);
                                }
                            }
                            // The same clone and URI pairs are applied to each of the three
                            // rendition lists.
                            PathwayManager.cloneRenditions(clone, manager.renditionListOne, clonedUris, baseUris);
                            PathwayManager.cloneRenditions(clone, manager.renditionListTwo, clonedUris, baseUris);
                            PathwayManager.cloneRenditions(clone, manager.renditionListThree, clonedUris, baseUris);
                            knownPathways.add(cloneId);
                            Holder trackerHolder = manager.trackerHolder;
                            SealedArrayList clonedList = clonedUris.build();
                            SealedArrayList baseList = baseUris.build();
                            HashMap bundles = ((PlaylistTracker) trackerHolder.value).bundles;
                            // The cloned and base lists must be the same length, since each cloned
                            // URI is paired with the base URI at the same index.
                            CommonUtil.checkState(clonedList.size == baseList.size);
                            for (int position = 0; position < clonedList.size; position++) {
                                PlaylistBundle bundle = (PlaylistBundle) bundles.get(baseList.get(position));
                                Uri uri = (Uri) clonedList.get(position);
                                // The bundle found under the base URI records the cloned URI for
                                // this clone id. An existing entry for that URI gains the clone
                                // id, otherwise a new entry is created.
                                bundle.variant.pathwayUris.put(cloneId, uri);
                                HashMap entries = bundle.entries;
                                PlaylistEntry entry = (PlaylistEntry) entries.get(uri);
                                if (entry == null) {
                                    entries.put(uri, new PlaylistEntry(bundle.owner, uri, cloneId));
                                } else {
                                    entry.groupIds.add(cloneId);
                                }
                                // Registering the same bundle under the cloned URI lets later
                                // lookups by that URI, such as kind 10, find it.
                                bundles.put(uri, bundle);
                            }
                        }
                    }
                    // The new steering state is stored, and a refresh is scheduled even when no
                    // clone was applied.
                    manager.steeringState = manifest.state;
                    manager.scheduleRefresh(-9223372036854775807L);
                    return;
                }

                case 26: {
                    EventRelay relay = (EventRelay) this.target;
                    FormatInfo format = (FormatInfo) this.payload;
                    VideoEventListener listener = (VideoEventListener) relay.listener;
                    String tag = LibInfo.TAG;
                    ((PlayerCallbacks) listener).player.videoStats.update(format);
                    return;
                }

                case 27: {
                    EventRelay relay = (EventRelay) this.target;
                    VideoDims dims = (VideoDims) this.payload;
                    VideoEventListener listener = (VideoEventListener) relay.listener;
                    String tag = LibInfo.TAG;
                    ((PlayerCallbacks) listener).player.listeners.queueEvent(25, new SizeAction(dims));
                    return;
                }

                // Handles kinds 24 and 25 and every kind without its own case, all of which must
                // carry an EventRelay and a DecoderCounterSet.
                default: {
                    EventRelay relay = (EventRelay) this.target;
                    DecoderCounterSet counters = (DecoderCounterSet) this.payload;
                    synchronized (counters) {
                    }
                    VideoEventListener listener = (VideoEventListener) relay.listener;
                    String tag = LibInfo.TAG;
                    Dispatcher dispatcher = ((PlayerCallbacks) listener).player.analytics;
                    EventStamp eventTime = dispatcher.eventTime((PeriodId) dispatcher.periodTracker.readingPeriod);
                    // The same event time goes both to the dispatcher and into the action, and
                    // 1020 is sent as the event id.
                    dispatcher.sendEvent(eventTime, 1020, new StampedAction(eventTime, counters, (byte) 4));
                    return;
                }
            }
        } catch (Throwable t) {
            // Rethrows the original throwable, checked ones included, without wrapping it.
            throw rethrow(t);
        }
    }

    /**
     * Keeps argument order: first target, then payload, unlike the Context constructor.
     */
    public DispatchTask(Object obj, Object obj2, byte b) {
        this.kind = b;
        this.target = obj;
        this.payload = obj2;
    }

    /**
     * The cast to T is erased, so the throwable is thrown as is without a throws clause on run;
     * the RuntimeException return type only lets callers write throw, and this method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
