package com.ixvara.screenconnect.client;

import com.ixvara.screenconnect.BitmapData;
import com.ixvara.screenconnect.Constants;
import com.ixvara.screenconnect.CoreRect;
import com.ixvara.screenconnect.EndPointManager;
import com.ixvara.screenconnect.EndPointStatus;
import com.ixvara.screenconnect.IncrementalScreenCapturer;
import com.ixvara.screenconnect.Messages;
import com.ixvara.screenconnect.RawBitmapData;
import com.ixvara.screenconnect.ScreenManager;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * The guest's screen capture: captures every screen with a Robot while the last SetCaptureMessage
 * asks for the screen, and hands the messages to the endpoint manager.
 */
public class GuestScreenCapture extends IncrementalScreenCapturer {

	private EndPointManager endPointManager;
	private long captureStateVersion;

	public GuestScreenCapture(ClientLauncher launcher) {
		super(launcher.getEndPointManager()::enqueueOutgoingMessage,
				() -> launcher.getEndPointManager().getOutgoingQueueDepth() > Constants.CaptureMaxQueueDepth, 100, 1000, 4);
		this.endPointManager = launcher.getEndPointManager();

		launcher.onMessage(Messages.SetCaptureMessage.class, message -> {
			if (Boolean.TRUE.equals(message.captureScreen))
				start();
			else
				ensureRunState(false, true);
		});
		launcher.onMessage(Messages.ViewportMessage.class, message -> setViewport(message.bounds));
		launcher.onMessage(Messages.ScreenCodecMessage.class, message -> setCodecID(message.codecID));
		launcher.onMessage(Messages.ResetCaptureStateMessage2.class, message -> {
			if (isRunning()) {
				ensureRunState(false, true);
				start();
			}
		});
		// A new connection starts with an empty queue, so a run cannot go on past its connection.
		launcher.onStatus(status -> {
			if (status != EndPointStatus.Connected)
				ensureRunState(false, false);
		});
	}

	private void start() {
		if (isRunning())
			return;
		// Each run keeps its own deflate streams, so the peers restart their renderers first.
		Messages.ResetCaptureStateMessage2 resetMessage = new Messages.ResetCaptureStateMessage2();
		resetMessage.captureStateVersion = ++captureStateVersion;
		endPointManager.enqueueOutgoingMessage(resetMessage);
		ensureRunState(true, false);
	}

	@Override
	protected ScreenManager[] createScreenManagers() throws Throwable {
		GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		ScreenManager[] screenManagers = new ScreenManager[devices.length];
		for (int i = 0; i < devices.length; i++)
			screenManagers[i] = new RobotScreenManager(devices[i]);
		return screenManagers;
	}

	/**
	 * Holds the last capture of one screen; bitmap coordinates are relative to the screen.
	 */
	private static class RobotScreenManager implements ScreenManager {

		private GraphicsDevice device;
		private Robot robot;
		private CoreRect bounds;
		private int[] pixels;

		RobotScreenManager(GraphicsDevice device) throws Exception {
			this.device = device;
			this.robot = new Robot(device);
		}

		public CoreRect captureScreen(CoreRect viewport) throws Throwable {
			CoreRect monitor = ClientExtensions.fromAwt(device.getDefaultConfiguration().getBounds());
			if (!monitor.equals(bounds)) {
				bounds = monitor;
				pixels = new int[monitor.width * monitor.height];
				// a viewport of the old layout is not captured; the caller sees the new bounds
				if (viewport != null)
					return monitor;
			}

			CoreRect grab = viewport == null ? new CoreRect(0, 0, monitor.width, monitor.height) : viewport;
			BufferedImage image = robot.createScreenCapture(new Rectangle(monitor.x + grab.x, monitor.y + grab.y, grab.width, grab.height));
			int[] imagePixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
			for (int y = 0; y < grab.height; y++)
				System.arraycopy(imagePixels, y * grab.width, pixels, (grab.y + y) * monitor.width + grab.x, grab.width);
			return monitor;
		}

		public BitmapData acquireBitmapData(CoreRect region) {
			return new RawBitmapData(region.x, region.y, region.width, region.height, pixels, region.y * bounds.width + region.x, bounds.width);
		}

		public void releaseBitmapData(BitmapData bitmapData) {
		}

		public void close() {
		}
	}
}
