/*
 * Called with the menu item the user chose.
 */
package com.ixvara.screenconnect.client;

public interface MenuItemListener {

    public void menuItemSelected(MenuItemWrapper menuItem);

}
