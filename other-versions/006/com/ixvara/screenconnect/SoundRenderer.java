/*
 * Plays incoming compressed sound messages on an output device from a single worker thread. run
 * dequeues each message, finds or creates a StreamState with a LineRenderer for the message's
 * stream on the running device, inflates the data through a per-stream decoder and writes it,
 * padding with silence. Between messages it re-checks the device every 4 seconds, applies volume
 * changes, stops renderers whose written audio has played, and closes renderers idle for 30
 * seconds. Listener callbacks report renderers starting and stopping, and device changes.
 */
package com.ixvara.screenconnect;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@CaptureStateDependent
public abstract class SoundRenderer extends ThreadQueue<Messages.SoundMessage2> implements Services.SoundDeviceManager
{
	private TraceSource traceSource = Extensions.createTraceSource(getClass());

	public static interface Listener extends Services.SoundDeviceManagerListener
	{
		/**
		 * Called with true when the number of running renderers rises from 0, and with false when
		 * it falls back to 0.
		 */
		void renderingStartedOrStopped(boolean started, boolean playingAloud);
		/**
		 * Called for each StreamState whose line renderer starts or stops, with its current stream
		 * id.
		 */
		void rendererStartedOrStopped(boolean started, UUID streamID);
	}

	public static interface LineRenderer extends Closeable
	{
		void start() throws SoundException.DeviceInvalidatedException;
		void stop();
		void write(ByteArraySegment input) throws SoundException.DeviceInvalidatedException;

		long getFramesPlayed() throws SoundException.DeviceInvalidatedException;
		void setVolume(float volume) throws SoundException.DeviceInvalidatedException;
	}

	/**
	 * Used when no device is available: it accepts writes, plays nothing and always reports 0
	 * frames played.
	 */
	private static class NullLineRenderer implements LineRenderer
	{
		public void close() throws IOException {}
		public void start() {}
		public void stop() {}
		public void write(ByteArraySegment input) {}

		public long getFramesPlayed()
		{
			return 0;
		}

		public void setVolume(float volume) {}
	}

	private Listener listener;

	/**
	 * Written from other threads and read by the worker on each pass; volatile makes changes
	 * visible without locking.
	 */
	private volatile float volume = 1.0f;
	private volatile String userSelectedDeviceID = null;
	private volatile String runningDeviceID = null;

	public float getVolume()
	{
		return volume;
	}

	public void setVolume(float value)
	{
		volume = value;
	}

	public String getUserSelectedDeviceID()
	{
		return userSelectedDeviceID;
	}

	public void setUserSelectedDeviceID(String value)
	{
		userSelectedDeviceID = value;
	}

	public String getRunningDeviceID()
	{
		return runningDeviceID;
	}

	protected void setRunningDeviceID(String value)
	{
		runningDeviceID = value;
	}

	public SoundRenderer(Listener listener)
	{
		super(Thread.NORM_PRIORITY, false);
		this.listener = listener;
	}

	// return true if the specified device will render audio aloud - false if headphones, null if unknown
	protected Boolean doesDeviceRenderSoundAloud(String deviceID) throws SoundException.InvalidDeviceIDException
	{
		if (deviceID == null)
		{
			return false; // null render id indicates we're silently doing nothing, which is not playing aloud
		}
		return null;
	}

	/**
	 * Never returns true. A name with Headphones counts as not aloud only if it lacks Speakers, so
	 * "Headphones and Speakers" falls through to the later checks; a Headset name or one of the
	 * listed brands gives false, and anything else gives null.
	 */
	protected static Boolean doesDeviceNameIndicateAloudRendering(String name)
	{
		if (Extensions.containsAnyIgnoreCase(name, "Headphones") && !Extensions.containsAnyIgnoreCase(name, "Speakers"))
		{
			return false;
		}
		if (Extensions.containsAnyIgnoreCase(name, "Headset"))
		{
			return false;
		}
		if (Extensions.containsAnyIgnoreCase(name, "Plantronics", "Jabra", "Skullcandy", "Sennheiser", "Jawbone"))
		{
			return false;
		}
		return null;
	}

	protected abstract LineRenderer createLineRenderer(String deviceID) throws SoundException.InvalidDeviceIDException;

	private LineRenderer createLineRendererAndApplyCurrentSettings(String deviceID) throws SoundException
	{
		LineRenderer renderer;
		if (deviceID == null)
		{
			// null indicates a lack of sound device, which means we just silently do
			// nothing with any messages we get. simplifies the code quite a bit.
			renderer = new NullLineRenderer();
		}
		else
		{
			renderer = createLineRenderer(deviceID);
		}

		// Every new renderer, null or real, starts at the current volume, so the run loop only has
		// to push later changes.
		renderer.setVolume(volume);
		return renderer;
	}

	/**
	 * Bookkeeping for one renderer, owned by the worker thread; a state with a null streamID is a
	 * spare made by changeDevice and is claimed by the first message that finds no matching state.
	 */
	private class StreamState
	{
		public UUID streamID;
		public String deviceID;
		public final LineRenderer lineRenderer;
		public long framesWritten;
		/**
		 * -1 means no stop is pending; otherwise the renderer stops once getFramesPlayed reaches
		 * this count.
		 */
		public long stopAfterFrame = -1;
		public long lastActivityTime;
		public boolean isLineRendererRunning = false;

		public StreamState(UUID streamID, LineRenderer lineRenderer, String deviceID, long lastActivityTime)
		{
			this.streamID = streamID;
			this.lineRenderer = lineRenderer;
			this.deviceID = deviceID;
			this.lastActivityTime = lastActivityTime;
		}

		public StreamState(LineRenderer lineRenderer, String deviceID, long lastActivityTime)
		{
			this(null, lineRenderer, deviceID, lastActivityTime);
		}

		public StreamState(UUID streamID, LineRenderer lineRenderer, String deviceID)
		{
			this(streamID, lineRenderer, deviceID, 0);
		}
	}

	@Override
	protected void run() throws Throwable
	{
		// One decoder per stream id, kept across the device restarts of the outer loop and closed
		// only when run ends.
		Map<UUID, MultiCallCoder> inflators = new HashMap<UUID, MultiCallCoder>();

		try
		{
			ByteArraySegment silenceBuffer = createSilenceBuffer(300);
			ByteArraySegment shortSilenceBuffer = createSilenceBuffer(100);

			// Each outer pass starts with an empty state list; a SoundException ends the inner
			// loop, and the finally block tears everything down before the next pass.
			while (!isStopping())
			{
				List<StreamState> streamStates = new ArrayList<StreamState>();

				// the number of renderers active
				int runningStreamCount = 0;
				long lastRefreshDeviceTime = 0;
				boolean runningDeviceRendersAloud = false;
				float lastVolume = 1.0f;

				try
				{
					while (!isStopping())
					{
						if (lastRefreshDeviceTime < System.currentTimeMillis() - 4 * 1000)
						{
							String userSelectedRenderDeviceID = userSelectedDeviceID;

							// Only a user choice that differs from the running device triggers a
							// switch; on failure the error is traced and the current device stays.
							if (userSelectedRenderDeviceID != null && !Extensions.equals(userSelectedRenderDeviceID, runningDeviceID))
							{
								try
								{
									runningDeviceRendersAloud = changeDevice(userSelectedRenderDeviceID, streamStates);
								}
								catch (Exception e)
								{
									Constants.ExceptionTraceSource.traceException(e);
								}
							}

							// With no running device the default is tried; if that fails,
							// changeDevice(null) installs a silent renderer and leaves
							// runningDeviceID null, so the default is tried again 4 seconds later.
							if (runningDeviceID == null)
							{
								try
								{
									// we don't have a selected render id - just try to pick the default id
									runningDeviceRendersAloud = changeDevice(tryGetDefaultDeviceID(), streamStates);
								}
								catch (Exception e2)
								{
									// if we can't find the render id at all, just use a null line renderer:
									runningDeviceRendersAloud = changeDevice(null, streamStates);
								}
							}

							lastRefreshDeviceTime = System.currentTimeMillis();
						}

						float newVolume = volume;
						if (newVolume != lastVolume)
						{
							for (StreamState state : streamStates)
							{
								state.lineRenderer.setVolume(newVolume);
							}
							lastVolume = newVolume;
						}

						// The wait ends after 4 seconds while nothing plays, but after 10 ms while
						// any renderer runs, so stop marks are checked often; a null result skips
						// to the cleanup loop.
						Messages.SoundMessage2 message = dequeueItem(System.currentTimeMillis() + (runningStreamCount == 0 ? 4 * 1000 : 10));
						if (message != null)
						{
							final Messages.SoundMessage2 finalMessage = message;
							// A message goes to the state for its stream on the running device,
							// otherwise to an idle state on that device, which takes over its
							// stream id, otherwise to a new renderer.
							StreamState state = Extensions.firstOrDefault(streamStates, new Extensions.Predicate<StreamState>() { public boolean check(StreamState element) {
								return Extensions.equals(element.deviceID, runningDeviceID) && Extensions.equals(element.streamID, finalMessage.streamID); }});

							if (state == null)
							{
								state = Extensions.firstOrDefault(streamStates, new Extensions.Predicate<StreamState>() { public boolean check(StreamState element) {
									return Extensions.equals(element.deviceID, runningDeviceID) && !element.isLineRendererRunning; }});

								if (state != null)
								{
									state.streamID = message.streamID;
								}
							}

							if (state == null)
							{
								state = new StreamState(message.streamID, createLineRendererAndApplyCurrentSettings(runningDeviceID), runningDeviceID);
								streamStates.add(state);
							}

							// A FIRST segment on a renderer that is still draining clears its stop
							// mark, so playback continues without stopping the line.
							if (message.segmentPosition == Messages.SegmentPosition.FIRST)
							{
								if (state.isLineRendererRunning)
								{
									state.stopAfterFrame = -1;
								}
							}

							if (!state.isLineRendererRunning)
							{
								state.lineRenderer.start();
								write(state, shortSilenceBuffer);

								state.isLineRendererRunning = true;
								listener.rendererStartedOrStopped(true, state.streamID);

								if (runningStreamCount++ == 0)
								{
									listener.renderingStartedOrStopped(true, runningDeviceRendersAloud);
								}
							}

							MultiCallCoder inflator = Extensions.getFromMapAndCreateIfNull(inflators, message.streamID, new Extensions.Factory<MultiCallCoder>() { public MultiCallCoder createInstance() { return new DeflateDecoder(true); } });
							writeMessageData(message, state, inflator);

							if (message.segmentPosition == Messages.SegmentPosition.LAST)
							{
								// The mark is set before the 300 ms of silence is added, so the
								// renderer stops once the real audio has played while the silence
								// keeps it fed; framesWritten 4800 gives a mark of 4800, and the
								// stop comes when getFramesPlayed reaches 4800.
								state.stopAfterFrame = state.framesWritten;
								write(state, silenceBuffer);
							}
						}

						// Walking backwards lets remove(i) drop an entry without skipping the next
						// one.
						for (int i = streamStates.size() - 1; i >= 0; i--)
						{
							if (!streamStates.get(i).isLineRendererRunning && streamStates.get(i).lastActivityTime < System.currentTimeMillis() - 30 * 1000)
							{
								streamStates.get(i).lineRenderer.close();
								streamStates.remove(i);
							}
							else if (streamStates.get(i).isLineRendererRunning && streamStates.get(i).stopAfterFrame >= 0 && streamStates.get(i).lineRenderer.getFramesPlayed() >= streamStates.get(i).stopAfterFrame)
							{
								streamStates.get(i).lineRenderer.stop();
								streamStates.get(i).stopAfterFrame = -1;
								streamStates.get(i).isLineRendererRunning = false;
								streamStates.get(i).lastActivityTime = System.currentTimeMillis();

								listener.rendererStartedOrStopped(false, streamStates.get(i).streamID);
								if (--runningStreamCount == 0)
								{
									listener.renderingStartedOrStopped(false, runningDeviceRendersAloud);
								}
							}
						}
					}
				}
				catch (SoundException e)
				{
					// if a device is disconnected, we will try again
				}
				finally
				{
					// Every state is closed, and any that is still running first reports a stop;
					// runningDeviceID is then cleared so the next pass picks a device again.
					for (StreamState streamState : streamStates)
					{
						if (streamState.isLineRendererRunning)
						{
							listener.rendererStartedOrStopped(false, streamState.streamID);
						}

						streamState.lineRenderer.close();
					}

					if (runningStreamCount != 0)
					{
						listener.renderingStartedOrStopped(false, runningDeviceRendersAloud);
					}

					if (runningDeviceID != null)
					{
						runningDeviceID = null;
						listener.runningDeviceChanged();
					}
				}
			}
		}
		finally
		{
			for (MultiCallCoder inflator : inflators.values())
			{
				inflator.close();
			}
		}
	}

	private static ByteArraySegment createSilenceBuffer(int milliseconds)
	{
		byte[] buffer = new byte[SoundFormat.DEFAULT_RENDER_FORMAT.getNumBytesForMilliseconds(milliseconds)];
		Arrays.fill(buffer, (byte)128);
		return new ByteArraySegment(buffer);
	}

	// unlike most set methods, this is to be called only from the worker thread:
	private boolean changeDevice(String deviceID, List<StreamState> streamStates) throws SoundException
	{
		// Adds a spare state for the new device. States on the old device no longer match
		// runningDeviceID and get no new messages, but the cleanup loop still stops and closes
		// them by the same rules; an unknown aloud answer counts as aloud.
		LineRenderer lineRenderer = createLineRendererAndApplyCurrentSettings(deviceID);
		streamStates.add(new StreamState(lineRenderer, deviceID, System.currentTimeMillis()));

		runningDeviceID = deviceID;
		listener.runningDeviceChanged();

		// if runningDeviceRendersAloud is null, we really don't know, but let's try to make our best guess
		Boolean runningDeviceRendersAloud = doesDeviceRenderSoundAloud(deviceID);
		return runningDeviceRendersAloud == null ? true : runningDeviceRendersAloud;
	}

	/**
	 * Inflates in rounds: the decoder fills an array sized for frameCount frames, and the
	 * completed part is written before the next round reuses that array, until all input is
	 * consumed.
	 */
	private void writeMessageData(Messages.SoundMessage message, StreamState streamState, MultiCallCoder inflator) throws IOException, SoundException.DeviceInvalidatedException
	{
		BufferSegment inputBufferSegment = new BufferSegment(message.frameData);
		byte[] outputBuffer = new byte[SoundFormat.DEFAULT_RENDER_FORMAT.getNumBytes(message.frameCount)];

		while (inputBufferSegment.getRemainingCount() != 0)
		{
			BufferSegment outputBufferSegment = new BufferSegment(outputBuffer);
			inflator.process(inputBufferSegment, outputBufferSegment, Coder.FlushType.Sync);
			write(streamState, outputBufferSegment.getCompletedSegment());
		}

		traceSource.traceMessage("Rendered %s frames at segment position %s", message.frameCount, message.segmentPosition);
	}

	private static void write(StreamState streamState, ByteArraySegment data) throws SoundException.DeviceInvalidatedException
	{
		streamState.lineRenderer.write(data);
		// framesWritten grows by the byte count of every write, silence included, and the stop
		// mark is compared in that unit.
		streamState.framesWritten += data.count;
	}
}
