package com.ixvara.screenconnect.client;

/**
 * An encoded screenshot as ClientExtensions.tryCaptureScreen makes it for GuestInfoMessage.
 */
public class ScreenCaptureThumbnail {

    public String contentType;

    public byte[] content;

    public byte[] contentHash;

}
