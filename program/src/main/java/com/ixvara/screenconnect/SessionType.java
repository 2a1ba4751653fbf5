/*
 * Declares the session types; Support is the only one defined here.
 */
package com.ixvara.screenconnect;

public enum SessionType {
    Support
}
