package com.ixvara.screenconnect.client;

import com.ixvara.screenconnect.Constants;
import com.ixvara.screenconnect.Messages;
import com.ixvara.screenconnect.Properties;
import com.ixvara.screenconnect.VirtualFileReceiver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The guest's side of a file transfer: the files the host sends are copied into the receive folder
 * under their relative paths, and the folder is shown.
 */
public class GuestFileReceiver {

    private final VirtualFileReceiver receiver;
    private final AwtExplorerWindowManager explorerWindowManager;

    public GuestFileReceiver(final ClientLauncher launcher) {
        receiver = new VirtualFileReceiver(launcher.getEndPointManager()::enqueueOutgoingMessage);
        String folder = Properties.getUserProperty(Properties.RECEIVE_FOLDER);
        explorerWindowManager = new AwtExplorerWindowManager(folder != null ? new File(folder) : new File(System.getProperty("user.home"), "Received Files"));

        launcher.onMessage(Messages.VirtualFileDataMessage.class, receiver::processMessage);
        launcher.onMessage(Messages.TransferFilesMessage.class, message -> {
            if (message.action == Constants.FileActionTransfer) {
                // The data comes on the thread that delivers this message, so the copy runs on its own.
                new Thread(() -> receiveFiles(message.files), "GuestFileReceiver").start();
            }
        });
    }

    private void receiveFiles(final Messages.VirtualFileInfo[] files) {
        try {
            File folder = explorerWindowManager.getBaseDirectory();
            folder.mkdirs();

            for (Messages.VirtualFileInfo file : files) {
                File target = new File(folder, file.filePath);

                if (Boolean.TRUE.equals(file.isDirectory)) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();

                    InputStream stream = receiver.openReadStream(file.id);
                    try {
                        Files.copy(stream, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } finally {
                        // Closes the stream and tells the host the file is done with.
                        receiver.releaseFile(file.id);
                    }
                }
            }

            explorerWindowManager.activateExplorerWindow();
        } catch (IOException e) {
            Constants.ExceptionTraceSource.traceException(e);
        }
    }
}
