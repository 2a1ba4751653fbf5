/*
 * Called before a menu may show, so its items can be rebuilt.
 */
package com.ixvara.screenconnect.client;

public interface MenuVisibilityListener {

    public void menuMayBecomeVisible(MenuWrapper menu);

}
