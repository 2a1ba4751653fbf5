package com.ixvara.screenconnect;

/**
 * The ordinal goes on the wire, so the order must not change.
 */
public enum ProcessType {
    Unknown,
    Host,
    Guest
}
