/*
 * Adds Send Files to the host window's session menu. Files and folders picked in a JFileChooser
 * are flattened, folders recursively, into FileData entries with slash-separated relative paths.
 * These are registered with a VirtualFileSender, and a TransferFilesMessage listing them is
 * queued. The guest's VirtualFileControlMessages go to the same sender, which queues its replies
 * on the endpoint manager.
 */
package com.ixvara.screenconnect.client;

import com.ixvara.screenconnect.Constants;
import com.ixvara.screenconnect.EndPointManager;
import com.ixvara.screenconnect.FileData;
import com.ixvara.screenconnect.Messages;
import com.ixvara.screenconnect.VirtualFileSender;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

/**
 * The host's side of a file transfer: the window's Send Files command offers the files and folders
 * picked to the guest, and the guest's requests for their data are answered.
 */
public class HostFileSender {

    private final EndPointManager endPointManager;
    private final VirtualFileSender sender;

    public HostFileSender(final ClientLauncher launcher, final HostScreenWindow window) {
        endPointManager = launcher.getEndPointManager();
        sender = new VirtualFileSender(endPointManager::enqueueOutgoingMessage);

        launcher.onMessage(Messages.VirtualFileControlMessage.class, sender::processMessage);
        ClientExtensions.addMenuItem(window.getSessionMenu(), Command.SendFiles, null, false, menuItem -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            chooser.setMultiSelectionEnabled(true);

            // Cancelling or closing the dialog sends nothing.
            if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
                sendFiles(chooser.getSelectedFiles());
            }
        });
    }

    private void sendFiles(final File[] files) {
        List<FileData> fileData = new ArrayList<FileData>();

        for (File file : files) {
            // Each picked item's path starts at its own name. Picking folder /a/b gives "b", and
            // its child c gives "b/c".
            addFileData(fileData, file, file.getName());
        }

        Messages.VirtualFileInfo[] fileInfos = sender.registerVirtualFiles(fileData.toArray(new FileData[fileData.size()]), null);
        endPointManager.enqueueOutgoingMessage(new Messages.TransferFilesMessage(Constants.FileActionTransfer, fileInfos));
    }

    // A folder comes before what it holds, so the guest makes it first.
    private static void addFileData(final List<FileData> fileData, final File file, final String filePath) {
        fileData.add(new FileData(file, filePath));

        // listFiles returns null for a plain file, which ends the recursion there.
        File[] children = file.listFiles();

        if (children != null) {
            for (File child : children) {
                addFileData(fileData, child, filePath + "/" + child.getName());
            }
        }
    }
}
