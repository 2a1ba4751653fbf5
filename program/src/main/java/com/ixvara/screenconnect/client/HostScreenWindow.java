/*
 * Shows the guest's screen in a scrollable panel and sends the host's mouse and keyboard input to
 * the guest. Incoming ScreenMessages go to a ScreenRenderer whose only render target is the panel.
 * A DesktopSizeMessage2 resizes the panel's image and asks for a viewport covering the whole
 * desktop. A ResetCaptureStateMessage2 restarts the renderer. Closing the window stops the
 * renderer, the status command and the endpoint manager.
 */
package com.ixvara.screenconnect.client;

import com.ixvara.screenconnect.BitmapData;
import com.ixvara.screenconnect.Blittable;
import com.ixvara.screenconnect.Constants;
import com.ixvara.screenconnect.CorePoint;
import com.ixvara.screenconnect.CoreRect;
import com.ixvara.screenconnect.CoreSize;
import com.ixvara.screenconnect.EndPointManager;
import com.ixvara.screenconnect.Messages;
import com.ixvara.screenconnect.RawBitmapData;
import com.ixvara.screenconnect.ScreenRenderer;

import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The host's window onto the guest's screen: its panel is the render target of a ScreenRenderer.
 */
public class HostScreenWindow extends JFrame implements ScreenRenderer.RenderTargetProvider {

	private static final long serialVersionUID = 1L;

	private EndPointManager endPointManager;
	private ScreenPanel screenPanel;
	private ScreenRenderer screenRenderer;
	private StatusCommand statusCommand;
	private MenuWrapper sessionMenu;

	public HostScreenWindow(ClientLauncher launcher) {
		this.endPointManager = launcher.getEndPointManager();
		this.screenPanel = new ScreenPanel();
		// The renderer gets this window as its RenderTargetProvider, so it draws into screenPanel
		// through getRenderTargets.
		this.screenRenderer = new ScreenRenderer(0, this);
		this.statusCommand = new StatusCommand(endPointManager);

		setJMenuBar(new JMenuBar());
		// sessionMenu must be set before HostFileSender is built, because that constructor adds
		// Send Files to it.
		sessionMenu = statusCommand.addSessionMenu(getJMenuBar());
		new HostFileSender(launcher, this);
		add(new JScrollPane(screenPanel));
		setSize(ClientExtensions.toAwt(Constants.ScreenPanelDefaultSize));
		// Disposing on close is what fires windowClosed, which runs the shutdown below.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				screenRenderer.ensureRunState(false, false);
				statusCommand.close();
				endPointManager.ensureRunState(false, false);
			}
		});
		ClientExtensions.setIconImages(this);

		MouseAdapter mouseSender = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				endPointManager.enqueueOutgoingMessage(new Messages.MouseMessage(getPosition(e)));
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				// A drag sends plain position updates; the button state travels in the separate
				// press and release messages.
				mouseMoved(e);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// Pressing a button gives the panel focus, so that key events reach the key
				// listener below.
				screenPanel.requestFocusInWindow();
				sendButton(e, false);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				sendButton(e, true);
			}

			// One notch toward the user gives a rotation of 1, and so a delta of -120.
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// 120 a notch, positive away from the user as on Windows
				endPointManager.enqueueOutgoingMessage(new Messages.MouseWheelMessage(getPosition(e), -e.getWheelRotation() * 120));
			}

			// upOrDown is true for a release and false for a press, as in sendKey.
			private void sendButton(MouseEvent e, boolean upOrDown) {
				endPointManager.enqueueOutgoingMessage(new Messages.MouseButtonMessage(getPosition(e), ClientExtensions.getWindowsMouseButton(e.getButton()), upOrDown));
			}
		};
		screenPanel.addMouseListener(mouseSender);
		screenPanel.addMouseMotionListener(mouseSender);
		screenPanel.addMouseWheelListener(mouseSender);
		screenPanel.setFocusable(true);
		// Tab and its kin go to the guest too
		screenPanel.setFocusTraversalKeysEnabled(false);
		screenPanel.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				sendKey(e, false);
			}

			@Override
			public void keyReleased(KeyEvent e) {
				sendKey(e, true);
			}
		});

		launcher.onMessage(Messages.ScreenMessage.class, screenRenderer::enqueueItem);
		launcher.onMessage(Messages.DesktopSizeMessage2.class, this::desktopSizeChanged);
		// the guest starts a new capture run with new deflate streams
		launcher.onMessage(Messages.ResetCaptureStateMessage2.class, message -> {
			// The renderer is closed and run again, so it starts fresh for the guest's new capture
			// run.
			screenRenderer.close();
			screenRenderer.ensureRunState(true, true);
		});

		screenRenderer.ensureRunState(true, true);
		setVisible(true);
	}

	/**
	 * The menu of the window's commands (Status, and those later parts add).
	 */
	public MenuWrapper getSessionMenu() {
		return sessionMenu;
	}

	// the view is not scaled, so a panel position is the desktop position
	private static CorePoint getPosition(MouseEvent e) {
		return new CorePoint(e.getX(), e.getY());
	}

	private void sendKey(KeyEvent e, boolean upOrDown) {
		Messages.KeyboardMessage2 message = new Messages.KeyboardMessage2();
		message.keyboardLayoutID = ClientExtensions.getKeyboardLayoutID();
		message.windowsKeyCode = ClientExtensions.getWindowsKeyCode(e.getKeyCode());
		message.javaKeyCode = e.getKeyCode();
		// Only a press with a defined character carries text. Releases, and keys such as Shift,
		// send "" and so a count of 0, while pressing A sends "a" or "A" with a count of 1.
		message.charsProducedOrBuffered = upOrDown || e.getKeyChar() == KeyEvent.CHAR_UNDEFINED ? "" : String.valueOf(e.getKeyChar());
		message.charProducedCount = message.charsProducedOrBuffered.length();
		message.modifiersDown = ClientExtensions.getModifiersDown(e);
		// The host's lock states ride along with every key, so the guest can toggle its own lock
		// keys to match.
		message.locksActive = ClientExtensions.tryGetLocksActive();
		message.upOrDown = upOrDown;
		endPointManager.enqueueOutgoingMessage(message);
	}

	public Blittable[] getRenderTargets() {
		return new Blittable[] { screenPanel };
	}

	private void desktopSizeChanged(Messages.DesktopSizeMessage2 message) {
		screenPanel.setImageSize(message.size);
		Messages.ViewportMessage viewportMessage = new Messages.ViewportMessage();
		// The viewport is the whole desktop: a 1920x1080 size gives bounds 0,0,1920,1080.
		viewportMessage.bounds = new CoreRect(0, 0, message.size.width, message.size.height);
		endPointManager.enqueueOutgoingMessage(viewportMessage);
	}

	/**
	 * Shows an image the size of the guest's desktop; the renderer writes into its pixels.
	 */
	static class ScreenPanel extends JPanel implements Blittable {

		private static final long serialVersionUID = 1L;

		private BufferedImage image;

		/**
		 * The image is swapped at once under the lock. Sizing, layout and repaint are deferred to
		 * the event thread, and the old pixels are dropped.
		 */
		synchronized void setImageSize(CoreSize size) {
			image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setPreferredSize(ClientExtensions.toAwt(size));
					revalidate();
					repaint();
				}
			});
		}

		synchronized BufferedImage getImage() {
			return image;
		}

		public synchronized BitmapData acquireBitmapData(CoreRect bounds) {
			// Returns null unless the bounds lie wholly inside the image. In a 100x100 image,
			// bounds 90,0,20,10 intersect to 90,0,10,10, which is not equal, so the request is
			// refused.
			if (image == null || !bounds.equals(bounds.intersection(new CoreRect(0, 0, image.getWidth(), image.getHeight()))))
				return null;
			int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
			// The bitmap shares the image's own pixel array. Its offset is the region's top-left
			// index in row-major order, with the image width as stride: 10,5 in a 100-wide image
			// gives 5*100+10 = 510.
			return new RawBitmapData(bounds.x, bounds.y, bounds.width, bounds.height, pixels, bounds.y * image.getWidth() + bounds.x, image.getWidth());
		}

		public void releaseBitmapData(BitmapData bitmapData) {
			// Only the written region is repainted.
			repaint(bitmapData.getX(), bitmapData.getY(), bitmapData.getWidth(), bitmapData.getHeight());
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			// getImage reads under the lock, because setImageSize can swap the image from another
			// thread.
			BufferedImage currentImage = getImage();
			if (currentImage != null)
				g.drawImage(currentImage, 0, 0, null);
		}
	}
}
