package com.ixvara.screenconnect.client;

public interface MenuWrapper extends MenuItemWrapper, MenuItemHolderWrapper {

    /**
     * The tray icon stands in for the menu's own visibility event where the toolkit has none (AWT).
     */
    public void addMenuListener(TrayIcons.TrayIcon trayIcon, MenuVisibilityListener listener);

}
