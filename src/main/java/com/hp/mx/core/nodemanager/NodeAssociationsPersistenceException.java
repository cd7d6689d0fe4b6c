package com.hp.mx.core.nodemanager;

import com.hp.mx.exceptions.MxException;

/**
 * Thrown when the association store cannot be reached.
 */
public class NodeAssociationsPersistenceException extends MxException
{
    public NodeAssociationsPersistenceException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace stays available.
     */
    public NodeAssociationsPersistenceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
