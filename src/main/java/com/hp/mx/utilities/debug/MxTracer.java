package com.hp.mx.utilities.debug;

import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

/**
 * Method tracing for the command line, through the debug subsystem "cli": quiet unless a level is
 * set (debug.cli or debug.level); level 1 shows exceptions, 2 log lines, 3 method entry and exit and
 * exception stack traces.
 * Output goes where DebugOutput writes (stderr or the debug file), never to stdout.
 */
public class MxTracer
{
    private static final DebugSubsystem CLI_DEBUG = DebugOutput.getDebugSubsystem("cli", "command line");

    private String myName;

    public MxTracer(Class tracedClass)
    {
        // Keeps what follows the last dot, so a nested class keeps its "Outer$Inner" form.
        this(tracedClass.getName().substring(tracedClass.getName().lastIndexOf('.') + 1));
    }

    public MxTracer(String name)
    {
        myName = name;
    }

    public void enter(String methodName)
    {
        CLI_DEBUG.log(3, myName + "." + methodName + " enter");
    }

    public void exit(String methodName)
    {
        CLI_DEBUG.log(3, myName + "." + methodName + " exit");
    }

    public void log(String message)
    {
        CLI_DEBUG.log(2, myName + ": " + message);
    }

    public void exception(Exception e)
    {
        CLI_DEBUG.log(1, myName + ": " + e);
        // The stack trace is written only from level 3; levels 1 and 2 get just the exception's
        // toString.
        if (CLI_DEBUG.check(3)) {
            CLI_DEBUG.exception(e);
        }
    }
}
