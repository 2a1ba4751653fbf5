/*
 * Answers each RequestGuestInfoMessage by building a GuestInfoMessage from the machine details
 * that ClientExtensions reports, then queuing it on the endpoint manager. The static builder can
 * also be called on its own. It adds a wake token when one is found. When capture succeeds it
 * always adds the screenshot's hash, but it adds the screenshot content only when that hash
 * differs from the one the requester sent.
 */
package com.ixvara.screenconnect.client;

import com.ixvara.screenconnect.ByteArraySegment;
import com.ixvara.screenconnect.Constants;
import com.ixvara.screenconnect.EndPointManager;
import com.ixvara.screenconnect.Messages;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * The guest's answer to RequestGuestInfoMessage: what it reports about its machine, with a
 * screenshot within the request's limits unless the requester already has that one.
 */
public class GuestInfo {

    /**
     * 1024 * 1024 is computed as an int, 1,048,576, and widened to long. The division truncates,
     * so 1,572,864 bytes reports as 1 megabyte.
     */
    private static final long BYTES_PER_MEGABYTE = 1024 * 1024;

    private final EndPointManager endPointManager;

    public GuestInfo(final ClientLauncher launcher) {
        this.endPointManager = launcher.getEndPointManager();
        launcher.onMessage(Messages.RequestGuestInfoMessage.class, this::requestReceived);
    }

    private void requestReceived(final Messages.RequestGuestInfoMessage request) {
        endPointManager.enqueueOutgoingMessage(createGuestInfoMessage(request, endPointManager.getLocalAddress()));
    }

    public static Messages.GuestInfoMessage createGuestInfoMessage(final Messages.RequestGuestInfoMessage request, final InetAddress localAddress) {
        Messages.GuestInfoMessage message = new Messages.GuestInfoMessage();
        message.loggedOnUserDomain = ClientExtensions.getLoggedOnUserDomain();
        message.loggedOnUserName = ClientExtensions.getLoggedOnUserName();
        message.idleSeconds = ClientExtensions.getIdleSeconds();
        message.machineName = ClientExtensions.getMachineName();
        message.operatingSystemName = ClientExtensions.getOperatingSystemName();
        message.operatingSystemVersion = ClientExtensions.getOperatingSystemVersion();
        message.processorName = ClientExtensions.getProcessorName();
        message.processorVirtualCount = ClientExtensions.getProcessorVirtualCount();
        message.systemMemoryTotalMegabytes = ClientExtensions.getTotalSystemMemorySize() / BYTES_PER_MEGABYTE;
        message.systemMemoryAvailableMegabytes = ClientExtensions.getAvailableSystemMemorySize() / BYTES_PER_MEGABYTE;

        // Null means no token, and the message's wakeToken is then left unset.
        byte[] wakeToken = ClientExtensions.tryGetWakeToken(localAddress);
        if (wakeToken != null) {
            message.wakeToken = new ByteArraySegment(wakeToken);
        }

        ScreenCaptureThumbnail screenshot = null;
        // A failed capture is traced and treated like no screenshot, so the rest of the info still
        // goes out.
        try {
            // The request limits scale and pixel count only, so width and height are unbounded.
            screenshot = ClientExtensions.tryCaptureScreen(request.screenshotMaxScalePercent / 100f, request.screenshotMaxPixelCount, Integer.MAX_VALUE, Integer.MAX_VALUE);
        } catch (Exception ex) {
            Constants.ExceptionTraceSource.traceException(ex);
        }

        if (screenshot != null) {
            // The hash goes out even when the content is withheld, so the requester can tell that
            // its screenshot is still current.
            message.screenshotContentHash = new ByteArraySegment(screenshot.contentHash);

            // Content is sent when the requester gave no hash or a different one. Arrays.equals
            // compares the two hashes byte by byte, and equal hashes send the hash alone.
            if (request.currentScreenshotContentHash == null || !Arrays.equals(screenshot.contentHash, request.currentScreenshotContentHash.copyBytes())) {
                message.screenshotContentType = screenshot.contentType;
                message.screenshotContent = new ByteArraySegment(screenshot.content);
            }
        }

        return message;
    }
}
