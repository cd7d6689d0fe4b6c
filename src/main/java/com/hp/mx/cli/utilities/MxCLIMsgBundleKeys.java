package com.hp.mx.cli.utilities;

/**
 * Keys of the command-line messages that MxCLIMsgBundle looks up (the output labels use their own
 * literal keys in the executors).
 */
public interface MxCLIMsgBundleKeys
{
    /**
     * Each value equals its constant name and is the key the bundle file uses; a translation must
     * keep the default's {0}, {1} placeholders.
     */
    String MXCLI_INVALID_OPTION_MSG = "MXCLI_INVALID_OPTION_MSG";
    String MXCLI_OPTION_NOT_ALLOWED_MSG = "MXCLI_OPTION_NOT_ALLOWED_MSG";
    String MXCLI_MISSING_OPTION_MSG = "MXCLI_MISSING_OPTION_MSG";
    String MXCLI_MISSING_VALUE_MSG = "MXCLI_MISSING_VALUE_MSG";
    String MXCLI_UNEXPECTED_ARGUMENT_MSG = "MXCLI_UNEXPECTED_ARGUMENT_MSG";
    String MXCLI_INVALID_PRIVILEGE_MSG = "MXCLI_INVALID_PRIVILEGE_MSG";
    String MXCLI_CANNOT_READ_FILE_MSG = "MXCLI_CANNOT_READ_FILE_MSG";
    String MXUSER_USAGE = "MXUSER_USAGE";
    String MXTOOL_USAGE = "MXTOOL_USAGE";
}
