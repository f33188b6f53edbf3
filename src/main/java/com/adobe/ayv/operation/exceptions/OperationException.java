/*
 * Viewer exception for operation failures that pairs an error code with a message and has no
 * cause.
 */
package com.adobe.ayv.operation.exceptions;

import com.adobe.ayv.ViewerException;
import com.adobe.ayv.ViewerExceptionCode;

public class OperationException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    public OperationException(ViewerExceptionCode errorCode, String msg)
    {
        super(errorCode, msg);
    }
}
