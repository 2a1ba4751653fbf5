package com.ixvara.screenconnect;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named trace channel over java.util.logging: exceptions at WARNING, messages at FINE.
 */
public class TraceSource {
    private Logger logger;

    public TraceSource(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void traceException(Throwable exception) {
        this.logger.log(Level.WARNING, String.valueOf(exception), exception);
    }

    public void traceMessage(String format, Object... args) {
        if (this.logger.isLoggable(Level.FINE))
            this.logger.fine(String.format(format, args));
    }
}
