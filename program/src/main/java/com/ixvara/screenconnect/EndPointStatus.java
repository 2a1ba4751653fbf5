package com.ixvara.screenconnect;

/**
 * States an endpoint connection can report, from Stopped through connecting, negotiating and
 * waiting phases to Connected.
 */
public enum EndPointStatus {
    Stopped,
    Connecting,
    Negotiating,
    SleepingForRetry,
    SleepingForFreeSlot,
    SleepingForFreeLicense,
    WaitingForGuest,
    WaitingForHost,
    WaitingForConsent,
    RefusedConsent,
    WaitingForCapture,
    Connected
}
