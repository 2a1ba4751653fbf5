package com.ixvara.screenconnect.client;

import com.ixvara.screenconnect.Constants;
import com.ixvara.screenconnect.EndPointManager;
import com.ixvara.screenconnect.FileData;
import com.ixvara.screenconnect.Messages;
import com.ixvara.screenconnect.VirtualFileSender;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

/**
 * The host's side of a file transfer: the files and folders picked are offered to the guest, and
 * the guest's requests for their data are answered.
 */
public class HostFileSender {

    private final EndPointManager manager;
    private final VirtualFileSender sender;

    public HostFileSender(final EndPointManager manager) {
        this.manager = manager;
        sender = new VirtualFileSender(manager::enqueueOutgoingMessage);
    }

    public void sendFiles(final Component parent) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setMultiSelectionEnabled(true);

        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            sendFiles(chooser.getSelectedFiles());
        }
    }

    public void sendFiles(final File[] files) {
        List<FileData> fileData = new ArrayList<FileData>();

        for (File file : files) {
            addFileData(fileData, file, file.getName());
        }

        manager.enqueueOutgoingMessage(new Messages.TransferFilesMessage(Constants.FileActionTransfer, sender.registerVirtualFiles(fileData.toArray(new FileData[fileData.size()]), null)));
    }

    public void messageReceived(final Object message) {
        if (message instanceof Messages.VirtualFileControlMessage) {
            sender.processMessage((Messages.VirtualFileControlMessage) message);
        }
    }

    public void close() throws IOException {
        sender.close();
    }

    // A folder comes before what it holds, so the guest creates it first.
    private static void addFileData(final List<FileData> fileData, final File file, final String filePath) {
        fileData.add(new FileData(file, filePath));

        File[] children = file.listFiles();

        if (children != null) {
            for (File child : children) {
                addFileData(fileData, child, filePath + "/" + child.getName());
            }
        }
    }
}
