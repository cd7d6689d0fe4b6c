package com.hp.mx.core.nodemanager;

import com.hp.mx.exceptions.MxException;

/**
 * Thrown when no node has the given key, name or id.
 */
public class MxUndefinedNodeException extends MxException
{
    /**
     * Callers here catch it and answer null, an empty name or skip the device.
     */
    public MxUndefinedNodeException(String message)
    {
        super(message);
    }
}
