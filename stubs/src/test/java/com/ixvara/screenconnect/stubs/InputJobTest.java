package com.ixvara.screenconnect.stubs;

import java.awt.Point;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * The host's keyboard and mouse in its screen window drive the guest: the stand-in, a guest on
 * one Xvfb display with a text field, a scroll area and a button, a host on another.
 */
public class InputJobTest {

    @Test
    public void typedTextAClickAndTheWheelReachTheGuest() throws Exception {
        try (TwoDisplays displays = new TwoDisplays("320x240", "640x480")) {
            TwoDisplays.Lines form = displays.java(displays.guestDisplay, ScreenProbe.class.getName(), "form");
            form.await("ready", 20);
            displays.startClients();
            BufferedImage guestScreen = displays.shot(displays.guestDisplay);
            Point at = displays.awaitOnHost(320, 240, guestScreen::getRGB);

            // the field at the top of the form, as the host's window shows it
            displays.probe(displays.hostDisplay, "click", "" + (at.x + 100), "" + (at.y + 10));
            displays.probe(displays.hostDisplay, "type", "Hello; World!");
            form.await("text Hello; World!", 10);

            // the button at the bottom
            displays.probe(displays.hostDisplay, "click", "" + (at.x + 100), "" + (at.y + 190));
            form.await("pressed", 10);

            // three notches down over the scroll area
            displays.probe(displays.hostDisplay, "wheel", "" + (at.x + 60), "" + (at.y + 100), "3");
            while (form.await("scrolled ", 10).equals("scrolled 0")) {
            }
        }
    }
}
