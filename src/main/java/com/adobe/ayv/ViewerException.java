/*
 * Carries an error code alongside the usual message and cause, so callers can branch on the code
 * and show getUserFacingErrorMessage to the reader.
 */
package com.adobe.ayv;

/**
 * Checked base of the app's own errors: a ViewerExceptionCode says what went wrong, and
 * getUserFacingErrorMessage gives the text to show the reader.
 */
public class ViewerException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final ViewerExceptionCode _errorCode;

    public ViewerException(ViewerExceptionCode code, String message)
    {
        // Passes a null cause, so getCause() returns null.
        this(code, message, null);
    }

    public ViewerException(ViewerExceptionCode code, String message, Throwable cause)
    {
        super(message, cause);
        _errorCode = code;
    }

    public ViewerExceptionCode getErrorCode()
    {
        return _errorCode;
    }

    /**
     * The generic error text. Subclasses return a text matched to their codes.
     */
    public String getUserFacingErrorMessage()
    {
        // Read through MainApplication, so this needs the application's onCreate to have run.
        return MainApplication.getResourceString(R.string.error_generic);
    }
}
