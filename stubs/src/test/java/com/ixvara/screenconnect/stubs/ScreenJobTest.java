package com.ixvara.screenconnect.stubs;

import org.junit.jupiter.api.Test;

/**
 * The guest's screen in the host's window: the stand-in, a guest on one Xvfb display showing a
 * known picture, a host on another.
 */
public class ScreenJobTest {

    @Test
    public void theGuestsPictureArrivesExactlyAlsoAfterCaptureRestarts() throws Exception {
        try (TwoDisplays displays = new TwoDisplays("320x240", "640x480")) {
            TwoDisplays.Lines picture = displays.java(displays.guestDisplay, ScreenProbe.class.getName(), "picture");
            picture.await("shown 0", 20);
            displays.startClients();
            displays.awaitOnHost(320, 240, (x, y) -> ScreenProbe.pattern(0, x, y));

            picture.input.println(1);
            displays.awaitOnHost(320, 240, (x, y) -> ScreenProbe.pattern(1, x, y));

            // The clients reconnect: the guest's capture stops and starts again with new deflate
            // streams, and the host's renderer restarts with it.
            int port = displays.relay.getPort();
            displays.relay.close();
            displays.relay.start(port);
            picture.input.println(2);
            displays.awaitOnHost(320, 240, (x, y) -> ScreenProbe.pattern(2, x, y));
        }
    }
}
