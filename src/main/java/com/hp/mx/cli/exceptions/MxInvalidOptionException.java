package com.hp.mx.cli.exceptions;

import com.hp.mx.cli.utilities.MxCLIMsgBundle;
import com.hp.mx.cli.utilities.MxCLIMsgBundleKeys;
import com.hp.mx.exceptions.MxException;

/**
 * An option the command does not know, one not allowed beside the others given, or one with an
 * invalid value.
 */
public class MxInvalidOptionException extends MxException
{
    /**
     * The message comes from the bundle text or the English default, e.g. "Invalid option -x".
     */
    public MxInvalidOptionException(char option)
    {
        this(option, new MxCLIMsgBundle().format(MxCLIMsgBundleKeys.MXCLI_INVALID_OPTION_MSG,
                "Invalid option -{0}", new Object[] { String.valueOf(option) }));
    }

    public MxInvalidOptionException(char option, String message)
    {
        // The option char is not kept; callers see only the message.
        super(message);
    }
}
