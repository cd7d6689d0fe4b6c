package com.hp.mx.core.nodemanager;

import com.hp.mx.exceptions.MxException;

/**
 * Thrown when a node name is not valid.
 */
public class MxInvalidNodeNameException extends MxException
{
    /**
     * Carries only a message; no cause is attached.
     */
    public MxInvalidNodeNameException(String message)
    {
        super(message);
    }
}
