/*
 * Captures 8-bit audio from a sound device in chunks of 35 to 45 ms on a capture thread, judges
 * each chunk as sound or silence, and sends deflate-compressed chunks as SoundDataMessage segments
 * marked FIRST, MIDDLE or LAST. run owns the device stream and picks it from the user's selected
 * device or else the default one, while other threads steer it only through the volatile fields
 * written by the public setters. Each chunk's level feeds a 500 ms peak meter and, optionally, an
 * adaptive noise floor. The result is published as SoundCaptureInfo, and the listener is told when
 * the running device changes and when sending starts or stops. Subclasses supply openStream.
 */
package com.ixvara.screenconnect;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.zip.Deflater;

public abstract class SoundCapturer extends CaptureThreadRunner implements Services.SoundDeviceManager {

    private TraceSource traceSource = Extensions.createTraceSource(this.getClass());
    private SoundFormat soundFormat;
    private boolean useDynamicSilenceThresholding;
    private SoundCapturer.Listener listener;
    /**
     * These fields are volatile so that values written through the public setters from other
     * threads are seen by the capture loop in run on its next chunk.
     */
    private volatile boolean isMutedByUser = false;
    private volatile String userSelectedDeviceID = null;
    private volatile String runningDeviceID = null;
    /**
     * A selection newer than the loop's last device check forces a recheck on the next chunk
     * instead of waiting out the 4000 ms interval.
     */
    private volatile long lastUserSelectionTime = 0;
    private volatile Services.SoundCaptureInfo latestCaptureInfo;
    private volatile boolean isSoundCurrentlyRenderedAloud = false;

    public SoundCapturer(SoundFormat soundFormat, boolean useDynamicNoiseThresholding, Services.MessagePreparerListener messagePreparerListener, SoundCapturer.Listener listener) {
        // The capture thread runs one step above normal priority, and the function builds the
        // stream-info message for each stream ID.
        super(Thread.NORM_PRIORITY + 1, false, messagePreparerListener, new Delegates.Function<Integer, Messages.SoundStreamInfoMessage>() {
            public Messages.SoundStreamInfoMessage apply(Integer streamID) {
                return new Messages.SoundStreamInfoMessage(streamID);
            }
        });
        this.soundFormat = soundFormat;
        this.useDynamicSilenceThresholding = useDynamicNoiseThresholding;
        this.listener = listener;
        // Only 8-bit samples are handled, because the level, ramp and unsigned conversion code
        // treat each sample as one signed byte. The fields are already assigned when this throws.
        if (soundFormat.getBitsPerSample() != 8) {
            throw new IllegalStateException(soundFormat.getBitsPerSample() + " bits per sample not supported");
        }
    }

    public SoundFormat getSoundFormat() {
        return soundFormat;
    }

    public Services.SoundCaptureInfo getLatestCaptureInfo() {
        return latestCaptureInfo;
    }

    public boolean isMutedByUser() {
        return isMutedByUser;
    }

    public void setMutedByUser(boolean isMutedByUser) {
        this.isMutedByUser = isMutedByUser;
        traceSource.traceMessage("Sending captures %s", isMutedByUser ? "paused" : "resumed");
    }

    public String getUserSelectedDeviceID() {
        return userSelectedDeviceID;
    }

    public void setUserSelectedDeviceID(String userSelectedDeviceID) {
        this.userSelectedDeviceID = userSelectedDeviceID;
        lastUserSelectionTime = System.currentTimeMillis();
    }

    public String getRunningDeviceID() {
        return runningDeviceID;
    }

    public boolean isSoundCurrentlyRenderedAloud() {
        return isSoundCurrentlyRenderedAloud;
    }

    public void setSoundCurrentlyRenderedAloud(boolean isSoundCurrentlyRenderedAloud) {
        this.isSoundCurrentlyRenderedAloud = isSoundCurrentlyRenderedAloud;
    }

    /**
     * run always passes false for wait. Any exception thrown here makes
     * tryChangeDeviceIfNotCurrent keep the current stream and running device ID.
     */
    protected abstract SoundStream openStream(String deviceID, boolean wait) throws Exception;

    @Override
    protected void run(int streamID, final Delegates.Supplier<Boolean> shouldKeepCapturingSupplier) throws Throwable {
        // One coder serves every session of this run and is closed only by the outer finally.
        SingleCallCoder coder = new DeflateEncoder(Deflater.DEFAULT_COMPRESSION, Deflater.DEFAULT_STRATEGY, true);
        try {
            while (shouldKeepCapturingSupplier.get()) {
                // All per-session state is rebuilt here, so after an exception a new session
                // starts fresh. The initial variance 0.09 over a count of 1 gives a deviation of
                // 0.3, so the first threshold is 0.15 + 2 × 0.3 = 0.75 until quiet chunks pull it
                // down.
                Queue<Tuple.TuplePair<Long, Float>> latestSoundLevels = new LinkedList<Tuple.TuplePair<Long, Float>>();
                ByteArraySegment lastSoundData = null;
                SoundStream soundStream = null;
                boolean currentlySending = false;
                long silenceStartTime = -1;
                long lastDeviceCheckTime = 0;
                float noiseFloor = 0.15f;
                float sumOfSquaredDifferencesBetweenNoiseLevelsAndNoiseFloor = 0.09f;
                int noiseLevelCount = 1;
                try {
                    while (shouldKeepCapturingSupplier.get()) {
                        boolean hasStreamChanged = false;
                        // Devices are rechecked every 4 seconds, or at once after a newer user
                        // selection.
                        if (lastDeviceCheckTime < System.currentTimeMillis() - 4000 || lastDeviceCheckTime < lastUserSelectionTime) {
                            SoundStream oldStream = soundStream;
                            if (userSelectedDeviceID != null) {
                                soundStream = tryChangeDeviceIfNotCurrent(userSelectedDeviceID, soundStream);
                            }
                            // The default device is used only when nothing is running, for example
                            // when no device was selected or the selected one failed to open.
                            if (runningDeviceID == null) {
                                soundStream = tryChangeDeviceIfNotCurrent(tryGetDefaultDeviceID(), soundStream);
                            }
                            hasStreamChanged = !Extensions.equals(soundStream, oldStream);
                            lastDeviceCheckTime = System.currentTimeMillis();
                        }
                        // An empty LAST segment closes the segment begun on the old device before
                        // audio from the new one is sent.
                        if (hasStreamChanged && currentlySending) {
                            sendSoundDataMessage(streamID, new ByteArraySegment(0), Messages.SegmentPosition.LAST, coder);
                            currentlySending = false;
                        }
                        // With no open device, opening is retried at most every 4 seconds, or
                        // sooner if signalled.
                        if (soundStream == null) {
                            waitUnlessSignaled(4000);
                            continue;
                        }
                        // Reading stops once 35 ms is collected, but one read may fill the buffer
                        // up to its 45 ms capacity. A read of 0 bytes waits 10 ms before the next
                        // try.
                        BufferSegment soundDataManager = new BufferSegment(soundFormat.getNumBytesForMilliseconds(45));
                        while (!isStopping() && soundDataManager.getCompletedCount() < soundFormat.getNumBytesForMilliseconds(35)) {
                            int bytesRead = soundStream.read(soundDataManager.getRemainingSegment());
                            soundDataManager.advance(bytesRead);
                            if (bytesRead == 0) waitUnlessSignaled(10);
                        }
                        // Only a stop request that ends the read loop before any data arrives
                        // leaves the buffer empty. This check keeps calculateSoundLevel from
                        // getting empty data.
                        if (soundDataManager.getCompletedCount() == 0) continue;
                        ByteArraySegment soundData = soundDataManager.getCompletedSegment();
                        float soundLevel = calculateSoundLevel(soundData, getSoundFormat());
                        long currentTime = System.currentTimeMillis();
                        // The displayed level is a peak hold over 500 ms. For example, levels 0.6
                        // then 0.2 show 0.6 until the 0.6 entry expires, and the maximum is then
                        // recomputed from the remaining entries.
                        float displayedSoundLevel = Math.max(latestCaptureInfo == null ? 0 : latestCaptureInfo.getSoundLevel(), soundLevel);
                        latestSoundLevels.add(new Tuple.TuplePair<Long, Float>(currentTime, soundLevel));
                        boolean shouldRecalculateSoundLevel = false;
                        // The entry just added is never older than 500 ms, so the queue is
                        // non-empty when Collections.max runs.
                        while (!latestSoundLevels.isEmpty() && latestSoundLevels.peek().getItem1() < currentTime - 500) {
                            shouldRecalculateSoundLevel |= latestSoundLevels.remove().getItem2() >= displayedSoundLevel;
                        }
                        if (shouldRecalculateSoundLevel) {
                            displayedSoundLevel = Collections.max(latestSoundLevels, new Comparator<Tuple.TuplePair<Long, Float>>() {
                                public int compare(Tuple.TuplePair<Long, Float> o1, Tuple.TuplePair<Long, Float> o2) {
                                    return o1.getItem2() > o2.getItem2() ? 1 : o1.getItem2() < o2.getItem2() ? -1 : 0;
                                }
                            }).getItem2();
                        }
                        // Sending pauses when the user mutes, or when sound is rendered aloud
                        // through a stream with no echo cancellation.
                        boolean sendingPaused = isMutedByUser || !soundStream.hasEchoCancellation() && isSoundCurrentlyRenderedAloud;
                        boolean shouldSendSegment = !sendingPaused;
                        float[] diagnosticLevels = null;
                        if (useDynamicSilenceThresholding) {
                            // The floor falls fast and rises slowly. With a floor of 0.15, a level
                            // of 0.05 gives 0.15 − 0.2 × 0.10 = 0.13, and a level of 0.5 gives
                            // 0.15 + 0.01 × 0.35 = 0.1535.
                            if (soundLevel < noiseFloor) noiseFloor -= 0.2f * (noiseFloor - soundLevel);
                            else if (soundLevel > noiseFloor) noiseFloor += 0.01f * (soundLevel - noiseFloor);
                            double noiseStandardDeviation = Math.sqrt(sumOfSquaredDifferencesBetweenNoiseLevelsAndNoiseFloor / noiseLevelCount);
                            // The lower multiplier while sending gives hysteresis, so an ongoing
                            // segment stays open at levels that would not have started one.
                            double standardDeviationMultiplier = currentlySending ? 1.75 : 2;
                            double silenceThreshold = noiseFloor + standardDeviationMultiplier * Math.max(noiseStandardDeviation, 0.03f);
                            // Only chunks below the threshold feed the variance, so loud chunks do
                            // not widen the noise spread.
                            if (soundLevel < silenceThreshold) {
                                float differenceBetweenNoiseLevelAndNoiseFloor = soundLevel - noiseFloor;
                                sumOfSquaredDifferencesBetweenNoiseLevelsAndNoiseFloor += differenceBetweenNoiseLevelAndNoiseFloor * differenceBetweenNoiseLevelAndNoiseFloor;
                                noiseLevelCount++;
                                shouldSendSegment = false;
                            }
                            diagnosticLevels = new float[]{noiseFloor, (float) silenceThreshold};
                            traceSource.traceMessage("Captured %.3f sound level; noise floor: %.3f; noise stddev %.3f; silence threshold: %.3f; display sound level: %.3f",
                                    soundLevel, noiseFloor, noiseStandardDeviation, silenceThreshold, displayedSoundLevel);
                        } else if (soundLevel == 0) {
                            shouldSendSegment = false;
                        }
                        if (shouldSendSegment) {
                            // On onset, the chunk kept from just before it is faded in and sent as
                            // FIRST, then the current chunk goes out as MIDDLE. With no kept
                            // chunk, the current chunk itself is faded in and sent as FIRST.
                            if (!currentlySending) {
                                if (lastSoundData == null) {
                                    rampSoundLevel(soundData, true, getSoundFormat());
                                } else {
                                    rampSoundLevel(lastSoundData, true, getSoundFormat());
                                    sendSoundDataMessage(streamID, lastSoundData, Messages.SegmentPosition.FIRST, coder);
                                    // Sending converts the buffer in place, so the kept chunk is
                                    // dropped after it is sent to avoid sending it twice.
                                    lastSoundData = null;
                                    currentlySending = true;
                                }
                            }
                            sendSoundDataMessage(streamID, soundData, currentlySending ? Messages.SegmentPosition.MIDDLE : Messages.SegmentPosition.FIRST, coder);
                            currentlySending = true;
                            silenceStartTime = -1;
                        } else if (currentlySending) {
                            // Silence keeps the segment open as MIDDLE for up to 600 ms. A pause
                            // ends it at once with a faded-out LAST chunk.
                            if (silenceStartTime < 0) silenceStartTime = currentTime;
                            if (sendingPaused || currentTime - silenceStartTime >= 600) {
                                rampSoundLevel(soundData, false, getSoundFormat());
                                sendSoundDataMessage(streamID, soundData, Messages.SegmentPosition.LAST, coder);
                                currentlySending = false;
                            } else {
                                sendSoundDataMessage(streamID, soundData, Messages.SegmentPosition.MIDDLE, coder);
                            }
                        } else {
                            // A chunk that was neither sent nor captured while paused is kept, so
                            // the next segment can begin with it.
                            lastSoundData = sendingPaused ? null : soundData;
                        }
                        // Info is published after every chunk, and setLatestCaptureInfo notifies
                        // the listener only when the sending flag flips.
                        setLatestCaptureInfo(new Services.SoundCaptureInfo(diagnosticLevels, displayedSoundLevel, currentlySending));
                    }
                } catch (Exception ignored) {
                } finally {
                    // Any exception ends the session silently. Switching to a null device closes
                    // the stream, clears runningDeviceID and notifies the listener, and the outer
                    // loop then starts a new session if capturing should continue.
                    soundStream = tryChangeDeviceIfNotCurrent(null, soundStream);
                    setLatestCaptureInfo(null);
                }
            }
        } finally {
            Extensions.closeQuietly(coder);
        }
    }

    private void setLatestCaptureInfo(Services.SoundCaptureInfo captureInfo) {
        // A null capture info counts as not sending, so clearing it while sending reports a stop.
        boolean previouslySending = latestCaptureInfo != null && latestCaptureInfo.isCurrentlySending();
        latestCaptureInfo = captureInfo;
        if ((latestCaptureInfo != null && latestCaptureInfo.isCurrentlySending()) != previouslySending) listener.sendingStartedOrStopped();
    }

    private SoundStream tryChangeDeviceIfNotCurrent(String deviceID, SoundStream soundStream) {
        if (deviceID == runningDeviceID) return soundStream;
        try {
            // A null ID only closes the current stream. An open failure keeps the old stream and
            // ID, so a later device check retries.
            SoundStream newStream = deviceID == null ? null : openStream(deviceID, false);
            Extensions.closeQuietly(soundStream);
            runningDeviceID = deviceID;
            listener.runningDeviceChanged();
            return newStream;
        } catch (Exception ignored) {
        }
        return soundStream;
    }

    private void sendSoundDataMessage(int streamID, ByteArraySegment soundData, Messages.SegmentPosition segmentPosition, SingleCallCoder coder) throws IOException {
        // Samples are converted in place from signed to unsigned. For example, 0 becomes 128, −128
        // becomes 0 and 127 becomes 255.
        for (int i = soundData.offset; i < soundData.offset + soundData.count; i += getSoundFormat().getBytesPerSample()) {
            soundData.array[i] = convertToUnsignedSample(soundData.array[i]);
        }
        ByteArraySegment outputBuffer;
        // Empty segments skip the coder and carry empty frame data. run uses them to end a
        // segment.
        if (soundData.count > 0) {
            BufferProducer bufferProducer = new BufferProducer(soundData.count);
            coder.process(soundData, bufferProducer);
            bufferProducer.completeCurrent();
            outputBuffer = Extensions.joinSegments(bufferProducer.getCompletedBuffers());
        } else {
            outputBuffer = new ByteArraySegment(0);
        }
        Messages.SoundDataMessage message = new Messages.SoundDataMessage();
        message.streamID = streamID;
        message.segmentPosition = segmentPosition;
        // The frame count comes from the uncompressed byte count.
        message.frameCount = getSoundFormat().getNumFrames(soundData.count);
        message.frameData = outputBuffer;
        messageReady(message);
        traceSource.traceMessage("Sent %s segment", segmentPosition);
    }

    private static float calculateSoundLevel(ByteArraySegment soundData, SoundFormat soundFormat) {
        // If 7 ms is 56 bytes, a 280-byte chunk gives 5 blocks of 56 bytes. The result is the mean
        // of the block peaks divided by 128, from 0 to 1, since |−128| gives exactly 1. Data must
        // be non-empty, or numBlocks is 0.
        int numBlocks = Extensions.ceilingDivide(soundData.count, soundFormat.getNumBytesForMilliseconds(7));
        int bytesPerBlock = Extensions.ceilingDivide(soundData.count, numBlocks);
        float sumOfBlockSampleLevels = 0;
        for (int blockOffset = soundData.offset; blockOffset < soundData.offset + soundData.count; blockOffset += bytesPerBlock) {
            float maxSampleLevel = 0;
            for (int sampleOffset = blockOffset; sampleOffset < soundData.offset + soundData.count && sampleOffset < blockOffset + bytesPerBlock; sampleOffset += soundFormat.getBytesPerSample()) {
                float sampleLevel = Math.abs(soundData.array[sampleOffset]);
                if (sampleLevel > maxSampleLevel) maxSampleLevel = sampleLevel;
            }
            sumOfBlockSampleLevels += maxSampleLevel;
        }
        return sumOfBlockSampleLevels / numBlocks / 128;
    }

    private static byte convertToUnsignedSample(byte signedSample) {
        return (byte) (signedSample - 128);
    }

    /**
     * This applies a linear fade by frame on signed samples, scaling toward zero (silence). Over 4
     * frames, up uses gains 0, 1/4, 2/4 and 3/4, and down uses 3/4, 2/4, 1/4 and 0. The integer
     * division truncates toward zero.
     */
    private static void rampSoundLevel(ByteArraySegment soundData, boolean upOrDown, SoundFormat soundFormat) {
        int numFrames = soundFormat.getNumFrames(soundData.count);
        int frameIndex = -1;
        for (int i = soundData.offset; i < soundData.offset + soundData.count; i += soundFormat.getBytesPerSample()) {
            // frameIndex advances at each frame boundary of the array index.
            if (i % soundFormat.getBytesPerFrame() == 0) frameIndex++;
            soundData.array[i] = (byte) (soundData.array[i] * (upOrDown ? frameIndex : numFrames - 1 - frameIndex) / numFrames);
        }
    }

    /**
     * read returns the number of bytes placed in the buffer, and 0 means none were ready. When
     * hasEchoCancellation is false, capture pauses while sound is rendered aloud.
     */
    protected static abstract class SoundStream implements Closeable {
        public boolean hasEchoCancellation() {
            return false;
        }

        public abstract int read(ByteArraySegment buffer);
    }

    public interface Listener extends Services.SoundDeviceManagerListener {
        void sendingStartedOrStopped();
    }

    /**
     * These no-op methods let a listener override only the callbacks it needs.
     */
    public static class Adapter implements Listener {
        public void runningDeviceChanged() { }
        public void sendingStartedOrStopped() { }
    }
}
