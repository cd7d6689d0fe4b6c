/*
 * Carries a missing-option error for the command line; the message comes from the bundle when the
 * caller gives none.
 */
package com.hp.mx.cli.exceptions;

import com.hp.mx.cli.utilities.MxCLIMsgBundle;
import com.hp.mx.cli.utilities.MxCLIMsgBundleKeys;
import com.hp.mx.exceptions.MxException;

/**
 * A required option, or an option's value, is missing.
 */
public class MxMissingOptionException extends MxException
{
    public MxMissingOptionException(char option)
    {
        // The text is the bundle's MXCLI_MISSING_OPTION_MSG, else the English default, with {0}
        // filled by the letter, so 'a' gives "Missing option -a".
        this(option, new MxCLIMsgBundle().format(MxCLIMsgBundleKeys.MXCLI_MISSING_OPTION_MSG,
                "Missing option -{0}", new Object[] { String.valueOf(option) }));
    }

    public MxMissingOptionException(char option, String message)
    {
        super(message);
    }
}
