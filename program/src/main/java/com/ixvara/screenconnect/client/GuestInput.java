package com.ixvara.screenconnect.client;

import com.ixvara.screenconnect.CorePoint;
import com.ixvara.screenconnect.Messages;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;

/**
 * The guest's side of remote input: replays the host's mouse and keyboard with a Robot while the
 * last SetCaptureMessage allows input.
 */
public class GuestInput {

	private static final int[] LOCK_KEYS = { KeyEvent.VK_CAPS_LOCK, KeyEvent.VK_NUM_LOCK, KeyEvent.VK_SCROLL_LOCK };

	private Robot robot;
	private boolean allowInput;

	public GuestInput(ClientLauncher launcher) {
		try {
			this.robot = new Robot();
		} catch (AWTException e) {
			throw new IllegalStateException(e);
		}
		launcher.onMessage(Object.class, this::messageReceived);
	}

	private void messageReceived(Object message) {
		if (message instanceof Messages.SetCaptureMessage) {
			allowInput = Boolean.TRUE.equals(((Messages.SetCaptureMessage) message).allowInput);
		} else if (allowInput && message instanceof Messages.MouseMessage) {
			// desktop positions count from the top left of all screens
			Rectangle desktopBounds = ClientExtensions.getDesktopBounds();
			CorePoint position = ((Messages.MouseMessage) message).position;
			robot.mouseMove(desktopBounds.x + position.x, desktopBounds.y + position.y);

			if (message instanceof Messages.MouseButtonMessage) {
				Messages.MouseButtonMessage buttonMessage = (Messages.MouseButtonMessage) message;
				int button = ClientExtensions.getJavaMouseButton(buttonMessage.button);
				if (buttonMessage.upOrDown)
					robot.mouseRelease(button);
				else
					robot.mousePress(button);
			} else if (message instanceof Messages.MouseWheelMessage) {
				// Windows counts 120 a notch, positive away from the user; Java the other way round
				robot.mouseWheel(-((Messages.MouseWheelMessage) message).delta / 120);
			}
		} else if (allowInput && message instanceof Messages.KeyboardMessage2) {
			Messages.KeyboardMessage2 keyboardMessage = (Messages.KeyboardMessage2) message;
			int javaKeyCode = ClientExtensions.getJavaKeyCode(keyboardMessage.windowsKeyCode);
			if (!ClientExtensions.isLockKey(javaKeyCode) && keyboardMessage.locksActive != null)
				bringLocksInStep(keyboardMessage.locksActive);
			ClientExtensions.keyPressOrRelease(robot, javaKeyCode, !keyboardMessage.upOrDown);
		}
	}

	private void bringLocksInStep(int locksActive) {
		int guestLocksActive = ClientExtensions.tryGetLocksActive();
		if (((locksActive | guestLocksActive) & Messages.KeyLocks.Unknown) != 0)
			return;
		// bit i of locksActive is LOCK_KEYS[i]
		for (int i = 0; i < LOCK_KEYS.length; i++)
			if (((locksActive ^ guestLocksActive) & (1 << i)) != 0)
				ClientExtensions.keyPressAndRelease(robot, LOCK_KEYS[i]);
	}
}
