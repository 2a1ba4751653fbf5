package com.ixvara.screenconnect.client;

import com.ixvara.screenconnect.EndPointManager;
import com.ixvara.screenconnect.EndPointStatus;
import com.ixvara.screenconnect.Messages;
import com.ixvara.screenconnect.Services;
import com.ixvara.screenconnect.SoundCapturer;

/**
 * The guest's sound: captures while the last SetCaptureMessage asks for sound, and hands the
 * SoundMessages to the EndPointManager. A new connection stops capture, so the next run starts a
 * new deflate stream for the host's new renderer. The tray menu gets a Sound Device menu with a
 * checkable item per capture device and a checkable Mute item.
 */
public class GuestSound implements SoundCapturer.Listener, MenuItemListener {

    private final JavaSoundCapturer capturer;

    public GuestSound(final ClientLauncher launcher, final GuestTray tray) {
        final EndPointManager endPointManager = launcher.getEndPointManager();
        this.capturer = new JavaSoundCapturer(endPointManager::enqueueOutgoingMessage, this);

        launcher.onMessage(Messages.SetCaptureMessage.class,
            message -> this.capturer.ensureRunState(Boolean.TRUE.equals(message.captureSound), false));
        launcher.onStatus(status -> {
            if (status == EndPointStatus.Connecting || status == EndPointStatus.Stopped) {
                this.capturer.ensureRunState(false, false);
            }
        });

        MenuWrapper deviceMenu = ClientExtensions.addMenu(tray.getMenu(), Command.CaptureDevice);
        ClientExtensions.addMenuListener(deviceMenu, tray.getTrayIcon(), this::deviceMenuMayBecomeVisible);
        ClientExtensions.addMenuItem(tray.getMenu(), Command.Mute, null, true, this);
    }

    /**
     * One item per capture device, named by the device; the chosen device is checked, else the
     * running one.
     */
    private void deviceMenuMayBecomeVisible(final MenuWrapper menu) {
        String checkedDeviceID = this.capturer.getUserSelectedDeviceID() != null
            ? this.capturer.getUserSelectedDeviceID()
            : this.capturer.getRunningDeviceID();

        menu.removeAll();
        for (Services.SoundDeviceInfo device : this.capturer.getDevices()) {
            ClientExtensions.addMenuItem(menu, Command.CaptureDevice, device.getID(), true, this, device.getName())
                .setChecked(device.getID().equals(checkedDeviceID));
        }
    }

    @Override
    public void menuItemSelected(final MenuItemWrapper menuItem) {
        switch (ClientExtensions.getCommand(menuItem)) {
            case CaptureDevice:
                this.capturer.setUserSelectedDeviceID(ClientExtensions.getCommandArgument(menuItem));
                break;
            case Mute:
                this.capturer.setMutedByUser(!this.capturer.isMutedByUser());
                break;
            default:
                break;
        }
    }

    @Override
    public void runningDeviceChanged() {
    }

    @Override
    public void sendingStartedOrStopped() {
    }
}
