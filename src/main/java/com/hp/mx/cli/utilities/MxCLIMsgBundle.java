package com.hp.mx.cli.utilities;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The command line's texts: a key's text from the resource bundle
 * com.hp.mx.cli.utilities.MxCLIMessages (a translation on the class path), else the English
 * default the caller gives.
 */
public class MxCLIMsgBundle
{
    private static final String BUNDLE_NAME = "com.hp.mx.cli.utilities.MxCLIMessages";

    private ResourceBundle myBundle;

    public MxCLIMsgBundle()
    {
        try {
            // getBundle uses the default locale; with no bundle found, every lookup returns the
            // caller's default.
            myBundle = ResourceBundle.getBundle(BUNDLE_NAME);
        } catch (MissingResourceException e) {
            myBundle = null;
        }
    }

    public String getString(String key, String defaultValue)
    {
        if (myBundle != null) {
            try {
                // A key missing from the bundle also falls back, so a partial translation still
                // works.
                return myBundle.getString(key);
            } catch (MissingResourceException e) {
                // no text for this key: the default below
            }
        }
        return defaultValue;
    }

    /**
     * The key's text (else the default) with {0}, {1}, ... filled from the arguments.
     */
    public String format(String key, String defaultPattern, Object[] arguments)
    {
        // Both texts go through MessageFormat, so a single quote in a pattern must be written as
        // '' to print.
        return MessageFormat.format(getString(key, defaultPattern), arguments);
    }
}
