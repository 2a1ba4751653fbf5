package com.ixvara.screenconnect.stubs;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * A guest started through the program's own start answers the relay stand-in's request for guest
 * information. Needs a display (the suite runs under Xvfb).
 */
public class GuestInfoRelayTest {

    @Test
    public void theGuestReportsItsMachineAndAScreenshotWithinTheLimits() throws Exception {
        File screenshotFile = Files.createTempFile("guest-screenshot", ".jpg").toFile();
        System.setProperty("relay.screenshotFile", screenshotFile.getPath());
        System.setProperty("relay.screenshotMaxPixelCount", "20000");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));

        try (RelaySession session = new RelaySession()) {
            session.start(session.address("/Guest"));

            // The stand-in asks when the guest joins, then once more with the screenshot's hash.
            long end = System.currentTimeMillis() + 10000;
            while (printed.toString().split("Guest info:", -1).length < 3 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        } finally {
            System.setOut(out);
            System.clearProperty("relay.screenshotFile");
            System.clearProperty("relay.screenshotMaxPixelCount");
        }

        String[] reports = printed.toString().split("Guest info:", -1);
        assertEquals(3, reports.length, printed.toString());
        assertTrue(reports[1].contains("user: " + System.getProperty("user.name")), reports[1]);
        assertTrue(reports[1].contains("operating system: " + System.getProperty("os.name")), reports[1]);
        assertTrue(reports[1].contains(", " + Runtime.getRuntime().availableProcessors() + " virtual"), reports[1]);
        assertTrue(reports[1].matches("(?s).*memory: \\d+ MB available of [1-9]\\d* MB.*"), reports[1]);
        assertTrue(reports[1].contains("screenshot: image/jpeg"), reports[1]);
        assertTrue(reports[2].contains("screenshot: none"), reports[2]);

        BufferedImage screenshot = ImageIO.read(screenshotFile);
        assertTrue(screenshot.getWidth() * screenshot.getHeight() <= 20000);
        assertTrue(screenshot.getWidth() * screenshot.getHeight() > 15000);
        screenshotFile.delete();
    }
}
