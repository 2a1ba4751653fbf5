/*
 * Part of the relay stand-in (RelayStub): the guest-information request it sends when a guest
 * joins, and the report of the answer. It prints the fields the guest sent, saves the screenshot
 * to the file named by the setting relay.screenshotFile (default guest-screenshot.jpg) and asks
 * once more with that screenshot's hash, which the guest answers without a screenshot.
 *
 * Settings (system properties): relay.screenshotMaxScalePercent (default 50),
 * relay.screenshotMaxPixelCount (default 100000).
 */
package com.ixvara.screenconnect.stubs;

import com.ixvara.screenconnect.ByteArraySegment;
import com.ixvara.screenconnect.Messages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class GuestInfoReport {

    private GuestInfoReport() {
    }

    public static Messages.RequestGuestInfoMessage request(ByteArraySegment currentScreenshotContentHash) {
        Messages.RequestGuestInfoMessage request = new Messages.RequestGuestInfoMessage();
        request.currentScreenshotContentHash = currentScreenshotContentHash;
        request.screenshotMaxScalePercent = Integer.getInteger("relay.screenshotMaxScalePercent", 50);
        request.screenshotMaxPixelCount = Integer.getInteger("relay.screenshotMaxPixelCount", 100000);
        return request;
    }

    /**
     * Prints the guest's answer and saves its screenshot; true where it has one.
     */
    public static boolean received(Messages.GuestInfoMessage info) {
        boolean hasScreenshot = info.screenshotContent != null && info.screenshotContent.count != 0;
        String screenshot = "none";
        if (hasScreenshot) {
            Path file = Paths.get(System.getProperty("relay.screenshotFile", "guest-screenshot.jpg"));
            try {
                Files.write(file, info.screenshotContent.copyBytes());
                screenshot = info.screenshotContentType + ", " + info.screenshotContent.count + " bytes, saved to " + file.toAbsolutePath();
            } catch (IOException e) {
                screenshot = "not saved to " + file.toAbsolutePath() + ": " + e;
            }
        }

        System.out.println("Guest info:"
            + "\n  user: " + info.loggedOnUserName + " (domain " + info.loggedOnUserDomain + "), idle seconds " + info.idleSeconds
            + "\n  machine: " + info.machineName
            + "\n  operating system: " + info.operatingSystemName + " " + info.operatingSystemVersion
            + "\n  processor: " + info.processorName + ", " + info.processorVirtualCount + " virtual"
            + "\n  memory: " + info.systemMemoryAvailableMegabytes + " MB available of " + info.systemMemoryTotalMegabytes + " MB"
            + "\n  wake token: " + (info.wakeToken == null || info.wakeToken.count == 0 ? "none" : toHex(info.wakeToken))
            + "\n  screenshot hash: " + (info.screenshotContentHash == null || info.screenshotContentHash.count == 0 ? "none" : toHex(info.screenshotContentHash))
            + "\n  screenshot: " + screenshot);
        return hasScreenshot;
    }

    private static String toHex(ByteArraySegment segment) {
        StringBuilder hex = new StringBuilder();
        for (byte value : segment.copyBytes()) {
            hex.append(String.format("%02x", value));
        }
        return hex.toString();
    }
}
