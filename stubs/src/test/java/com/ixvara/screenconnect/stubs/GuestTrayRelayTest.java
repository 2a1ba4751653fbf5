package com.ixvara.screenconnect.stubs;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.screenconnect.EndPointStatus;
import com.ixvara.screenconnect.client.ClientExtensions;
import com.ixvara.screenconnect.client.ClientLauncher;
import com.ixvara.screenconnect.client.Command;
import com.ixvara.screenconnect.client.GuestTray;
import com.ixvara.screenconnect.client.MenuItemWrapper;
import com.ixvara.screenconnect.client.StatusFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * A guest started through the program's own start: its tray menu's status command shows the live
 * connection, its close command ends the client. Needs a display (the suite runs under Xvfb).
 */
public class GuestTrayRelayTest {

    private static MenuItemWrapper item(GuestTray tray, Command command) {
        List<MenuItemWrapper> items = new ArrayList<MenuItemWrapper>();
        ClientExtensions.populateMenuHierarchy(tray.getMenu(), items);
        for (MenuItemWrapper item : items) {
            if (ClientExtensions.getCommand(item) == command) {
                return item;
            }
        }
        throw new AssertionError(command + " not in the tray menu");
    }

    private static void select(GuestTray tray, Command command) throws Exception {
        SwingUtilities.invokeAndWait(() -> tray.menuItemSelected(item(tray, command)));
    }

    private static StatusFrame statusFrame() {
        for (Window window : Window.getWindows()) {
            if (window instanceof StatusFrame && window.isDisplayable()) {
                return (StatusFrame) window;
            }
        }
        return null;
    }

    /** The value column: the frame's last labels, one per StatusField. */
    private static List<String> shownValues() {
        List<String> texts = new ArrayList<String>();
        collectLabels(statusFrame(), texts);
        return texts.subList(texts.size() - StatusFrame.StatusField.values().length, texts.size());
    }

    private static void collectLabels(Container container, List<String> texts) {
        for (Component component : container.getComponents()) {
            if (component instanceof JLabel) {
                texts.add(((JLabel) component).getText());
            } else if (component instanceof Container) {
                collectLabels((Container) component, texts);
            }
        }
    }

    /** Waits for the status row to show the status and the received count to pass the minimum. */
    private static List<String> awaitShown(String status, long minimumReceived) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // One refresh sets the rows in order, so the last row tells that the first pass is done.
        while (System.currentTimeMillis() < end) {
            List<String> values = shownValues();
            if (status.equals(values.get(0)) && !values.get(6).isEmpty() && Long.parseLong(values.get(4)) >= minimumReceived) {
                break;
            }
            Thread.sleep(20);
        }
        return shownValues();
    }

    @Test
    public void theStatusCommandShowsTheLiveConnectionAndTheCloseCommandEndsTheClient() throws Exception {
        try (RelaySession session = new RelaySession()) {
            RelayStub relay = session.relay;
            ClientLauncher guest = session.start(session.address("/Guest"));
            GuestTray tray = guest.getGuestTray();

            select(tray, Command.Status);
            assertTrue(statusFrame().isShowing());
            List<String> values = awaitShown("Waiting for host", 0);
            assertEquals("Waiting for host", values.get(0));
            assertEquals("relay://127.0.0.1:" + relay.getPort(), values.get(1));
            assertTrue(values.get(2).matches("\\d+:\\d\\d:\\d\\d"), values.get(2));
            assertEquals(ClientExtensions.getVersion().toString(), values.get(5));
            long received = Long.parseLong(values.get(4));

            session.start(session.address("dG9rZW4x/Host"));
            values = awaitShown("Connected", received + 1);
            assertEquals("Connected", values.get(0));
            assertTrue(Long.parseLong(values.get(4)) > received, values.get(4));

            select(tray, Command.Close);
            long end = System.currentTimeMillis() + 5000;
            while (statusFrame() != null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(EndPointStatus.Stopped, guest.getEndPointManager().getStatus());
            assertNull(statusFrame());
        }
    }
}
