/*
 * Pins the wire behaviour of MessageProcessor by serializing a message into bytes and reading it
 * back through a second processor. The first test's round trips cover non-ASCII text, longs past
 * the int range, versions, negative ints, byte segments, UUIDs, dates, booleans, arrays of nested
 * objects, sizes, rects and points. The second test shows what null fields turn into. The third
 * shows that a mismatched expected type and an unknown message id are each refused with their own
 * exception.
 */
package com.ixvara.screenconnect;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MessageProcessorTest {

    /**
     * Uses separate processors for writing and reading. The final read of -1 proves the reader
     * consumed exactly the bytes the writer produced, no more and no fewer.
     */
    private static Object roundTrip(Object message) throws IOException {
        MessageProcessor processor = new MessageProcessor();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        processor.serialize(new DataOutputStream(bytes), message);
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // A null expected type accepts whatever message the bytes hold.
        Object result = new MessageProcessor().deserialize(input, null);
        assertEquals(-1, input.read(), "every byte read back");
        return result;
    }

    @Test
    void carriesEveryFieldKindOfTheProgramsMessages() throws IOException {
        Messages.GuestInfoMessage info = new Messages.GuestInfoMessage();
        // The accented and CJK characters check text that takes more than one byte per character.
        info.loggedOnUserName = "ann \u00e9\u4e2d";
        // 2^40 does not fit in an int, so this value only survives if the field travels as a full
        // 64-bit value.
        info.idleSeconds = 1L << 40;
        info.operatingSystemVersion = new Messages.Version("10.0.19045.1");
        info.processorVirtualCount = -5;
        // The segment has offset 1 and count 2 over 9, 8, 7, 6, so only 8 and 7 may be carried,
        // not the whole array.
        info.wakeToken = new ByteArraySegment(new byte[] { 9, 8, 7, 6 }, 1, 2);

        Messages.GuestInfoMessage infoCopy = (Messages.GuestInfoMessage)roundTrip(info);
        assertEquals("ann \u00e9\u4e2d", infoCopy.loggedOnUserName);
        assertEquals(1L << 40, infoCopy.idleSeconds);
        // The third and fourth parts of the version string come back as build 19045 and revision
        // 1.
        assertEquals(19045, infoCopy.operatingSystemVersion.build);
        assertEquals(1, infoCopy.operatingSystemVersion.revision);
        assertEquals(-5, infoCopy.processorVirtualCount);
        assertArrayEquals(new byte[] { 8, 7 }, infoCopy.wakeToken.copyBytes());

        Messages.VirtualFileInfo file = new Messages.VirtualFileInfo();
        file.id = UUID.randomUUID();
        file.filePath = "a/b.txt";
        // The time has a nonzero millisecond part, 123, so the comparison below checks that
        // milliseconds survive.
        file.lastWriteTime = new Date(1700000000123L);
        file.size = 300000L;
        file.isDirectory = true;
        Messages.TransferFilesMessage transfer = new Messages.TransferFilesMessage(Constants.FileActionRun, new Messages.VirtualFileInfo[] { file });

        Messages.TransferFilesMessage transferCopy = (Messages.TransferFilesMessage)roundTrip(transfer);
        assertEquals(Constants.FileActionRun, transferCopy.action);
        assertEquals(1, transferCopy.files.length);
        assertEquals(file.id, transferCopy.files[0].id);
        assertEquals("a/b.txt", transferCopy.files[0].filePath);
        assertEquals(file.lastWriteTime, transferCopy.files[0].lastWriteTime);
        assertEquals(300000L, transferCopy.files[0].size);
        assertTrue(transferCopy.files[0].isDirectory);

        Messages.DesktopSizeMessage2 desktop = new Messages.DesktopSizeMessage2();
        desktop.size = new CoreSize(1920, 1080);
        // A negative x checks that rect coordinates keep their sign.
        desktop.monitorBounds = new CoreRect[] { new CoreRect(-1280, 0, 1280, 1024), new CoreRect(0, 0, 640, 480) };
        Messages.DesktopSizeMessage2 desktopCopy = (Messages.DesktopSizeMessage2)roundTrip(desktop);
        assertEquals(1920, desktopCopy.size.width);
        assertEquals(1080, desktopCopy.size.height);
        assertEquals(-1280, desktopCopy.monitorBounds[0].x);
        assertEquals(1024, desktopCopy.monitorBounds[0].height);
        assertEquals(640, desktopCopy.monitorBounds[1].width);

        Messages.MouseMessage mouse = (Messages.MouseMessage)roundTrip(new Messages.MouseMessage(new CorePoint(300, 7)));
        assertEquals(new CorePoint(300, 7), mouse.position);
    }

    @Test
    void nullValuesGoAsTheirEmptyForms() throws IOException {
        // Every field of this message is left unset.
        Messages.GuestInfoMessage info = (Messages.GuestInfoMessage)roundTrip(new Messages.GuestInfoMessage());
        // Null fields come back in their empty forms: an empty string, a zero version and an empty
        // segment.
        assertEquals("", info.loggedOnUserName);
        assertEquals(0L, info.idleSeconds);
        assertEquals(0, info.operatingSystemVersion.major);
        assertEquals(0, info.wakeToken.count);

        Messages.TransferFilesMessage transfer = (Messages.TransferFilesMessage)roundTrip(new Messages.TransferFilesMessage(null, null));
        // A null file array comes back as an empty array.
        assertEquals(0, transfer.files.length);

        Messages.VirtualFileInfo file = new Messages.VirtualFileInfo();
        Messages.VirtualFileInfo fileCopy = ((Messages.TransferFilesMessage)roundTrip(new Messages.TransferFilesMessage(0, new Messages.VirtualFileInfo[] { file }))).files[0];
        assertEquals(Constants.EmptyUUID, fileCopy.id);
        // Unlike the other fields, a null date is read back as null.
        assertNull(fileCopy.lastWriteTime);
        assertFalse(fileCopy.isDirectory);

        Messages.DesktopSizeMessage2 desktop = (Messages.DesktopSizeMessage2)roundTrip(new Messages.DesktopSizeMessage2());
        assertEquals(0, desktop.size.width);
        assertEquals(0, desktop.monitorBounds.length);
        Messages.DesktopSizeMessage2 withNullRect = new Messages.DesktopSizeMessage2();
        withNullRect.monitorBounds = new CoreRect[] { null };
        // A null entry inside an array comes back as an empty rect, and a default MouseMessage
        // comes back at 0, 0.
        assertEquals(0, ((Messages.DesktopSizeMessage2)roundTrip(withNullRect)).monitorBounds[0].width);
        assertEquals(new CorePoint(0, 0), ((Messages.MouseMessage)roundTrip(new Messages.MouseMessage())).position);
    }

    @Test
    void anUnexpectedTypeOrUnknownIdIsRefused() throws IOException {
        MessageProcessor processor = new MessageProcessor();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        processor.serialize(new DataOutputStream(bytes), new Messages.MouseMessage(new CorePoint(1, 2)));

        // The bytes hold a MouseMessage while SystemMessage is expected, and that mismatch throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> processor.deserialize(
            new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), Messages.SystemMessage.class));
        // A lone byte of 250 names no known message, which throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> processor.deserialize(
            new DataInputStream(new ByteArrayInputStream(new byte[] { (byte)250 })), null));
    }
}
