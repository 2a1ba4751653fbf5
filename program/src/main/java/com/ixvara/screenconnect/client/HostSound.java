package com.ixvara.screenconnect.client;

import com.ixvara.screenconnect.EndPointStatus;
import com.ixvara.screenconnect.Messages;

/**
 * The host's sound: the guest's SoundMessages play while the host is connected to a capturing
 * guest. The renderer runs anew (with a new inflate stream) each time that begins, as the guest's
 * capture does.
 */
public class HostSound {

    private final JavaSoundRenderer renderer = new JavaSoundRenderer();

    public HostSound(final ClientLauncher launcher) {
        launcher.onStatus(status -> this.renderer.ensureRunState(status == EndPointStatus.Connected, true));
        launcher.onMessage(Messages.SoundMessage.class, message -> {
            if (this.renderer.isRunning()) {
                this.renderer.enqueueItem(message);
            }
        });
    }
}
