package com.ixvara.screenconnect.client;

import com.ixvara.screenconnect.EndPointManager;

import javax.swing.JMenuBar;

/**
 * The status command of the client's menus (guest tray, host window): shows the one StatusFrame of
 * the manager, which hides when the user closes it and closes with the client.
 */
public class StatusCommand implements MenuItemListener {

    private final EndPointManager endPointManager;
    private StatusFrame statusFrame;

    public StatusCommand(final EndPointManager endPointManager) {
        this.endPointManager = endPointManager;
    }

    /**
     * Adds the Session menu holding the status command to a window's menu bar and returns it for
     * the window's other commands.
     */
    public MenuWrapper addSessionMenu(final JMenuBar menuBar) {
        MenuWrapper menu = ClientExtensions.addMenu(ClientExtensions.wrapJMenuBar(menuBar), Command.Session);
        ClientExtensions.addMenuItem(menu, Command.Status, null, false, this);
        return menu;
    }

    @Override
    public synchronized void menuItemSelected(final MenuItemWrapper menuItem) {
        if (statusFrame == null) {
            statusFrame = new StatusFrame(endPointManager);
        }

        statusFrame.setVisible(true);
    }

    public synchronized void close() {
        if (statusFrame != null) {
            statusFrame.close();
        }
    }
}
