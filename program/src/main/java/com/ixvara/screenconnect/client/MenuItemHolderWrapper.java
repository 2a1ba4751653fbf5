package com.ixvara.screenconnect.client;

/**
 * Holds menus, items and separators, as a popup menu or a menu does.
 */
public interface MenuItemHolderWrapper extends MenuHolderWrapper {

    public void removeAll();

    public void addMenuSeparator();

    public MenuItemWrapper addMenuItem(String commandString, boolean checkable, MenuItemListener listener, String text);

}
