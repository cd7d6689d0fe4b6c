package com.hp.mx.core.subjects.usermanager;

import com.hp.mx.exceptions.MxException;

/**
 * No user of that name is stored.
 */
public class MxUndefinedUserException extends MxException
{
    /**
     * Thrown by MxUserClient.getUser when no stored row has the name.
     */
    public MxUndefinedUserException(String message)
    {
        super(message);
    }
}
