/*
 * One menu item over any toolkit, with its enabled and checked state and a command string naming
 * its action.
 */
package com.ixvara.screenconnect.client;

import java.awt.event.ActionListener;

public interface MenuItemWrapper extends MenuComponentWrapper {

    public void setEnabled(boolean enabled);

    public void setChecked(boolean checked);

    /**
     * "<command>" or "<command>:<argument>"; see ClientExtensions.getCommand and getCommandArgument.
     */
    public String getCommandString();

    public void addActionListener(ActionListener listener);

}
