package com.ixvara.screenconnect.client;

import com.ixvara.screenconnect.Constants;
import com.ixvara.screenconnect.EndPointManager;
import com.ixvara.screenconnect.EndPointStatus;
import com.ixvara.screenconnect.Properties;

import java.awt.SystemTray;

/**
 * The guest's tray icon: its tool tip follows the connection status, its menu opens the status
 * window and closes the client. Where the desktop has no tray, or the user property says not to
 * show one, the icon is a NullTrayIcon.
 */
public class GuestTray implements MenuItemListener {

    private final EndPointManager endPointManager;
    private final TrayIcons.TrayIcon trayIcon;
    private final MenuItemHolderWrapper menu;
    private final StatusCommand statusCommand;

    public GuestTray(final ClientLauncher launcher) {
        this.endPointManager = launcher.getEndPointManager();
        String shouldDisplay = Properties.getUserProperty(Properties.SHOULD_DISPLAY_TRAY_ICON_FOR_GUEST);

        if ((shouldDisplay == null || Boolean.parseBoolean(shouldDisplay)) && SystemTray.isSupported()) {
            this.trayIcon = TrayIcons.TrayIconFactory.createJTrayIcon(ClientResources.getDefaultIcons().get(0));
        } else {
            this.trayIcon = new TrayIcons.NullTrayIcon();
        }

        this.menu = trayIcon.getPopupMenuWrapper();
        this.statusCommand = new StatusCommand(endPointManager);
        ClientExtensions.addMenuItem(menu, Command.Status, null, false, this);
        ClientExtensions.addMenuItem(menu, Command.Close, null, false, this);

        try {
            trayIcon.addToSystemTray();
        } catch (Exception ex) {
            Constants.ExceptionTraceSource.traceException(ex);
        }

        launcher.onStatus(this::statusChanged);
    }

    /**
     * The menu later parts add their commands to (after Status and Close).
     */
    public MenuItemHolderWrapper getMenu() {
        return menu;
    }

    public TrayIcons.TrayIcon getTrayIcon() {
        return trayIcon;
    }

    @Override
    public void menuItemSelected(final MenuItemWrapper menuItem) {
        switch (ClientExtensions.getCommand(menuItem)) {
            case Status:
                statusCommand.menuItemSelected(menuItem);
                break;
            case Close:
                endPointManager.ensureRunState(false, false);
                break;
            default:
                break;
        }
    }

    private void statusChanged(final EndPointStatus status) {
        trayIcon.setToolTip(ClientExtensions.getEndPointStatusString(endPointManager, true));

        if (status == EndPointStatus.Stopped) {
            trayIcon.removeFromSystemTray();
            statusCommand.close();
        }
    }
}
