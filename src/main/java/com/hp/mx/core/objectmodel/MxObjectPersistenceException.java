package com.hp.mx.core.objectmodel;

import com.hp.mx.exceptions.MxException;

/**
 * Thrown when an object could not be stored or read.
 */
public class MxObjectPersistenceException extends MxException
{
    /**
     * Carries only a message; no underlying cause is kept.
     */
    public MxObjectPersistenceException(String message)
    {
        super(message);
    }
}
