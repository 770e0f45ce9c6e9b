/*
 * Shared state and stream handling for renderers. replaceStream installs a SampleStream with its
 * formats, offset and period id, and recomputes durationUs from the timeline; resetPosition seeks
 * that stream; readSource reads from it, shifting times into the renderer's time base and
 * recording how far the stream was read. A streamEndPositionUs of Long.MIN_VALUE means the stream
 * was read to its end, which drives isEnded and isSourceReady. Subclasses supply onPosition,
 * onPositionReset and reset and override the empty hooks; the defaults here accept only the
 * camera-motion MIME type.
 */
package unnamed;

public abstract class BaseRenderer implements Renderer {
    /**
     * Null until replaceStream runs; the methods that use it call getClass on it and so throw
     * NullPointerException when it is missing.
     */
    public SampleStream stream;
    public byte state;
    public final byte trackType;
    public Timeline timeline = Timeline.EMPTY;
    public MediaId mediaPeriodId;
    /**
     * While set, replaceStream fails its state check; readSource reports an end-of-stream buffer
     * as a read buffer only when it is set.
     */
    public boolean streamIsFinal;
    public Clock clock;
    public TrackFormat[] streamFormats;
    public DrmSession drmSession;
    public boolean inDecoderFallback;
    /**
     * readSource adds this to buffer times and format offsets; resetPosition subtracts it from the
     * seek target.
     */
    public long streamOffsetUs;
    public RendererConfiguration pendingFormat;
    public int rendererIndex;
    public PlaybackParameters playbackParams;

    public BaseRenderer(int trackType) {
        this.trackType = (byte) trackType;
    }

    /**
     * Latest buffer time read so far; Long.MIN_VALUE means the stream was read to its end.
     */
    public long streamEndPositionUs = Long.MIN_VALUE;
    public long durationUs = -9223372036854775807L;

    @Override
    public void handleMessage(int messageType, Object payload) {
    }

    public int getCapabilities() {
        return 0;
    }

    public MediaClock getMediaClock() {
        return null;
    }

    public String getName() {
        return "CameraMotionRenderer";
    }

    /**
     * Takes durationUs from the timeline period of mediaPeriodId, or the ad's own duration when
     * the id names an ad, or 0 when it names a next ad group. An empty timeline, an absent id or
     * an unknown period gives Long.MIN_VALUE + 1, meaning no duration.
     */
    public final void updateDurationUs() {
        if (!this.timeline.isEmpty()) {
            MediaId periodId = this.mediaPeriodId;
            if (periodId != null) {
                int periodIndex = this.timeline.getIndexOfPeriod(periodId.periodUid);
                if (periodIndex == -1) {
                    this.durationUs = -9223372036854775807L;
                    return;
                }
                this.durationUs = this.timeline.getPeriod(periodIndex, new Period(), false).durationUs;
                int adGroupIndex = periodId.adGroupIndex;
                if (adGroupIndex != -1) {
                    this.durationUs = this.timeline.getPeriod(periodIndex, new Period(), false).adPlaybackState.getAdGroup(adGroupIndex).durationsUs[periodId.adIndexInGroup];
                    return;
                }
                int nextAdGroupIndex = periodId.nextAdGroupIndex;
                if (nextAdGroupIndex != -1) {
                    this.timeline.getPeriod(periodIndex, new Period(), false).adPlaybackState.getAdGroup(nextAdGroupIndex).getClass();
                    this.durationUs = 0L;
                }
                return;
            }
        }
        this.durationUs = -9223372036854775807L;
    }

    public boolean isReady() {
        return true;
    }

    public boolean isPositionSupported(long positionUs) {
        return false;
    }

    public void onReset() {
    }

    public void setPlaybackSpeed(float currentSpeed, float targetSpeed) {
    }

    public int supportsFormat(TrackFormat format) {
        if ("application/x-camera-motion".equals(format.mimeType)) {
            return makeCapabilities(4, 0, 0, 0);
        }
        return makeCapabilities(0, 0, 0, 0);
    }

    public final ContextHolder formatHolder = new ContextHolder((byte) 12, false);
    public final Object lock = new Object();
    public long readingPositionUs;

    /**
     * Always sets 128. For example, makeCapabilities(4, 0, 0, 0) is 132, whose low bits (132 & 7 =
     * 4) pass isFormatSupported.
     */
    public static int makeCapabilities(int i, int i2, int i3, int i4) {
        return i | i2 | i3 | 128 | i4;
    }

    /**
     * Only the low three bits count: 4 always passes and 3 passes only when z is true, so 131
     * passes with z and fails without it.
     */
    public static boolean isFormatSupported(int i, boolean z) {
        int i2 = i & 7;
        return i2 == 4 || (z && i2 == 3);
    }

    /**
     * Returns 1,000,000 us when state is 1 and the renderer is ready or ended, otherwise 10,000
     * us.
     */
    public long getDurationToProgressUs(long positionUs, long elapsedRealtimeUs) {
        if (this.state == 1 && (isReady() || isEnded())) {
            return 1000000L;
        }
        return 10000L;
    }

    public boolean isEnded() {
        return hasReadStreamToEnd();
    }

    public final boolean hasReadStreamToEnd() {
        return this.streamEndPositionUs == Long.MIN_VALUE;
    }

    public final boolean isSourceReady() {
        if (hasReadStreamToEnd()) {
            return this.streamIsFinal;
        }
        SampleStream sampleStream = this.stream;
        sampleStream.getClass();
        return sampleStream.isReady();
    }

    public void onStream(boolean joining, boolean mayRenderStartOfStream) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onForwardState() {
    }

    public void onDisabled() {
    }

    public void onRelease() {
    }

    /**
     * Reads the session under lock, then only checks, through getClass, that its handle is
     * non-null.
     */
    public final void releaseDrmSession() {
        DrmSession drmSession;
        synchronized (this.lock) {
            drmSession = this.drmSession;
        }
        if (drmSession != null) {
            drmSession.handle.getClass();
        }
    }

    public final RendererException createRendererException(Throwable error, TrackFormat format, boolean isRecoverable, int errorCode) {
        int formatSupport = 4;
        // inDecoderFallback stops a nested call from querying supportsFormat again, in which case
        // the reported support stays 4; a null format also reports 4.
        if (format != null && !this.inDecoderFallback) {
            this.inDecoderFallback = true;
            try {
                formatSupport = supportsFormat(format) & 7;
            } catch (Exception e) {
                // Subclasses may fail with a RendererException here; the support level then stays 4
                if (!(e instanceof RendererException)) {
                    throw e;
                }
            } finally {
                this.inDecoderFallback = false;
            }
        }
        MediaId mediaPeriodId = this.mediaPeriodId;
        String name = getName();
        int index = this.rendererIndex;
        int reportedSupport = format == null ? 4 : formatSupport;
        return new RendererException(1, error, errorCode, name, index, format, reportedSupport, mediaPeriodId, isRecoverable);
    }

    public final void replaceStream(TrackFormat[] formats, SampleStream sampleStream, long startPositionUs, long offsetUs, MediaId mediaPeriodId) {
        Assertions.checkState(!this.streamIsFinal);
        this.stream = sampleStream;
        this.mediaPeriodId = mediaPeriodId;
        // Runs after mediaPeriodId is assigned, because it reads that id.
        updateDurationUs();
        // A stream that was read to its end restarts its end position at startPositionUs, so
        // hasReadStreamToEnd turns false.
        if (this.streamEndPositionUs == Long.MIN_VALUE) {
            this.streamEndPositionUs = startPositionUs;
        }
        this.streamFormats = formats;
        this.streamOffsetUs = offsetUs;
        onStreamChanged(formats, startPositionUs, offsetUs, mediaPeriodId);
    }

    public void onStreamChanged(TrackFormat[] formats, long startPositionUs, long offsetUs, MediaId mediaPeriodId) {
    }

    public final void resetPosition(long positionUs, boolean joining, boolean sampleSkipped) {
        this.streamIsFinal = false;
        this.readingPositionUs = positionUs;
        this.streamEndPositionUs = positionUs;
        // Unless a skip is already known, the stream skips to its own time (positionUs -
        // streamOffsetUs), and any nonzero count is treated as a skipped sample.
        if (!sampleSkipped) {
            SampleStream sampleStream = this.stream;
            sampleStream.getClass();
            if (sampleStream.skipData(positionUs - this.streamOffsetUs) != 0) {
                sampleSkipped = true;
            } else {
                sampleSkipped = false;
            }
        }
        onPositionReset(positionUs, joining, sampleSkipped);
    }

    public final int readSource(ContextHolder contextHolder, InputBuffer inputBuffer, int readFlags) {
        // With bit 1 of readFlags set, this read does not move streamEndPositionUs.
        boolean inheritedFlag = (readFlags & 1) != 0;
        SampleStream sampleStream = this.stream;
        sampleStream.getClass();
        int readRes = sampleStream.readData(contextHolder, inputBuffer, readFlags);
        // -4 means a buffer was filled. A buffer flagged 4 is end of stream: it marks the stream
        // read to its end and is reported as -4 only when the stream is final, otherwise as -3.
        if (readRes == -4) {
            if (inputBuffer.getFlag(4)) {
                if (!inheritedFlag) {
                    this.streamEndPositionUs = Long.MIN_VALUE;
                }
                if (this.streamIsFinal) {
                    return -4;
                }
                return -3;
            }
            // For example, timeUs 500 with an offset of 1,000,000 becomes 1,000,500, which can
            // raise streamEndPositionUs.
            long realtimeUs = inputBuffer.timeUs += this.streamOffsetUs;
            if (!inheritedFlag) {
                this.streamEndPositionUs = Math.max(this.streamEndPositionUs, realtimeUs);
                return readRes;
            }
        } else if (readRes == -5) {
            // -5 means a format was placed in contextHolder.value; an offsetUs other than
            // Long.MAX_VALUE is shifted by streamOffsetUs in a rebuilt format.
            TrackFormat readFormat = (TrackFormat) contextHolder.value;
            readFormat.getClass();
            long subsampleOffsetUs = readFormat.offsetUs;
            if (subsampleOffsetUs != Long.MAX_VALUE) {
                TrackFormatBuilder formatBuilder = readFormat.buildUpon();
                formatBuilder.offsetUs = subsampleOffsetUs + streamOffsetUs;
                TrackFormat adjFormat = new TrackFormat(formatBuilder);
                contextHolder.value = adjFormat;
            }
        }
        return readRes;
    }

    public abstract void onPosition(long positionUs, long elapsedRealtimeUs);

    public abstract void onPositionReset(long positionUs, boolean joining, boolean sampleSkipped);

    public abstract void reset();
}
