/*
 * Tests the ClientExtensions menu helpers over Swing menus. An item's command and its optional
 * argument must read back apart. Walking a menu bar must list menus and items in order without
 * separators. NONE ignores selections, since no test clicks anything.
 */
package com.ixvara.screenconnect.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.jupiter.api.Test;

class ClientMenusTest {

    private static final MenuItemListener NONE = new MenuItemListener() {
        @Override
        public void menuItemSelected(final MenuItemWrapper menuItem) {
        }
    };

    @Test
    void aCommandStringSplitsBackIntoCommandAndArgument() {
        MenuItemHolderWrapper menu = ClientExtensions.wrapJPopupMenu(new javax.swing.JPopupMenu());

        // The argument contains a colon, spaces and a comma, and must come back whole.
        MenuItemWrapper device = ClientExtensions.addMenuItem(menu, Command.CaptureDevice, "Port 1: mic, 2", true, NONE);
        MenuItemWrapper status = ClientExtensions.addMenuItem(menu, Command.Status, null, false, NONE);

        assertEquals(Command.CaptureDevice, ClientExtensions.getCommand(device));
        assertEquals("Port 1: mic, 2", ClientExtensions.getCommandArgument(device));
        assertEquals(Command.Status, ClientExtensions.getCommand(status));
        // A null argument reads back as an empty string.
        assertEquals("", ClientExtensions.getCommandArgument(status));
    }

    @Test
    void aSeparatorInAMenuIsSkippedWhenTheHierarchyIsWalked() {
        JMenuBar menuBar = new JMenuBar();
        MenuWrapper menu = ClientExtensions.addMenu(ClientExtensions.wrapJMenuBar(menuBar), Command.Session);
        ClientExtensions.addMenuItem(menu, Command.Status, null, false, NONE);
        menu.addMenuSeparator();
        ClientExtensions.addMenuItem(menu, Command.SendFiles, null, false, NONE);

        List<MenuItemWrapper> items = new ArrayList<MenuItemWrapper>();
        // The walk lists the Session menu itself before its two items.
        ClientExtensions.populateMenuHierarchy(ClientExtensions.wrapJMenuBar(menuBar), items);

        List<Command> commands = new ArrayList<Command>();
        for (MenuItemWrapper item : items) {
            commands.add(ClientExtensions.getCommand(item));
        }
        assertEquals(List.of(Command.Session, Command.Status, Command.SendFiles), commands);
        // The Swing menu still holds the separator: two items plus the separator make 3.
        assertEquals(3, ((JMenu) menuBar.getMenu(0)).getItemCount());
    }
}
