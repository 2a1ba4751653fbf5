/*
 * Tests the guest-information side. Screen thumbnails must respect limits on scale, pixel count,
 * width and height. A screenshot whose hash the requester already holds must not be sent again.
 * The wake token must be built from a network interface's hardware address. capture takes a JPEG
 * thumbnail and decodes it back so its size can be measured.
 */
package com.ixvara.screenconnect.client;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.screenconnect.Messages;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Needs a display (the suite runs under Xvfb).
 */
class GuestInfoTest {

    private static BufferedImage capture(final float maxScale, final int maxPixelCount, final int maxWidth, final int maxHeight) throws Exception {
        ScreenCaptureThumbnail thumbnail = ClientExtensions.tryCaptureScreen(maxScale, maxPixelCount, maxWidth, maxHeight);
        assertEquals("image/jpeg", thumbnail.contentType);
        return ImageIO.read(new ByteArrayInputStream(thumbnail.content));
    }

    @Test
    void theThumbnailTakesTheSmallestOfTheFourLimits() throws Exception {
        Rectangle desktop = ClientExtensions.getDesktopBounds();
        // Integer.MAX_VALUE stands for no limit.
        int none = Integer.MAX_VALUE;

        BufferedImage byScale = capture(0.25f, none, none, none);
        // The tolerance of 1 absorbs rounding; a desktop 1920 wide gives 480.
        assertEquals(desktop.width / 4, byScale.getWidth(), 1);
        assertEquals(desktop.height / 4, byScale.getHeight(), 1);

        BufferedImage byPixelCount = capture(1, 10000, none, none);
        int pixelCount = byPixelCount.getWidth() * byPixelCount.getHeight();
        // On a 1920×1080 desktop the cap gives about 133×75, which is 9975 pixels, inside the
        // allowed band.
        assertTrue(pixelCount <= 10000 && pixelCount > 9000, "pixel count " + pixelCount);

        BufferedImage byWidth = capture(1, none, 100, none);
        assertTrue(byWidth.getWidth() <= 100 && byWidth.getWidth() >= 99, "width " + byWidth.getWidth());

        // Height binds here on a desktop less than 2.5 times as wide as tall; 1920×1080 gives
        // about 71×40.
        BufferedImage byHeight = capture(1, none, 100, 40);
        assertTrue(byHeight.getHeight() <= 40 && byHeight.getHeight() >= 39, "height " + byHeight.getHeight());
        assertTrue(byHeight.getWidth() < 100);
    }

    @Test
    void anUnchangedScreenshotIsNotSentAgain() {
        Messages.RequestGuestInfoMessage request = new Messages.RequestGuestInfoMessage();
        request.screenshotMaxScalePercent = 10;
        request.screenshotMaxPixelCount = 5000;

        Messages.GuestInfoMessage first = GuestInfo.createGuestInfoMessage(request, null);
        assertEquals("image/jpeg", first.screenshotContentType);
        assertTrue(first.screenshotContent.count > 0);

        // Sending back the hash just received leaves content and type null, while other fields
        // such as the user name are still filled.
        request.currentScreenshotContentHash = first.screenshotContentHash;
        Messages.GuestInfoMessage second = GuestInfo.createGuestInfoMessage(request, null);
        assertNull(second.screenshotContent);
        assertNull(second.screenshotContentType);
        assertEquals(System.getProperty("user.name"), second.loggedOnUserName);
    }

    @Test
    void theWakeTokenIsSixFFBytesAndTheMacAddressSixteenTimes() throws Exception {
        // The loopback address has no hardware address, so no token is made.
        assertNull(ClientExtensions.tryGetWakeToken(InetAddress.getLoopbackAddress()));

        // Checks only the first interface with a 6-byte address and an IP address. Where none
        // exists the test ends without checking.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = networkInterface.getHardwareAddress();
            if (mac != null && mac.length == 6 && networkInterface.getInetAddresses().hasMoreElements()) {
                byte[] token = ClientExtensions.tryGetWakeToken(networkInterface.getInetAddresses().nextElement());

                // 6 bytes of 0xFF followed by 16 copies of the 6-byte address, 102 bytes in all,
                // which is the Wake-on-LAN magic packet layout.
                assertEquals(6 + 16 * 6, token.length);
                for (int i = 0; i < 6; i++) {
                    assertEquals((byte) 0xFF, token[i]);
                }
                for (int i = 6; i < token.length; i += 6) {
                    assertArrayEquals(mac, Arrays.copyOfRange(token, i, i + 6));
                }
                return;
            }
        }
    }
}
