/*
 * Plays incoming sound messages on this queue's own thread. Each data message is matched to a
 * capture stream, inflated by that stream's decoder, and written to a line renderer kept per
 * device and connection. Other threads set the volume and the user's device choice through
 * volatile fields, and the loop picks these up. It checks the device every 4 s, or right after a
 * new choice, and when no device is running it falls back to the default device and then to a null
 * renderer. Lines start on a stream's first data, stop once the frames written up to its last
 * segment have played, and close after 30 s idle; the listener is told of each change.
 */
package com.ixvara.screenconnect;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public abstract class SoundRenderer extends ThreadQueue<Messages.SoundMessage> implements Services.SoundDeviceManager
{
	private TraceSource traceSource = Extensions.createTraceSource(getClass());

	private SoundFormat soundFormat;
	private Listener listener;

	protected SoundRenderer(SoundFormat soundFormat, Listener listener)
	{
		// Normal priority, and the thread is not rerun after an exception.
		super(Thread.NORM_PRIORITY, false);

		this.soundFormat = soundFormat;
		this.listener = listener;
	}

	public SoundFormat getSoundFormat()
	{
		return soundFormat;
	}

	/**
	 * Read once per loop pass and pushed to every line only when it differs from the last value
	 * applied; new lines get it at creation.
	 */
	private volatile float volume = 1f;

	public float getVolume()
	{
		return volume;
	}

	public void setVolume(float volume)
	{
		this.volume = volume;
	}

	private volatile String userSelectedDeviceID = null;

	public String getUserSelectedDeviceID()
	{
		return userSelectedDeviceID;
	}

	// The selected device can change at any time, so always use a local variable when reading it.
	public void setUserSelectedDeviceID(String deviceID)
	{
		userSelectedDeviceID = deviceID;
		// A selection newer than the last device check makes the loop recheck on its next pass
		// instead of waiting up to 4 s.
		lastUserSelectionTime = System.currentTimeMillis();
	}

	/**
	 * Written by the render loop in changeDevice and when it resets, and read from other threads,
	 * hence volatile.
	 */
	private volatile String runningDeviceID = null;

	public String getRunningDeviceID()
	{
		return runningDeviceID;
	}

	protected void setRunningDeviceID(String deviceID)
	{
		runningDeviceID = deviceID;
	}

	/**
	 * Three-way answer: false for the null device, null when unknown; changeDevice counts unknown
	 * as aloud.
	 */
	protected Boolean doesDeviceRenderSoundAloud(String deviceID)
	{
		if (deviceID == null)
			return false;

		return null;
	}

	/**
	 * Only ever returns false or null, never true. For example "USB Headphones" gives false, while
	 * "Speakers/Headphones" passes all three checks and gives null.
	 */
	protected static Boolean doesDeviceNameIndicateAloudRendering(String deviceName)
	{
		// Any headphones should be considered to render sound privately, unless they also appear to be speakers.
		if (Extensions.containsAnyIgnoreCase(deviceName, "Headphones") && !Extensions.containsAnyIgnoreCase(deviceName, "Speakers"))
			return false;

		if (Extensions.containsAnyIgnoreCase(deviceName, "Headset"))
			return false;

		if (Extensions.containsAnyIgnoreCase(deviceName, "Plantronics", "Jabra", "Skullcandy", "Sennheiser", "Jawbone"))
			return false;

		return null;
	}

	private volatile long lastUserSelectionTime = 0;

	/**
	 * Called on the render thread from inside the loop.
	 */
	public static interface Listener extends Services.SoundDeviceManagerListener
	{
		void renderingStartedOrStopped(boolean started, boolean aloud);
		void rendererStartedOrStopped(boolean started, UUID connectionID);
	}

	public static interface LineRenderer extends Closeable
	{
		void start();
		void stop();
		/**
		 * May accept fewer bytes than offered; the return is the count taken, and write() below
		 * retries the rest.
		 */
		int write(ByteArraySegment data);
		/**
		 * Compared with LineState.framesWritten to find when a stream's last segment has finished
		 * playing.
		 */
		long getFramesPlayed();
		void setVolume(float volume);
	}

	protected abstract LineRenderer createLineRenderer(String deviceID);

	/**
	 * A null device ID gives a renderer that discards data. The volume is set here because the
	 * loop only pushes volume changes, not the current value, to lines.
	 */
	private LineRenderer createLineRendererAndApplyCurrentSettings(String deviceID)
	{
		LineRenderer lineRenderer;

		if (deviceID == null)
			lineRenderer = new NullLineRenderer();
		else
			lineRenderer = createLineRenderer(deviceID);

		lineRenderer.setVolume(volume);

		return lineRenderer;
	}

	private static class NullLineRenderer implements LineRenderer
	{
		@Override
		public void close() throws IOException
		{
		}

		@Override
		public void start()
		{
		}

		@Override
		public void stop()
		{
		}

		@Override
		public int write(ByteArraySegment data)
		{
			// Takes everything and plays nothing, so a writer waiting for its data to be taken
			// goes on.
			return data.count;
		}

		@Override
		public long getFramesPlayed()
		{
			return 0;
		}

		@Override
		public void setVolume(float volume)
		{
		}
	}

	@Override
	protected void run() throws Throwable
	{
		// Silence written after the last segment of a stream and before a line starts playing.
		ByteArraySegment discontinuitySeparatorSilence = createSilenceBuffer(100, getSoundFormat());
		ByteArraySegment jitterBufferSilence = createSilenceBuffer(100, getSoundFormat());

		// Keeps one StreamState per capture stream; closing a state closes its decoder.
		CaptureStreamManager<StreamState> captureStreamManager = new CaptureStreamManager.MultiCaptureStreamManager<StreamState>(new CaptureStreamManager.StreamStateLifeCycleManager<StreamState>()
		{
			@Override
			public StreamState create()
			{
				return new StreamState();
			}

			@Override
			public void close(StreamState streamState)
			{
				Extensions.closeQuietly(streamState.coder);
			}
		});

		try
		{
			// Each pass of this outer loop starts with fresh line state; a failure inside ends the
			// pass and the next one rebuilds from scratch.
			while (!isStopping())
			{
				List<LineState> lineStates = new ArrayList<LineState>();
				int activeRendererCount = 0;
				long lastDeviceCheckTime = 0;
				// Reflects the device picked by the latest changeDevice call and is passed to the
				// listener when rendering starts or stops.
				boolean isAloud = false;
				float oldVolume = 1;

				try
				{
					while (!isStopping())
					{
						// Rechecks every 4 s, or at once after the user picks a device.
						if (lastDeviceCheckTime < System.currentTimeMillis() - 4000 || lastDeviceCheckTime < lastUserSelectionTime)
						{
							String selectedID = userSelectedDeviceID;

							if (selectedID != null && !Extensions.equals(selectedID, runningDeviceID))
							{
								try
								{
									// Changing the device will add a placeholder LineState to hold the new device, but the actual line renderers are not started until we receive a stream.
									isAloud = changeDevice(selectedID, lineStates);
								}
								catch (Exception e)
								{
									Constants.ExceptionTraceSource.traceException(e);
								}
							}

							// Still none running means nothing was selected or the selection
							// failed, so the default device is tried.
							if (runningDeviceID == null)
							{
								try
								{
									isAloud = changeDevice(tryGetDefaultDeviceID(), lineStates);
								}
								catch (Exception e)
								{
									// If default device retrieval fails, try the null device instead.
									isAloud = changeDevice(null, lineStates);
								}
							}

							lastDeviceCheckTime = System.currentTimeMillis();
						}

						float newVolume = volume;

						if (newVolume != oldVolume)
						{
							for (LineState lineState : lineStates)
								lineState.lineRenderer.setVolume(newVolume);

							oldVolume = newVolume;
						}

						// Wait only briefly while something is playing so volume changes and stops are applied promptly.
						long waitUntilTickCount = System.currentTimeMillis() + (activeRendererCount == 0 ? 4000 : 10);
						Messages.SoundMessage soundMessage = dequeueItem(waitUntilTickCount);

						if (soundMessage != null)
						{
							final StreamState streamState = captureStreamManager.getStreamState(soundMessage);

							if (streamState != null)
							{
								Messages.SoundDataMessage dataMessage = Extensions.as(soundMessage, Messages.SoundDataMessage.class);
								Messages.SoundStreamInfoMessage streamInfoMessage = Extensions.as(soundMessage, Messages.SoundStreamInfoMessage.class);

								if (dataMessage != null)
								{
									// Prefers the line already bound to this connection on the
									// running device; failing that, claims an idle line on that
									// device, such as the placeholder from changeDevice; failing
									// both, creates a new one.
									LineState lineState = Extensions.firstOrDefault(lineStates, new Delegates.Predicate<LineState>()
									{
										@Override
										public boolean test(LineState obj)
										{
											return Extensions.equals(obj.deviceID, runningDeviceID) && Extensions.equals(obj.connectionID, streamState.connectionID);
										}
									});

									if (lineState == null)
									{
										lineState = Extensions.firstOrDefault(lineStates, new Delegates.Predicate<LineState>()
										{
											@Override
											public boolean test(LineState obj)
											{
												return Extensions.equals(obj.deviceID, runningDeviceID) && !obj.isLineRendererRunning;
											}
										});

										if (lineState != null)
											lineState.connectionID = streamState.connectionID;
									}

									if (lineState == null)
										lineStates.add(lineState = new LineState(streamState.connectionID, createLineRendererAndApplyCurrentSettings(runningDeviceID), runningDeviceID));

									// A new stream's first segment on a line still playing cancels
									// the pending stop left by the previous stream's last segment,
									// so playback is not cut off.
									if (dataMessage.segmentPosition == Messages.SegmentPosition.FIRST && lineState.isLineRendererRunning)
										lineState.stopAfterFrame = -1;

									if (!lineState.isLineRendererRunning)
									{
										lineState.lineRenderer.start();
										// The silence gives the device 100 ms of buffered audio
										// before real frames arrive.
										write(lineState, jitterBufferSilence);

										lineState.isLineRendererRunning = true;
										listener.rendererStartedOrStopped(true, lineState.connectionID);

										// Only the first line to become active reports that
										// rendering as a whole has started.
										if (activeRendererCount++ == 0)
											listener.renderingStartedOrStopped(true, isAloud);
									}

									// Created on first data and kept for the stream's life, so
									// decoding continues across its messages.
									if (streamState.coder == null)
										streamState.coder = new DeflateDecoder(true);

									writeMessageData(dataMessage, getSoundFormat(), lineState, streamState.coder);

									if (dataMessage.segmentPosition == Messages.SegmentPosition.LAST)
									{
										// Make a note as to when we should quit playing. We'll check this in the loop below.
										lineState.stopAfterFrame = lineState.framesWritten;

										write(lineState, discontinuitySeparatorSilence);
									}
								}
								else if (streamInfoMessage != null)
								{
									streamState.connectionID = streamInfoMessage.serverPopulatedConnectionID;
								}
							}
						}

						// Walks backwards so removing an entry does not shift the indexes still to
						// be visited.
						for (int i = lineStates.size() - 1; i >= 0; i--)
						{
							// Idle lines, including those left on a previous device, are closed
							// after 30 s without activity.
							if (!lineStates.get(i).isLineRendererRunning && lineStates.get(i).lastActivityTime < System.currentTimeMillis() - 30000)
							{
								lineStates.get(i).lineRenderer.close();
								lineStates.remove(i);
							}
							else if (lineStates.get(i).isLineRendererRunning && lineStates.get(i).stopAfterFrame >= 0)
							{
								// Stops a line once the device has played every frame up to the
								// stop point; the last active line to stop also reports that
								// rendering has stopped.
								if (lineStates.get(i).lineRenderer.getFramesPlayed() >= lineStates.get(i).stopAfterFrame)
								{
									lineStates.get(i).lineRenderer.stop();
									lineStates.get(i).stopAfterFrame = -1;
									lineStates.get(i).isLineRendererRunning = false;
									lineStates.get(i).lastActivityTime = System.currentTimeMillis();
									listener.rendererStartedOrStopped(false, lineStates.get(i).connectionID);

									if (--activeRendererCount == 0)
										listener.renderingStartedOrStopped(false, isAloud);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
				}
				finally
				{
					// Reached when stopping or after an exception: every line is closed and the
					// listener is told that each running renderer stopped.
					for (LineState lineState : lineStates)
					{
						if (lineState.isLineRendererRunning)
							listener.rendererStartedOrStopped(false, lineState.connectionID);

						lineState.lineRenderer.close();
					}

					if (activeRendererCount != 0)
						listener.renderingStartedOrStopped(false, isAloud);

					if (runningDeviceID != null)
					{
						// Clearing it makes the next outer pass choose a device again.
						runningDeviceID = null;
						listener.runningDeviceChanged();
					}
				}
			}
		}
		finally
		{
			captureStreamManager.close();
		}
	}

	private static ByteArraySegment createSilenceBuffer(int lengthMilliseconds, SoundFormat soundFormat)
	{
		// Sized by the format for the requested milliseconds, 100 ms at both call sites.
		byte[] silence = new byte[soundFormat.getNumBytesForMilliseconds(lengthMilliseconds)];
		Arrays.fill(silence, (byte)0x80);
		return new ByteArraySegment(silence);
	}

	/**
	 * Adds an unassigned placeholder line for the new device and makes it the running one; lines
	 * on the old device stay until they stop and expire. If creating the renderer throws, nothing
	 * changes. Returns whether sound is aloud, counting unknown as aloud.
	 */
	private boolean changeDevice(final String newDeviceID, List<SoundRenderer.LineState> lineStates)
	{
		LineRenderer newLineRenderer = createLineRendererAndApplyCurrentSettings(newDeviceID);

		lineStates.add(new LineState(newLineRenderer, newDeviceID, System.currentTimeMillis()));

		runningDeviceID = newDeviceID;
		listener.runningDeviceChanged();

		Boolean doesRenderAloud = doesDeviceRenderSoundAloud(newDeviceID);
		return doesRenderAloud == null ? true : doesRenderAloud;
	}

	private class StreamState
	{
		public UUID connectionID;
		/**
		 * Per-stream decoder, created on the stream's first data message.
		 */
		public MultiCallCoder coder;
	}

	private class LineState
	{
		public UUID connectionID; // Null for a placeholder created on device change until a stream is assigned to it.
		public final LineRenderer lineRenderer;
		public String deviceID;
		/**
		 * Counts every frame the renderer accepted, silence included.
		 */
		public long framesWritten;
		/**
		 * -1 means no stop is pending; otherwise the framesWritten value at which playback should
		 * stop.
		 */
		public long stopAfterFrame = -1;
		/**
		 * Basis for the 30 s idle expiry. Lines created for a stream get 0 but are started at
		 * once.
		 */
		public long lastActivityTime;
		public boolean isLineRendererRunning = false;

		public LineState(UUID connectionID, LineRenderer lineRenderer, String deviceID, long lastActivityTime)
		{
			this.connectionID = connectionID;
			this.lineRenderer = lineRenderer;
			this.deviceID = deviceID;
			this.lastActivityTime = lastActivityTime;
		}

		public LineState(LineRenderer lineRenderer, String deviceID, long lastActivityTime)
		{
			this(null, lineRenderer, deviceID, lastActivityTime);
		}

		public LineState(UUID connectionID, LineRenderer lineRenderer, String deviceID)
		{
			this(connectionID, lineRenderer, deviceID, 0);
		}
	}

	private void writeMessageData(Messages.SoundDataMessage soundDataMessage, SoundFormat soundFormat, LineState lineState, MultiCallCoder coder) throws IOException
	{
		BufferSegment encodedBufferSegment = new BufferSegment(soundDataMessage.frameData);
		// Room for one message's frameCount frames of decoded audio.
		byte[] array = new byte[soundFormat.getNumBytes(soundDataMessage.frameCount)];

		// Each pass inflates as much of the input as fits, with a sync flush, writes what was
		// produced, and repeats until the input is used up or the thread is stopping.
		while (!isStopping() && encodedBufferSegment.getRemainingCount() != 0)
		{
			BufferSegment decodedBufferSegment = new BufferSegment(array);
			coder.process(encodedBufferSegment, decodedBufferSegment, Coder.FlushType.Sync);
			write(lineState, decodedBufferSegment.getCompletedSegment());
		}

		traceSource.traceMessage("Rendered %s frames at segment position %s", soundDataMessage.frameCount, soundDataMessage.segmentPosition);
	}

	/**
	 * Blocks until the renderer has taken all of the data, retrying every 10 ms or sooner when
	 * signaled; stopping abandons the rest.
	 */
	private void write(LineState lineState, ByteArraySegment data)
	{
		BufferSegment decodedBufferSegment = new BufferSegment(data);

		while (!isStopping())
		{
			int written = lineState.lineRenderer.write(decodedBufferSegment.getRemainingSegment());
			decodedBufferSegment.advance(written);
			lineState.framesWritten += getSoundFormat().getNumFrames(written);

			if (decodedBufferSegment.getRemainingCount() == 0)
				break;

			waitUnlessSignaled(10);
		}
	}
}
