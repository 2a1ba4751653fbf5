/*
 * Presents a system-tray icon through one interface with three implementations: one that uses a
 * native AWT popup menu, one that shows a Swing popup menu inside a shared undecorated dialog, and
 * one that does nothing. Callers fill the menu through the wrapper from getPopupMenuWrapper and
 * then call addToSystemTray. The Swing variant opens its menu from its own mouse listener and
 * hides the dialog again from a popup-menu listener.
 */
package com.ixvara.screenconnect.client;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public interface TrayIcon {
	void addToSystemTray() throws AWTException;
	
	void removeFromSystemTray();
	
	void displayMessage(String caption, String text);
	
	void setToolTip(String tooltip);

	MenuItemHolderWrapper getPopupMenuWrapper();
	
	void addMouseListener(MouseListener listener);
	
	/**
	 * Shared base for both real icons. The two-argument displayMessage always shows an INFO-type
	 * message.
	 */
	abstract static class AbstractTrayIcon extends java.awt.TrayIcon implements TrayIcon {
		public AbstractTrayIcon(final Image image) {
			super(image);
		}

		@Override
		public void addToSystemTray() throws AWTException {
			// registers icon with system tray
			SystemTray.getSystemTray().add(this);
		}

		@Override
		public void removeFromSystemTray() {
			// removes icon from system tray
			SystemTray.getSystemTray().remove(this);
		}

		@Override
		public void displayMessage(final String caption, final String text) {
			displayMessage(caption, text, MessageType.INFO);
		}
	}

	public static class AWTTrayIcon extends AbstractTrayIcon {
		public AWTTrayIcon(final Image image) {
			super(image);

			// Installs an empty native menu so that getPopupMenu returns a menu for the wrapper to
			// fill.
			setPopupMenu(new PopupMenu());
		}

		@Override
		public MenuItemHolderWrapper getPopupMenuWrapper() {
			return ClientExtensions.wrapAWTMenu(getPopupMenu());
		}
	}
	
	public static class JTrayIcon extends AbstractTrayIcon {
		/**
		 * One dialog is shared by every JTrayIcon instance. It gives the JPopupMenu a visible
		 * Swing component to open on, because a tray icon is not a Swing component.
		 */
		private static final JDialog DIALOG = new JDialog((Frame) null);

		private JPopupMenu menu = new JPopupMenu();

		static {
			// invisible host window for the swing popup menu
			DIALOG.setUndecorated(true);
			DIALOG.setAlwaysOnTop(true);
		}

		public JTrayIcon(final Image image) {
			super(image);

			menu.addPopupMenuListener(new TrayPopupListener());
			addMouseListener(new TrayMouseAdapter());
		}

		@Override
		public MenuItemHolderWrapper getPopupMenuWrapper() {
			return ClientExtensions.wrapJPopupMenu(menu);
		}
		
		private final class TrayMouseAdapter extends MouseAdapter {
			private void showJPopupMenu(final MouseEvent evt) {
				// Different platforms set the popup trigger on press or on release, so the press,
				// release and click handlers all route through here.
				if (evt.isPopupTrigger()) {
					// Tray mouse coordinates are relative to the screen. The dialog is raised by
					// the menu's height so that the menu's bottom edge meets the click: a click at
					// y=800 with a 120-pixel menu puts the dialog at y=680.
					DIALOG.setLocation(evt.getX(), evt.getY() - menu.getPreferredSize().height);
					DIALOG.setVisible(true);
					menu.show(DIALOG.getContentPane(), 0, 0);
					DIALOG.toFront();
				}
			}

			@Override
			public void mousePressed(final MouseEvent evt) {
				showJPopupMenu(evt);
			}

			@Override
			public void mouseReleased(final MouseEvent evt) {
				showJPopupMenu(evt);
			}

			@Override
			public void mouseClicked(final MouseEvent evt) {
				showJPopupMenu(evt);
			}
		}
		
		private static final class TrayPopupListener implements PopupMenuListener {
			@Override
			public void popupMenuWillBecomeVisible(final PopupMenuEvent evt) {
				// no-op
			}

			/**
			 * Hides the host dialog whenever the menu closes, so no empty window stays on screen.
			 */
			@Override
			public void popupMenuWillBecomeInvisible(final PopupMenuEvent evt) {
				// hides the dialog again
				DIALOG.setVisible(false);
			}

			@Override
			public void popupMenuCanceled(final PopupMenuEvent evt) {
				// hides the dialog again
				DIALOG.setVisible(false);
			}
		}
	}

	/**
	 * Lets callers skip null checks when no tray is used. getPopupMenuWrapper builds a new menu on
	 * each call, so items added through it are never shown.
	 */
	public static class NullTrayIcon implements TrayIcon {

		@Override
		public void addToSystemTray() throws AWTException {
			// no-op
		}

		@Override
		public void removeFromSystemTray() {
			// no-op
		}

		@Override
		public void displayMessage(String caption, String text) {
			// no-op
		}

		@Override
		public void setToolTip(String tooltip) {
			// no-op
		}

		@Override
		public MenuItemHolderWrapper getPopupMenuWrapper() {
			return ClientExtensions.wrapJPopupMenu(new JPopupMenu());
		}

		@Override
		public void addMouseListener(MouseListener listener) {
			// no-op
		}
		
	}
}
