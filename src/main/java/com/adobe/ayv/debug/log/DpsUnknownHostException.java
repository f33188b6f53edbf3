/*
 * Wraps an UnknownHostException so it reports no cause yet prints the wrapped exception's own
 * stack trace, which gets those traces into Android's log through DpsLog.
 */
package com.adobe.ayv.debug.log;

import java.io.PrintWriter;
import java.net.UnknownHostException;

class DpsUnknownHostException extends Exception {

    private final UnknownHostException _exception;

    public DpsUnknownHostException(final UnknownHostException exception) {
        super(exception);
        _exception = exception;
    }

    @Override
    public void printStackTrace(final PrintWriter err) {
        _exception.printStackTrace(err);
    }

    @Override
    public Throwable getCause() {
        return null;
    }

}
