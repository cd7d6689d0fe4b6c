/*
 * Resolves fixed logical folder names to File objects; nothing checks that the folders exist. Each
 * call reads mx.home again, so a change to that system property affects later calls.
 */
package com.hp.mx.utilities;

import java.io.File;
import java.util.Hashtable;

/**
 * Maps the path names the code uses to folders under the home folder
 * (the system property mx.home, the working folder when unset).
 */
public class MxPathProperty
{
    private static final Hashtable myPaths = new Hashtable();

    static {
        myPaths.put("HOME", "");
        myPaths.put("CONFIG", "config");
        myPaths.put("DATA", "data");
        myPaths.put("LOGS", "logs");
        myPaths.put("IDENTIFICATION", "config/identification");
        myPaths.put("NODERELATIONSHIP", "config/NodeRelationships");
        myPaths.put("TOOLS", "config/tools");
        myPaths.put("DATABASE", "config/database");
    }

    public static File getHome()
    {
        return new File(System.getProperty("mx.home", "."));
    }

    public static File getExpandedPath(String name)
    {
        String sub = (String) myPaths.get(name);
        if (sub == null) {
            // Unknown names throw rather than return null, so a mistyped name fails where it is
            // used.
            throw new IllegalArgumentException("unknown path name " + name);
        }
        // HOME maps to "" and gives the home itself; with mx.home=/opt/mx, DATABASE gives
        // /opt/mx/config/database.
        return sub.length() == 0 ? getHome() : new File(getHome(), sub);
    }

    public static File getExpandedFilePath(String name, String fileName)
    {
        return new File(getExpandedPath(name), fileName);
    }
}
