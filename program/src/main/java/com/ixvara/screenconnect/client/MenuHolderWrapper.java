package com.ixvara.screenconnect.client;

/**
 * Holds menus only, as a menu bar does.
 */
public interface MenuHolderWrapper extends MenuComponentWrapper {

    public MenuWrapper addMenu(Command command, String text);

}
