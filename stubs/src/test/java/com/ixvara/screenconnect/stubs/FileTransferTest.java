/*
 * Sends a random 300 KiB file, an empty file and a folder holding one file from a host window to a
 * guest, both started through the relay session, and checks that each arrives under the guest's
 * receive folder with equal bytes. The receive folder property is set only while the guest starts
 * and cleared in a finally block, so the host starts without it. The test drives the Swing
 * interface on its event thread: it clicks the SendFiles menu item, then selects the three entries
 * in the file chooser and approves them. Each await polls every 20 ms and gives null on timeout,
 * which the asserts then report.
 */
package com.ixvara.screenconnect.stubs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ixvara.screenconnect.EndPointStatus;
import com.ixvara.screenconnect.Messages;
import com.ixvara.screenconnect.Properties;
import com.ixvara.screenconnect.client.ClientLauncher;
import com.ixvara.screenconnect.client.HostScreenWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Files sent from the host window's menu arrive under the guest's receive folder, through the relay
 * stand-in. Opens windows, so it needs a display (Xvfb).
 */
public class FileTransferTest {

    @TempDir
    Path directory;

    private final RelaySession session;

    public FileTransferTest() throws Exception {
        this.session = new RelaySession();
    }

    @AfterEach
    public void tearDown() {
        this.session.close();
    }

    private static <T> T await(Supplier<T> find, long timeoutMilliseconds) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMilliseconds;
        T found;
        while ((found = find.get()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return found;
    }

    private static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JMenuItem findMenuItem(MenuElement menu, String command) {
        for (MenuElement child : menu.getSubElements()) {
            if (child instanceof JMenuItem && command.equals(((JMenuItem) child).getActionCommand())) {
                return (JMenuItem) child;
            }
            JMenuItem found = findMenuItem(child, command);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void filesAndAFolderSentFromTheHostWindowArriveUnderTheReceiveFolder() throws Exception {
        Path source = Files.createDirectories(this.directory.resolve("source"));
        byte[] big = new byte[300 * 1024];
        new Random(9).nextBytes(big);
        Files.write(source.resolve("big.bin"), big);
        Files.write(source.resolve("empty.txt"), new byte[0]);
        Files.write(Files.createDirectories(source.resolve("folder")).resolve("inner.txt"), "inner".getBytes("UTF-8"));
        Path received = this.directory.resolve("received");

        // Windows other tests left open are not this host's.
        final List<Frame> framesBefore = Arrays.asList(Frame.getFrames());
        System.setProperty(Properties.RECEIVE_FOLDER, received.toString());
        try {
            this.session.start(this.session.address("/Guest"));
        } finally {
            System.clearProperty(Properties.RECEIVE_FOLDER);
        }
        ClientLauncher host = this.session.start(this.session.address("dG9rZW4x/Host"));
        // The guest releases each file once it has read it to the end.
        final List<UUID> released = new CopyOnWriteArrayList<UUID>();
        host.onMessage(Messages.ReleaseVirtualFileMessage.class, message -> released.add(message.id));
        assertEquals(EndPointStatus.Connected, await(() -> host.getEndPointManager().getStatus() == EndPointStatus.Connected ? EndPointStatus.Connected : null, 10000));

        HostScreenWindow window = await(() -> {
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof HostScreenWindow && frame.isShowing() && !framesBefore.contains(frame)) {
                    return (HostScreenWindow) frame;
                }
            }
            return null;
        }, 5000);
        assertNotNull(window);
        JMenuItem sendFiles = findMenuItem(window.getJMenuBar(), "SendFiles");
        SwingUtilities.invokeLater(sendFiles::doClick);
        JFileChooser chooser = await(() -> {
            for (Window dialog : Window.getWindows()) {
                JFileChooser found = dialog.isShowing() ? find(dialog, JFileChooser.class) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        }, 5000);
        assertNotNull(chooser);
        long sent = System.currentTimeMillis();
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFiles(new File[] { source.resolve("big.bin").toFile(), source.resolve("empty.txt").toFile(), source.resolve("folder").toFile() });
            chooser.approveSelection();
        });

        // All three files are read to their ends well within the read timeout.
        await(() -> released.size() == 3 ? released : null, 8000);
        assertEquals(3, released.size(), "files released after " + (System.currentTimeMillis() - sent) + " ms");
        assertArrayEquals(big, Files.readAllBytes(received.resolve("big.bin")));
        assertArrayEquals(new byte[0], Files.readAllBytes(received.resolve("empty.txt")));
        assertArrayEquals("inner".getBytes("UTF-8"), Files.readAllBytes(received.resolve("folder/inner.txt")));
    }

}
