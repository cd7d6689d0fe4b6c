package com.hp.mx.utilities;

/**
 * One named debug channel. A message is written when its level is at or
 * below the level set for the subsystem (see DebugOutput); quiet otherwise.
 */
public class DebugSubsystem
{
    private String myName;
    private int myLevel;

    DebugSubsystem(String name, int level)
    {
        myName = name;
        myLevel = level;
    }

    /**
     * A channel named after the class, at the level DebugOutput sets for that name.
     */
    public DebugSubsystem(Class owner)
    {
        // Registers the name with DebugOutput and copies its level; the new channel is a separate
        // object with the same name.
        this(owner.getName(), DebugOutput.getDebugSubsystem(owner.getName()).myLevel);
    }

    public String getName()
    {
        return myName;
    }

    public boolean getEnabled()
    {
        return myLevel > 0;
    }

    public boolean check(int level)
    {
        // Higher numbers mean more detail: at level 3, messages logged at 1, 2 or 3 are written.
        return level <= myLevel;
    }

    public void log(String message)
    {
        log(1, message);
    }

    public void log(int level, String message)
    {
        if (check(level)) {
            DebugOutput.write(myName, message);
        }
    }

    public void exception(Exception e)
    {
        // The stack trace is written at any level above 0.
        if (getEnabled()) {
            DebugOutput.write(myName, e.toString());
            e.printStackTrace(DebugOutput.getStream());
        }
    }
}
