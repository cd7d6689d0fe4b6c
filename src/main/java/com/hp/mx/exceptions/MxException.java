/*
 * Checked base exception; each constructor hands its arguments straight to Exception, and the
 * two-argument one keeps the cause.
 */
package com.hp.mx.exceptions;

/**
 * Base of the program's checked exceptions.
 */
public class MxException extends Exception
{
    public MxException()
    {
        super();
    }

    public MxException(String message)
    {
        super(message);
    }

    public MxException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
