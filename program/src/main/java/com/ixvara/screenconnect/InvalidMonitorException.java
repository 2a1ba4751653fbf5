/*
 * Defines a checked exception with no fields or constructors of its own.
 */
package com.ixvara.screenconnect;

/**
 * Extends Exception, so callers must catch or declare it. Only the default constructor exists, so
 * no message or cause can be attached.
 */
public class InvalidMonitorException extends Exception {
}
