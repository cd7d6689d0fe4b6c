package com.hp.mx.core.daemon;

import com.hp.mx.exceptions.MxException;

/**
 * Thrown when a controller is handed no transaction.
 */
public class MxInvalidTransactionException extends MxException
{
    /**
     * Carries only a message; no cause is attached.
     */
    public MxInvalidTransactionException(String message)
    {
        super(message);
    }
}
