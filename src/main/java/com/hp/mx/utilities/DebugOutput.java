/*
 * Keeps one DebugSubsystem per name plus one shared output stream opened on first write. A
 * channel's level is read only when its name is first asked for, so later setting changes do not
 * reach existing channels. DebugSubsystem.log calls write, which goes through getStream.
 */
package com.hp.mx.utilities;

import com.hp.mx.database.GlobalSettings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * Debug logging. Quiet unless a level is set: the setting (or system property)
 * "debug.NAME" sets one subsystem's level, "debug.level" all of them. Output
 * goes to stderr, or to the file named by "debug.file" (relative to the home).
 */
public class DebugOutput
{
    /**
     * Set from debug.level when the class loads and later only switched on, when a channel with a
     * positive level is made; a non-numeric debug.level makes the class fail to load.
     */
    public static boolean debugEnabled = Integer.parseInt(GlobalSettings.getProperty("debug.level", "0")) > 0;

    private static Hashtable mySubsystems = new Hashtable();
    private static PrintStream myStream;

    public static synchronized DebugSubsystem getDebugSubsystem(String name)
    {
        DebugSubsystem sub = (DebugSubsystem) mySubsystems.get(name);
        if (sub == null) {
            // The per-name setting wins over the global one: debug.level=2 with debug.SshClient=10
            // gives SshClient level 10 and every other new channel level 2.
            int level = Integer.parseInt(GlobalSettings.getProperty("debug." + name,
                GlobalSettings.getProperty("debug.level", "0")));
            sub = new DebugSubsystem(name, level);
            mySubsystems.put(name, sub);
            if (level > 0) {
                debugEnabled = true;
            }
        }
        return sub;
    }

    /**
     * The description is not kept; this returns the same channel the name alone gives.
     */
    public static DebugSubsystem getDebugSubsystem(String name, String description)
    {
        return getDebugSubsystem(name);
    }

    public static void log(DebugSubsystem sub, int level, String message)
    {
        if (sub != null) {
            sub.log(level, message);
        }
    }

    static synchronized PrintStream getStream()
    {
        if (myStream == null) {
            String file = GlobalSettings.getProperty("debug.file", null);
            myStream = System.err;
            if (file != null) {
                try {
                    // Opened for appending with autoflush, so each message reaches the file at
                    // once.
                    myStream = new PrintStream(new FileOutputStream(
                        MxPathProperty.getExpandedFilePath("HOME", file), true), true);
                } catch (IOException e) {
                    // A file that cannot be opened falls back to stderr.
                    myStream = System.err;
                }
            }
        }
        return myStream;
    }

    static void write(String name, String message)
    {
        getStream().println("[" + name + "] " + message);
    }
}
