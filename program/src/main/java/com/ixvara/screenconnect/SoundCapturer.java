/*
 * Captures 8-bit sound on a thread, detects sound above an adaptive noise floor and sends
 * Deflate-compressed segments marked FIRST, MIDDLE or LAST. Each loop pass rechecks the device at
 * most every 4 seconds, reads a 384 to 512 byte buffer, and updates a peak level kept over the
 * last 500 ms. It then decides whether the buffer starts, continues or ends a segment. Volatile
 * fields are shared with other threads: mute, chosen device and the aloud flag come in, while
 * level, sending state and running device go out. On exit the device is closed and the level and
 * sending flag reset.
 */
package com.ixvara.screenconnect;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.zip.Deflater;

@CaptureStateDependent
public abstract class SoundCapturer extends ThreadRunner implements Services.SoundDeviceManager
{   
	private TraceSource traceSource = Extensions.createTraceSource(this.getClass());
	
    private Listener listener;

    public SoundCapturer(MessagePreparerListener messagePreparerListener, Listener listener)
    {
        super(Thread.NORM_PRIORITY + 1, false);
        this.messagePreparerListener = messagePreparerListener;
        this.listener = listener;

        // Level measurement, unsigned conversion and ramping all treat one byte as one sample, so
        // any other sample size is rejected at construction.
        if (SoundFormat.DEFAULT_CAPTURE_FORMAT.getBitsPerSample() != 8)
            throw new IllegalStateException(SoundFormat.DEFAULT_CAPTURE_FORMAT.getBitsPerSample() + " bits per sample not supported");
    }

    protected abstract SoundStream openStream(String deviceID, boolean tryEchoCancellation) throws Exception;

    protected static abstract class SoundStream implements Closeable
    {
        /**
         * Returns the count of bytes written into the segment; 0 makes the loop sleep 10 ms before
         * reading again.
         */
        public abstract int read(ByteArraySegment data);
        public boolean hasEchoCancellation()
        {
        	return false;
        }
    }

    private MessagePreparerListener messagePreparerListener;

    @Override
    protected void run() throws Throwable
    {
        // All durations are milliseconds compared against System.currentTimeMillis.
        long maxPeakSoundLevelDuration = 500;
        long longSilenceDuration = 500;
        long deviceChangeCheckDuration = 4000;

        // Starting at 0 forces a device check on the first pass; lastSoundTime of -1 means no
        // quiet stretch is being timed.
        long lastDeviceChange = 0;
        long lastSoundTime = -1;
        boolean currentSend = false;

        DeflateEncoder deflateEncoder = new DeflateEncoder(Deflater.DEFAULT_COMPRESSION, Deflater.DEFAULT_STRATEGY, true);

        // Pairs of capture time and level; entries older than maxPeakSoundLevelDuration are
        // dropped each pass.
        Queue<Tuple.TuplePair<Long, Float>> soundLevels = new LinkedList<Tuple.TuplePair<Long, Float>>();
        // Holds one quiet buffer, so a segment that starts can begin with the audio just before
        // the level crossed the threshold.
        ByteArraySegment lastSound = null;
        SoundStream stream = null;

        float noiseFloor = 0.15f;
        float noiseFloorSquareVariance = 0.09f;
        // With a variance sum of 0.09 over 1 sample, the first stdDev is sqrt(0.09) = 0.3.
        int nearQuiescentSampleSize = 1;

        try
        {
            while (!this.isStopping())
            {
            	boolean deviceChanged = false;

                if (lastDeviceChange < System.currentTimeMillis() - deviceChangeCheckDuration)
                {
                    SoundStream oldStream = stream;

                    // The user's device is tried first; the default is tried only when nothing is
                    // running, such as when the user's device failed to open.
                    if (this.userSelectedDeviceID != null)
                        stream = this.tryChangeDeviceIfNotCurrent(this.userSelectedDeviceID, stream);

                    if (this.runningDeviceID == null)
                        stream = this.tryChangeDeviceIfNotCurrent(this.tryGetDefaultDeviceID(), stream);

                    // Streams are compared as objects, so reopening any device counts as a change.
                    deviceChanged = !Extensions.equals(stream, oldStream);
                    lastDeviceChange = System.currentTimeMillis();
                }

                // An open segment is closed with an empty LAST message, so the receiver ends it
                // before audio from another device arrives.
                if (deviceChanged && currentSend)
                {
                    this.sendSoundMessage(new ByteArraySegment(0), Messages.SegmentPosition.LAST, deflateEncoder);
                    currentSend = false;
                }

                if (stream == null)
                    this.waitUnlessSignaled(deviceChangeCheckDuration);
                else
                {
                    try
                    {
                        BufferSegment soundBuffer = new BufferSegment(512);
                        // Reads until at least 384 bytes of the 512-byte buffer are filled,
                        // sleeping 10 ms on every empty read, or until the capturer is stopping.
                        while (soundBuffer.getCompletedCount() < 384)
                        {
                            if (this.isStopping())
                                return;

                            int soundReadCount = stream.read(soundBuffer.getRemainingSegment());
                            soundBuffer.advance(soundReadCount);

                            if (soundReadCount == 0)
                                this.waitUnlessSignaled(10);
                        }

                        ByteArraySegment sound = soundBuffer.getCompletedSegment();
                        float soundLevel = calculateSoundLevel(sound);
                        long currentTime = System.currentTimeMillis();

                        // The published level rises at once to a new peak but falls only when the
                        // old peak leaves the 500 ms window.
                        this.soundLevel = Math.max(this.soundLevel, soundLevel);
                        soundLevels.add(new Tuple.TuplePair<Long, Float>(currentTime, soundLevel));

                        boolean soundPeakExpired = false;
                        // Example: with a peak of 0.6 captured 510 ms ago, that entry is removed
                        // and, being at least the current maximum, marks the peak as expired. The
                        // entry just added is never removed here, so Collections.max always has an
                        // element.
                        while (!soundLevels.isEmpty() && soundLevels.peek().getItem1() < currentTime - maxPeakSoundLevelDuration)
                        {
                            Tuple.TuplePair<Long, Float> removedItem = soundLevels.remove();
                            soundPeakExpired |= removedItem.getItem2() >= this.soundLevel;
                        }

                        if (soundPeakExpired)
                        {
                            Tuple.TuplePair<Long, Float> maxSoundLevelEntry = Collections.max(soundLevels, new Comparator<Tuple.TuplePair<Long, Float>>()
                            {
                                public int compare(Tuple.TuplePair<Long, Float> tuple1, Tuple.TuplePair<Long, Float> tuple2)
                                {
                                    return tuple1.getItem2() > tuple2.getItem2() ? 1 : tuple1.getItem2() < tuple2.getItem2() ? -1 : 0;
                                }
                            });
                            this.soundLevel = maxSoundLevelEntry.getItem2();
                        }

                        // True when capture is muted, or sound is
                        // playing aloud without echo cancellation, so nothing new is sent.
                        boolean isSendingSuppressed = this.isMutedByUser || !stream.hasEchoCancellation() && this.isSoundCurrentlyRenderedAloud;
                        boolean contentSend = !isSendingSuppressed;

                        if (this.useDynamicNoiseThresholding)
                        {
                            // The floor drops by 20 % of the gap but rises by only 1 %: level 0.05
                            // under floor 0.15 gives 0.13, and level 0.55 gives 0.154.
                            if (soundLevel < noiseFloor)
                                noiseFloor -= 0.2f * (noiseFloor - soundLevel);
                            else if (soundLevel > noiseFloor)
                                noiseFloor += 0.01f * (soundLevel - noiseFloor);

                            // The deviation is the square root of the summed squared distances of
                            // quiet buffers over their count.
                            double stdDev = Math.sqrt(noiseFloorSquareVariance / nearQuiescentSampleSize);

                            // A buffer is quiet below floor plus 2.0 deviations, or 1.75 while
                            // sending, so a segment ends less easily than it starts. Example:
                            // floor 0.15 and deviation 0.3 need a level of 0.75 to start.
                            if (soundLevel < noiseFloor + (currentSend ? 1.75f : 2.0f) * stdDev)
                            {
                                float dist = soundLevel - noiseFloor;
                                noiseFloorSquareVariance += dist * dist;
                                nearQuiescentSampleSize++;
                                contentSend = false;
                            }

                            this.traceSource.traceMessage("Captured %.3f sound level; Current noise floor is %.3f; Current noise stddev is %.3f; Current max sound level is %.3f", soundLevel, noiseFloor, stdDev, this.soundLevel);
                        }
                        else
                        {
                            // Without dynamic thresholding only a buffer with zero peak is treated
                            // as silence.
                            if (soundLevel == 0)
                                contentSend = false;
                        }

                        if (contentSend)
                        {
                            // With a saved quiet buffer, it is faded in and sent as FIRST and the
                            // current buffer follows as MIDDLE; without one, the current buffer is
                            // faded in and sent as FIRST.
                            if (!currentSend)
                            {
                                if (lastSound == null)
                                    rampSoundLevel(sound, true);
                                else
                                {
                                    rampSoundLevel(lastSound, true);
                                    this.sendSoundMessage(lastSound, Messages.SegmentPosition.FIRST, deflateEncoder);
                                    lastSound = null;
                                    currentSend = true;
                                }
                            }

                            this.sendSoundMessage(sound, currentSend ? Messages.SegmentPosition.MIDDLE : Messages.SegmentPosition.FIRST, deflateEncoder);
                            currentSend = true;
                            // Sound resets the silence timer.
                            lastSoundTime = -1;
                        }
                        else if (currentSend)
                        {
                            if (lastSoundTime < 0)
                                lastSoundTime = currentTime;

                            // The segment ends after 500 ms of continuous quiet, or at once when
                            // sending is suppressed; its last buffer is faded out and sent as
                            // LAST.
                            if (isSendingSuppressed || currentTime - lastSoundTime >= longSilenceDuration)
                            {
                                rampSoundLevel(sound, false);
                                this.sendSoundMessage(sound, Messages.SegmentPosition.LAST, deflateEncoder);
                                currentSend = false;
                            }
                            else
                                this.sendSoundMessage(sound, Messages.SegmentPosition.MIDDLE, deflateEncoder);
                        }
                        // A buffer that was neither sent nor captured while muted is kept, so the
                        // next segment can begin with it.
                        else
                            lastSound = isSendingSuppressed ? null : sound;

                        // The listener hears only transitions, not every buffer.
                        if (this.currentlySending != currentSend)
                        {
                            this.currentlySending = currentSend;
                            this.listener.sendingStartedOrStopped();
                        }
                    }
                    catch (Exception e)
                    {
                        // A failing read closes the stream and clears the running device;
                        // resetting lastDeviceChange makes the next pass look for a device at
                        // once.
                        stream = this.tryChangeDeviceIfNotCurrent(null, stream);
                        lastDeviceChange = 0;
                    }
                }
            }
        }
        finally
        {
            // Passing null closes the stream and clears the running device ID, notifying the
            // listener when one was running.
            this.tryChangeDeviceIfNotCurrent(null, stream);
            this.soundLevel = 0;
            this.currentlySending = false;
            Extensions.closeQuietly(deflateEncoder);
        }
    }

    private SoundStream tryChangeDeviceIfNotCurrent(String nextDeviceID, SoundStream currentStream)
    {
        // Unchanged IDs keep the stream. If opening fails, the old stream and running ID are kept
        // and the exception is dropped. On success the old stream is closed first, the ID updated
        // and the listener notified.
        if (nextDeviceID == this.runningDeviceID)
            return currentStream;

        try
        {
            SoundStream nextStream = nextDeviceID == null ? null : this.openStream(nextDeviceID, false);
            Extensions.closeQuietly(currentStream);
            this.runningDeviceID = nextDeviceID;
            this.listener.runningDeviceChanged();
            return nextStream;
        }
        catch (Exception e)
        {
            return currentStream;
        }
    }

    private void sendSoundMessage(ByteArraySegment sound, Messages.SegmentPosition position, SingleCallCoder deflateEncoder) throws IOException			
    {
        // Samples are converted in place, so the buffer holds unsigned values after this call:
        // signed 0 becomes 0x80 and -128 becomes 0.
        for (int i = sound.offset; i < sound.offset + sound.count; i += SoundFormat.DEFAULT_CAPTURE_FORMAT.getBytesPerSample())
            sound.array[i] = convertToUnsignedSample(sound.array[i]);

        ByteArraySegment encodedData;

        // Empty input skips compression and sends an empty payload, as the device-change LAST
        // message needs.
        if (sound.count > 0)
        {
            BufferProducer producer = new BufferProducer(sound.count);
            deflateEncoder.process(sound, producer);
            producer.completeCurrent();
            encodedData = Extensions.joinSegments(producer.getCompletedBuffers());
        }
        else
            encodedData = new ByteArraySegment(0);

        Messages.SoundMessage soundMessage = new Messages.SoundMessage();
        soundMessage.segmentPosition = position.ordinal();
        // The frame count is taken from the uncompressed byte count, not the encoded length.
        soundMessage.frameCount = SoundFormat.DEFAULT_CAPTURE_FORMAT.getNumFrames(sound.count);
        soundMessage.frameData = encodedData;
        this.messagePreparerListener.messageReady(soundMessage);

        this.traceSource.traceMessage("Sent %s segment", position);
    }

    private static float calculateSoundLevel(ByteArraySegment sound)
    {
        // The level is the largest sample magnitude over 128: a peak of 64 gives 0.5.
        byte maxSoundLevel = 0;
        for (int i = sound.offset; i < sound.offset + sound.count; i += SoundFormat.DEFAULT_CAPTURE_FORMAT.getBytesPerSample())
        {
            byte signedLevel = sound.array[i];
            byte absSignedLevel = (byte)Math.abs(signedLevel);
            if (absSignedLevel > maxSoundLevel)
                maxSoundLevel = absSignedLevel;
        }

        return maxSoundLevel / 128.0f;
    }
    
    private static byte convertToUnsignedSample(byte sample)
    {
        return (byte)(sample - 0x80);
    }    
    
    /**
     * Scales samples linearly by frame position: over 4 frames a ramp up multiplies by 0/4, 1/4,
     * 2/4 and 3/4, and a ramp down by 3/4 through 0/4.
     */
    private static void rampSoundLevel(ByteArraySegment sound, boolean rampingUp)
    {
        int nFrames = SoundFormat.DEFAULT_CAPTURE_FORMAT.getNumFrames(sound.count);

        int j = -1;
        for (int i = sound.offset; i < sound.offset + sound.count; i += SoundFormat.DEFAULT_CAPTURE_FORMAT.getBytesPerSample())
        {
            if (i % SoundFormat.DEFAULT_CAPTURE_FORMAT.getBytesPerFrame() == 0)
                j++;

            // j counts frames from 0, so a ramp up starts at silence and a ramp down ends at it.
            int rampStep = rampingUp ? j : nFrames - 1 - j;
            sound.array[i] = (byte)(sound.array[i] * rampStep / nFrames);
        }
    }
    
    public float getSoundLevel()
    {
        return this.soundLevel;
    }
    
    public boolean isCurrentlySending()
    {
        return this.currentlySending;
    }
    
    public boolean isMutedByUser()
    {
        return this.isMutedByUser;
    }
    
    public void setMutedByUser(boolean value)
    {
        this.isMutedByUser = value;
        this.traceSource.traceMessage("Sending captures %s", value ? "paused" : "resumed");
    }
    
    public String getUserSelectedDeviceID()
    {
        return this.userSelectedDeviceID;
    }
    public void setUserSelectedDeviceID(String value)
    {
        this.userSelectedDeviceID = value;
    }
    
    public String getRunningDeviceID()
    {
        return this.runningDeviceID;
    }
    
    public boolean isSoundCurrentlyRenderedAloud()
    {
        return this.isSoundCurrentlyRenderedAloud;
    }
    public void setSoundCurrentlyRenderedAloud(boolean value)
    {
        this.isSoundCurrentlyRenderedAloud = value;
    }
    
    /**
     * Volatile because the capture thread and callers on other threads read and write these
     * without locks.
     */
    private volatile float soundLevel = 0;
    private volatile boolean currentlySending = false;
    private volatile boolean isMutedByUser = false;
    private volatile String userSelectedDeviceID = null;
    private volatile String runningDeviceID = null;
    private volatile boolean isSoundCurrentlyRenderedAloud = false;
    private volatile boolean useDynamicNoiseThresholding = true;
    
    public interface Listener extends Services.SoundDeviceManagerListener
    {
        public void sendingStartedOrStopped();
    }
}
