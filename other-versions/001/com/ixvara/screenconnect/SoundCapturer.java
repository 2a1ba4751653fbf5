/*
 * Runs a capture thread that reads 8-bit sound from a device in blocks of at least 384 bytes,
 * measures each block's peak, and decides whether it stands out from the background. Blocks that
 * do are compressed with one deflate encoder kept for the thread's life and handed to the
 * MessagePreparerListener as FIRST, MIDDLE and LAST segments. The device is chosen inside the loop
 * every 4 seconds or after a user selection, preferring the user's choice and falling back to the
 * default. Subclasses supply device access through openStream and the device-listing methods.
 * Other threads read or set the volatile fields (mute, selected device, rendered audibility,
 * level) while the loop runs.
 */
package com.ixvara.screenconnect;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.zip.Deflater;

/**
 * 	Captures sound from a device and sends it as sound messages whenever it stands out from the background noise.
 */
@CaptureStateDependent
abstract public class SoundCapturer extends ThreadRunner implements Services.SoundDeviceManager
	{
	public static interface Listener extends Services.SoundDeviceManagerListener
		{
		public void sendingStartedOrStopped();
		}

	public static class Adapter implements Listener
		{
		@Override
		public void sendingStartedOrStopped() { }
		@Override
		public void runningDeviceChanged() { }
		}

	/**
	 * Also the idle wait used while no device could be opened.
	 */
	private static final long PERIODIC_DEVICE_RECHECK_MILLIS = 4000;
	/**
	 * After the level drops, blocks are still sent as MIDDLE for this long before a faded LAST
	 * block ends the segment.
	 */
	private static final long MILLIS_TO_CONTINUE_SENDING_AFTER_EVERYTHING_IS_QUIET = 600;
	/**
	 * soundLevel reports the highest block peak seen within this window.
	 */
	private static final long MILLIS_TO_CONSIDER_SOUND_IS_LOUD = 500;

	/**
	 * Starting estimates on the 0 to 1 scale that calculateSoundLevel returns; a variance of 0.09
	 * over one sample gives an initial standard deviation of 0.3.
	 */
	private static final float BACKGROUND_NOISE_FLOOR_INITIAL = 0.15F;
	private static final float BACKGROUND_NOISE_VARIANCE_INITIAL = 0.09F;
	//Treat the initial variance as having the confidence of a single sample, and allow it to be replaced by a sample mean relatively quickly.
	private static final int BACKGROUND_NOISE_EXTERNAL_SAMPLE_COUNT_INITIAL = 1;
	/**
	 * The floor falls by a fifth of the gap for quieter blocks and rises by a hundredth of it for
	 * louder ones: from 0.15, a 0.05 peak gives 0.13, while a 0.55 peak gives 0.154.
	 */
	private static final float BACKGROUND_NOISE_FLOOR_MAX_DOWNWARD_ADJUSTMENT_NUMERATOR = 1F;
	private static final float BACKGROUND_NOISE_FLOOR_MAX_DOWNWARD_ADJUSTMENT_DENOMINATOR = 5F;
	private static final float BACKGROUND_NOISE_FLOOR_MAX_UPWARD_ADJUSTMENT_NUMERATOR = 1F;
	private static final float BACKGROUND_NOISE_FLOOR_MAX_UPWARD_ADJUSTMENT_DENOMINATOR = 100F;
	/**
	 * Multiplier of the noise standard deviation above the floor that a block must reach to count
	 * as sound.
	 */
	private static final float SOUND_LEVEL_CUTOFF = 1.75F;

	private TraceSource traceSource = Extensions.createTraceSource(getClass());
	private Listener listener;
	private volatile float soundLevel = 0;
	public float getSoundLevel()
		{
		return soundLevel;
		}

	private volatile boolean currentlySending = false;
	public boolean isCurrentlySending()
		{
		return currentlySending;
		}

	private volatile boolean isMutedByUser = false;
	public boolean isMutedByUser()
		{
		return isMutedByUser;
		}

	public void setMutedByUser(boolean mutedByUser)
		{
		isMutedByUser = mutedByUser;
		traceSource.traceMessage("Sending captures %s", mutedByUser ? "paused" : "resumed");
		}

	private volatile String userSelectedDeviceID = null;
	@Override
	public String getUserSelectedDeviceID()
		{
		return userSelectedDeviceID;
		}

	@Override
	public void setUserSelectedDeviceID(String id)
		{
		userSelectedDeviceID = id;
		lastUserSelectionTime = System.currentTimeMillis();
		}

	private volatile String runningDeviceID = null;
	@Override
	public String getRunningDeviceID()
		{
		return runningDeviceID;
		}

	private volatile long lastUserSelectionTime = 0;

	private volatile boolean isSoundCurrentlyRenderedAloud = false;
	public boolean isSoundCurrentlyRenderedAloud()
		{
		return isSoundCurrentlyRenderedAloud;
		}

	public void setSoundCurrentlyRenderedAloud(boolean isCurrentlyRendering)
		{
		isSoundCurrentlyRenderedAloud = isCurrentlyRendering;
		}

	private MessagePreparerListener messagePreparerListener;
	private SoundFormat soundFormat;
	private boolean useDynamicNoiseThresholding;
	/**
	 * Level measurement, ramping and unsigned conversion all treat each sample as one byte, hence
	 * the check below.
	 */
	public SoundCapturer(SoundFormat soundFormat, boolean useDynamicNoiseThresholding, MessagePreparerListener messagePreparerListener, SoundCapturer.Listener listener)
		{
		super(6, false);
		this.soundFormat = soundFormat;
		this.useDynamicNoiseThresholding = useDynamicNoiseThresholding;
		this.messagePreparerListener = messagePreparerListener;
		this.listener = listener;

		//Only 8-bit samples are supported
		if (soundFormat.getBitsPerSample() != 8)
			throw new IllegalStateException(soundFormat.getBitsPerSample() + " bits per sample not supported");
		}

	public SoundFormat getSoundFormat()
		{
		return soundFormat;
		}

	protected abstract SoundStream openStream(String deviceId, boolean isAcquisition) throws Exception;
	/**
	 * Without an override echo cancellation is reported absent, so any audible rendered sound
	 * suppresses sending; read returns the number of bytes placed into the segment, which the loop
	 * uses to advance its buffer.
	 */
	protected abstract static class SoundStream implements Closeable
		{
		public boolean hasEchoCancellation()
			{
			return false;
			}

		public abstract int read(ByteArraySegment buffer);
		}

	private void setCurrentlySending(boolean currentlySending)
		{
		// The listener hears only real transitions, so the loop can call this after every block
		// without repeated notifications.
		if (this.currentlySending != currentlySending)
			{
			this.currentlySending = currentlySending;
			listener.sendingStartedOrStopped();
			}
		}


	@Override
	protected void run() throws Throwable
		{
		// Created once outside the restart loop, so compression state carries across device
		// sessions; the outer finally closes it.
		DeflateEncoder deflateEncoder = new DeflateEncoder(Deflater.DEFAULT_COMPRESSION, Deflater.DEFAULT_STRATEGY, true);
		try
			{
			while (!isStopping())
				{
				// Everything from here is per-session state, reset whenever an exception restarts
				// the loop.
				Queue<Tuple.TuplePair<Long, Float>> recentSoundBlockPeak = new LinkedList<>();
				ByteArraySegment prevSoundBlock = null;
				// This local flag shadows the field; the field is brought in line through
				// setCurrentlySending at the end of each pass.
				boolean currentlySending = false;
				long timeStartedBelowThreshold = -1L;

				// Zero makes the device check run on the very first pass.
				long lastDeviceCheckTimeMillis = 0L;
				float backgroundNoiseFloor = BACKGROUND_NOISE_FLOOR_INITIAL;
				float backgroundNoiseVariance = BACKGROUND_NOISE_VARIANCE_INITIAL;
				int backgroundNoiseExternalSampleCount = BACKGROUND_NOISE_EXTERNAL_SAMPLE_COUNT_INITIAL;

				SoundStream soundStream = null;
				try
					{
					while (!isStopping())
						{
						boolean deviceChanged = false;

						//Check whether we need to audit the device right now
						if (lastDeviceCheckTimeMillis < System.currentTimeMillis() - PERIODIC_DEVICE_RECHECK_MILLIS || lastDeviceCheckTimeMillis < lastUserSelectionTime)
							{
							SoundStream previousSoundStream = soundStream;

							//Give the user-selected device priority
							if (userSelectedDeviceID != null)
								{
								soundStream = tryChangeDeviceIfNotCurrent(userSelectedDeviceID, soundStream);
								}

							//Fall back to the default device if none is running
							if (runningDeviceID == null)
								{
								soundStream = tryChangeDeviceIfNotCurrent(tryGetDefaultDeviceID(), soundStream);
								}

							// Streams are compared as objects, so opening another device counts as
							// a change even when a segment is in progress.
							deviceChanged = !Extensions.equals(soundStream, previousSoundStream);
							lastDeviceCheckTimeMillis = System.currentTimeMillis();
							}

						//Send the last segment if we're changing devices
						if (deviceChanged && currentlySending)
							{
							// An empty LAST segment closes the open segment before data from a
							// different device arrives.
							sendSoundMessage(new ByteArraySegment(0), Messages.SegmentPosition.LAST, deflateEncoder);
							currentlySending = false;
							}

						//No device yet; wait until the next check
						if (soundStream == null)
							{
							//Go to sleep until whenever. Interruption will cause us to wake up early.
							waitUnlessSignaled(PERIODIC_DEVICE_RECHECK_MILLIS);
							continue;
							}

						//--- Blocking read ---
						final int bufferSize = 512;
						final int minBlockSize = 384;
						BufferSegment buffer = new BufferSegment(bufferSize);

						//--- Read until a large enough block is in ---
						while (!isStopping() && buffer.getCompletedCount() < minBlockSize)
							{
							int bytesRead = soundStream.read(buffer.getRemainingSegment());
							buffer.advance(bytesRead);

							if (buffer.getCompletedCount() < minBlockSize)
								{
								waitUnlessSignaled(10);
								continue;
								}
							}

						// Returning still runs the finally blocks, which release the device and
						// close the encoder.
						if (isStopping())
							return;

						//--- Got the whole block. Process the thing. ---

						ByteArraySegment soundBlock = buffer.getCompletedSegment();
						// Peak is the largest absolute sample divided by 128: a sample of -128
						// gives 1.0, one of 64 gives 0.5.
						float soundBlockPeak = calculateSoundLevel(soundBlock, getSoundFormat());
						long currentTimeMillis = System.currentTimeMillis();

						//Keep track of the maximum sound level and update our estimates of this maximum
						soundLevel = Math.max(soundLevel, soundBlockPeak);

						recentSoundBlockPeak.add(new Tuple.TuplePair<>(currentTimeMillis, soundBlockPeak));
						boolean maxPeakRemoved = false;
						// Entries older than 500 ms are dropped; if any dropped one held the
						// current maximum, the level is recomputed from what remains, which always
						// includes the block just added, so the queue is never empty there.
						while (!recentSoundBlockPeak.isEmpty() && recentSoundBlockPeak.peek().getItem1() < currentTimeMillis - MILLIS_TO_CONSIDER_SOUND_IS_LOUD)
							{
							maxPeakRemoved |= recentSoundBlockPeak.remove().getItem2() >= soundLevel;
							}
						if (maxPeakRemoved)
							{
							soundLevel = Collections.max(recentSoundBlockPeak, new Comparator<Tuple.TuplePair<Long, Float>>()
								{
								@Override
								public int compare(Tuple.TuplePair<Long, Float> one, Tuple.TuplePair<Long, Float> two)
									{
									return one.getItem2() > two.getItem2() ? 1 : (one.getItem2() < two.getItem2() ? -1 : 0);
									}
								}).getItem2();
							}

						//Sending is suppressed when muted, or when rendered sound could be picked up without echo cancellation
						boolean isSendingSuppressed = isMutedByUser || (!soundStream.hasEchoCancellation() && isSoundCurrentlyRenderedAloud);

						boolean shouldSend = !isSendingSuppressed;
						if (useDynamicNoiseThresholding)
							{
							//We don't send the background noise, but we do adjust the assumptions that we make about it before moving on
							if (soundBlockPeak < backgroundNoiseFloor)
								{
								//Pull the background noise floor downward fairly quickly
								backgroundNoiseFloor -= (BACKGROUND_NOISE_FLOOR_MAX_DOWNWARD_ADJUSTMENT_NUMERATOR / BACKGROUND_NOISE_FLOOR_MAX_DOWNWARD_ADJUSTMENT_DENOMINATOR) * (backgroundNoiseFloor - soundBlockPeak);
								}
							else if (soundBlockPeak > backgroundNoiseFloor)
								{
								//Raise the background noise floor only slowly for louder sounds
								backgroundNoiseFloor += (BACKGROUND_NOISE_FLOOR_MAX_UPWARD_ADJUSTMENT_NUMERATOR / BACKGROUND_NOISE_FLOOR_MAX_UPWARD_ADJUSTMENT_DENOMINATOR) * (soundBlockPeak - backgroundNoiseFloor);
								}

							//Update the standard deviation "count", but only when we see values that we believe to be mostly statistically representative of our background noise
							double backgroundNoiseStdDev = Math.sqrt(backgroundNoiseVariance / backgroundNoiseExternalSampleCount);
							double backgroundNoiseMostRestrictivePlausibleCutoffValue = backgroundNoiseFloor + backgroundNoiseStdDev * (currentlySending ? SOUND_LEVEL_CUTOFF : SOUND_LEVEL_CUTOFF + 0.25);
							// Blocks under the cutoff are treated as background: they refine the
							// variance estimate and are not sent.
							if (soundBlockPeak < backgroundNoiseMostRestrictivePlausibleCutoffValue)
								{
								float varianceCorrectionPart = soundBlockPeak - backgroundNoiseFloor;
								backgroundNoiseVariance += varianceCorrectionPart * varianceCorrectionPart;
								++backgroundNoiseExternalSampleCount;

								shouldSend = false;
								}

							traceSource.traceMessage("Captured %.3f sound level; Current noise floor is %.3f; Current noise stddev is %.3f; Current max sound level is %.3f", soundBlockPeak, backgroundNoiseFloor, backgroundNoiseStdDev, soundLevel);
							}
						else
							{
							// Without dynamic thresholding only a completely silent block is
							// skipped.
							if (soundBlockPeak == 0)
								{
								shouldSend = false;
								}
							}

						if (shouldSend)
							{
							if (!currentlySending)
								{
								// With no held block, the current block fades in and goes out as
								// FIRST; with one, the held block fades in as FIRST and the
								// current block follows as MIDDLE, so the segment starts one block
								// before the loud sound.
								if (prevSoundBlock == null)
									{
									rampSoundLevel(soundBlock, true, getSoundFormat());
									}
								else
									{
									rampSoundLevel(prevSoundBlock, true, getSoundFormat());
									sendSoundMessage(prevSoundBlock, Messages.SegmentPosition.FIRST, deflateEncoder);
									prevSoundBlock = null;

									currentlySending = true;
									}
								}

							sendSoundMessage(soundBlock, !currentlySending ? Messages.SegmentPosition.FIRST : Messages.SegmentPosition.MIDDLE, deflateEncoder);
							currentlySending = true;
							timeStartedBelowThreshold = -1;
							}
						else
							{
							if (currentlySending)
								{
								// The quiet timer starts at the first quiet block of a segment and
								// is cleared whenever a block is sent as sound.
								if (timeStartedBelowThreshold < 0)
									timeStartedBelowThreshold = currentTimeMillis;

								//Keep sending for a while after the sound drops, then fade out and end the segment
								if (isSendingSuppressed || currentTimeMillis - timeStartedBelowThreshold >= MILLIS_TO_CONTINUE_SENDING_AFTER_EVERYTHING_IS_QUIET)
									{
									// A suppression or 600 ms of quiet ends the segment with a
									// faded-out LAST block.
									rampSoundLevel(soundBlock, false, getSoundFormat());
									sendSoundMessage(soundBlock, Messages.SegmentPosition.LAST, deflateEncoder);

									currentlySending = false;
									}
								else
									{
									sendSoundMessage(soundBlock, Messages.SegmentPosition.MIDDLE, deflateEncoder);
									}
								}
							// A block that was neither sent nor captured while muted is kept, so
							// that the next segment can begin with it.
							else
								{
								prevSoundBlock = isSendingSuppressed ? null : soundBlock;
								}
							}

						// Publishes the local flag to the field, notifying the listener only when
						// it changed.
						setCurrentlySending(currentlySending);
						}
					}
				catch (Exception ex)
					{
					//Start over with a freshly opened device
					}
				finally
					{
					//Give up the running device
					tryChangeDeviceIfNotCurrent(null, soundStream);
					// The level reads zero while no session is capturing.
					soundLevel = 0;
					setCurrentlySending(false);
					}
				}
			}
		finally
			{
			Extensions.closeQuietly(deflateEncoder);
			}
		}

	/**
	 * Opens the new device before closing the old one, so a failed open keeps the old stream and
	 * running device ID and just returns the old stream.
	 */
	private SoundStream tryChangeDeviceIfNotCurrent(String newDeviceId, SoundStream oldSoundStream)
		{
		SoundStream newSoundStream = oldSoundStream;
		if (newDeviceId != runningDeviceID)
			{
			try
				{
				newSoundStream = newDeviceId == null ? null : openStream(newDeviceId, false);
				Extensions.closeQuietly(oldSoundStream);
				runningDeviceID = newDeviceId;
				listener.runningDeviceChanged();
				}
			catch (Exception ex)
				{
				newSoundStream = oldSoundStream;
				}
			}

		return newSoundStream;
		}

	private void sendSoundMessage(ByteArraySegment soundData, Messages.SegmentPosition position, SingleCallCoder encoder) throws IOException
		{
		// Converts in place, so the block's bytes are changed for good and it must not be measured
		// or sent again.
		for (int sampleIx = soundData.offset; sampleIx < soundData.offset + soundData.count; sampleIx += getSoundFormat().getBytesPerSample())
			{
			soundData.array[sampleIx] = convertToUnsignedSample(soundData.array[sampleIx]);
			}

		ByteArraySegment frameData;
		// An empty segment skips the encoder and is sent as zero frames with no data.
		if (soundData.count > 0)
			{
			BufferProducer writer = new BufferProducer(soundData.count);
			encoder.process(soundData, writer);
			writer.completeCurrent();
			frameData = Extensions.joinSegments(writer.getCompletedBuffers());
			}
		else
			{
			frameData = new ByteArraySegment(0);
			}

		Messages.ClientSoundMessage message = new Messages.ClientSoundMessage();
		message.segmentPosition = position;
		// The frame count comes from the raw byte count, not from the compressed size.
		message.frameCount = getSoundFormat().getNumFrames(soundData.count);
		message.frameData = frameData;

		messagePreparerListener.messageReady(message);
		traceSource.traceMessage("Sent %s segment", position);
		}

	private static float calculateSoundLevel(ByteArraySegment soundBlock, SoundFormat soundformat)
		{
		float soundLevel = 0;

		for (int sampleIx = soundBlock.offset; sampleIx < soundBlock.offset + soundBlock.count; sampleIx += soundformat.getBytesPerSample())
			{
			// The byte is promoted to int before taking the absolute value, so -128 gives 128
			// rather than overflowing.
			float sampleLevel = Math.abs(soundBlock.array[sampleIx]);
			if (sampleLevel > soundLevel)
				soundLevel = sampleLevel;
			}

		return soundLevel / 128;
		}

	private static byte convertToUnsignedSample(byte sample)
		{
		// Shifts signed 8-bit samples to unsigned: 0 becomes 128, -128 becomes 0, 127 becomes 255
		// when read as unsigned.
		return (byte) (sample - 128);
		}

	/**
	 * Ramping runs on signed samples before sendSoundMessage converts them, so scaling toward zero
	 * fades toward silence.
	 */
	private static void rampSoundLevel(ByteArraySegment soundBlock, boolean isFadeIn, SoundFormat soundformat)
		{
		int numFrames = soundformat.getNumFrames(soundBlock.count);

		int currentFrameIndex = -1;
		for (int sampleIx = soundBlock.offset; sampleIx < soundBlock.offset + soundBlock.count; sampleIx += soundformat.getBytesPerSample())
			{
			if (sampleIx % soundformat.getBytesPerFrame() == 0)
				currentFrameIndex++;

			// Each frame is scaled by its index over the frame count: for a 384-frame block, a
			// fade-in leaves frame 0 silent and halves frame 192, and a fade-out makes the last
			// frame silent.
			int multiplier = isFadeIn ? currentFrameIndex : numFrames - 1 - currentFrameIndex;
			soundBlock.array[sampleIx] = (byte) (soundBlock.array[sampleIx] * multiplier / numFrames);
			}
		}
	}
