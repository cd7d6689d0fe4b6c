package com.hp.mx.database;

import com.hp.mx.utilities.MxPathProperty;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The program's settings: config/globalsettings.props under the home folder,
 * where a Java system property of the same name wins.
 */
public class GlobalSettings
{
    private static Properties mySettings;

    public static synchronized String getProperty(String name, String defaultValue)
    {
        // Checked on every call, so a system property set later still wins over the file.
        String value = System.getProperty(name);
        if (value != null) {
            return value;
        }
        // The file is read at most once per process; a missing or unreadable file leaves an empty
        // set, and a file added later is never read.
        if (mySettings == null) {
            mySettings = new Properties();
            try {
                InputStream in = new FileInputStream(MxPathProperty.getExpandedFilePath("CONFIG", "globalsettings.props"));
                try {
                    mySettings.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // no settings file: every setting takes its default
            }
        }
        return mySettings.getProperty(name, defaultValue);
    }
}
