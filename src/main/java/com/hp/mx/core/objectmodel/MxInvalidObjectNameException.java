package com.hp.mx.core.objectmodel;

import com.hp.mx.exceptions.MxException;

/**
 * Thrown when an object name is not valid.
 */
public class MxInvalidObjectNameException extends MxException
{
    /**
     * Carries only a message; no cause is kept.
     */
    public MxInvalidObjectNameException(String message)
    {
        super(message);
    }
}
