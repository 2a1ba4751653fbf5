package com.ixvara.screenconnect;

/**
 * Receives each message a capturer or file transfer has prepared for sending.
 */
public interface MessagePreparerListener {
    void messageReady(Object message);
}
