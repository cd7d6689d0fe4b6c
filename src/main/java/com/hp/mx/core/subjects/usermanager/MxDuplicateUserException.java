package com.hp.mx.core.subjects.usermanager;

import com.hp.mx.exceptions.MxException;

/**
 * A user of that name is stored already.
 */
public class MxDuplicateUserException extends MxException
{
    /**
     * Thrown by MxUserClient when the insert fails with the duplicate-key state.
     */
    public MxDuplicateUserException(String message)
    {
        super(message);
    }
}
