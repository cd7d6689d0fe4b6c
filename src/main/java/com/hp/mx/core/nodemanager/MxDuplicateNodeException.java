package com.hp.mx.core.nodemanager;

import com.hp.mx.exceptions.MxException;

/**
 * Thrown when a node of that name or key is already stored.
 */
public class MxDuplicateNodeException extends MxException
{
    /**
     * Carries only a message; no cause is attached.
     */
    public MxDuplicateNodeException(String message)
    {
        super(message);
    }
}
