/*
 * Puts one TrayIcon interface over three implementations: NullTrayIcon, which does nothing, and
 * two java.awt.TrayIcon subclasses built by TrayIconFactory. Both subclasses share
 * AbstractTrayIcon's add, remove and INFO message. They differ only in the menu: AWTTrayIcon gives
 * the platform a native PopupMenu, while JTrayIcon shows a Swing JPopupMenu itself from mouse
 * events, inside one dialog shared by every JTrayIcon.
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

public class TrayIcons {

    public static interface TrayIcon {

        public void addToSystemTray() throws AWTException;

        public void removeFromSystemTray();

        public void displayMessage(String caption, String text);

        public void setToolTip(String tooltip);

        public MenuItemHolderWrapper getPopupMenuWrapper();

        public void addMouseListener(MouseListener listener);

    }

    /**
     * Every call does nothing and no mouse events are reported, so callers can use it like a real
     * icon without null checks.
     */
    public static class NullTrayIcon implements TrayIcon {

        public void addToSystemTray() throws AWTException {
        }

        public void removeFromSystemTray() {
        }

        public void displayMessage(String caption, String text) {

        }

        public void setToolTip(String tooltip) {
        }

        public MenuItemHolderWrapper getPopupMenuWrapper() {
            // Returns a new empty menu on each call; it is never shown.
            return ClientExtensions.wrapJPopupMenu(new JPopupMenu());
        }

        public void addMouseListener(MouseListener listener) {
        }


    }

    public static class TrayIconFactory {

        public static TrayIcon createJTrayIcon(Image image) {
            return new JTrayIcon(image);
        }

        public static TrayIcon createAWTTrayIcon(Image image) {
            return new AWTTrayIcon(image);
        }

    }

    private static abstract class AbstractTrayIcon extends java.awt.TrayIcon implements TrayIcon {

        public AbstractTrayIcon(Image image) {
            super(image);
        }

        public void addToSystemTray() throws AWTException {
            SystemTray.getSystemTray().add(this);
        }

        public void removeFromSystemTray() {
            SystemTray.getSystemTray().remove(this);
        }

        public void displayMessage(String caption, String text) {
            this.displayMessage(caption, text, java.awt.TrayIcon.MessageType.INFO);
        }

    }

    private static class AWTTrayIcon extends AbstractTrayIcon {

        public AWTTrayIcon(Image image) {
            super(image);
            // Setting a PopupMenu here keeps getPopupMenu non-null for the wrapper; the platform
            // opens it on its own popup trigger.
            this.setPopupMenu(new PopupMenu());
        }

        public MenuItemHolderWrapper getPopupMenuWrapper() {
            return ClientExtensions.wrapAWTMenu(this.getPopupMenu());
        }

    }

    private static class JTrayIcon extends AbstractTrayIcon {

        // undecorated dialog that hosts the Swing popup menu at the click position
        private static final JDialog DIALOG = new JDialog((Frame) null);
        static {
            // The dialog is static, so all JTrayIcon instances share it and it hosts one menu at a
            // time.
            DIALOG.setUndecorated(true);
            DIALOG.setAlwaysOnTop(true);
        }

        private JPopupMenu menu;

        public JTrayIcon(Image image) {
            super(image);
            this.menu = new JPopupMenu();
            this.menu.addPopupMenuListener(new TrayPopupListener());
            this.addMouseListener(new TrayMouseAdapter());
        }

        public MenuItemHolderWrapper getPopupMenuWrapper() {
            return ClientExtensions.wrapJPopupMenu(this.menu);
        }

        /**
         * Hides the shared dialog whether the menu closes or is cancelled, so the empty host
         * window does not linger.
         */
        private static final class TrayPopupListener implements javax.swing.event.PopupMenuListener {

            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                DIALOG.setVisible(false);
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
                DIALOG.setVisible(false);
            }

        }

        private final class TrayMouseAdapter extends MouseAdapter {

            private void showJPopupMenu(MouseEvent evt) {
                // The same check runs on press, release and click because platforms differ on
                // which of these is the popup trigger; other events are ignored.
                if (evt.isPopupTrigger()) {
                    // Tray mouse events carry screen coordinates. Subtracting the menu height puts
                    // the menu's bottom at the click: a click at y 1000 with a 150-pixel menu
                    // places the dialog at y 850.
                    DIALOG.setLocation(evt.getX(), evt.getY() - menu.getPreferredSize().height);
                    DIALOG.setVisible(true);
                    // The dialog is made visible first, because the menu needs a showing component
                    // to anchor to.
                    menu.show(DIALOG.getContentPane(), 0, 0);
                    DIALOG.toFront();
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                showJPopupMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showJPopupMenu(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                showJPopupMenu(e);
            }

        }

    }

    /**
     * Not instantiable; the class only groups the tray types.
     */
    private TrayIcons() {
    }

}
