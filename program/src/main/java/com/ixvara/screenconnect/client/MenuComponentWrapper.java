package com.ixvara.screenconnect.client;

/**
 * A menu part whose child items can be walked, whatever toolkit holds them.
 */
public interface MenuComponentWrapper {

    public int getItemCount();

    /**
     * Null where the child is no menu item, such as a separator.
     */
    public MenuItemWrapper getItem(int index);

}
