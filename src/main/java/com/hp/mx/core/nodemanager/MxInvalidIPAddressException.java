package com.hp.mx.core.nodemanager;

import com.hp.mx.exceptions.MxException;

/**
 * Thrown when a node address is not valid.
 */
public class MxInvalidIPAddressException extends MxException
{
    /**
     * Carries only a message; no cause is attached.
     */
    public MxInvalidIPAddressException(String message)
    {
        super(message);
    }
}
