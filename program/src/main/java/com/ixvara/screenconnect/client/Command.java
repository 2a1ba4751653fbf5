package com.ixvara.screenconnect.client;

/**
 * The commands of the program's menus. A menu item's text is the resource "Command<name>" (or
 * "Command<name><argument>"), a menu's text is "<name>Title".
 */
public enum Command {
    /** Opens the status window (guest tray, host window). */
    Status,
    /** Stops the client (guest tray). */
    Close,
    /** The host window's menu that holds its commands. */
    Session,
    /** Chooses the sound capture device; the argument is the device ID (guest tray). */
    CaptureDevice,
    /** Mutes the captured sound (guest tray). */
    Mute,
    /** Sends files and folders to the guest (host window). */
    SendFiles
}
