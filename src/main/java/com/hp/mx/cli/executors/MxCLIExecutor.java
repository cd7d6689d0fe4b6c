package com.hp.mx.cli.executors;

import com.hp.mx.exceptions.MxException;
import com.hp.mx.utilities.debug.MxTracer;

import java.io.PrintWriter;

/**
 * The base of every command-line executor. The start (com.hp.mx.cli.MxCommandLine) hands each
 * option to assignArgumentValue, then calls validate() and execute(); the command's output goes to
 * myOutPrintWriter.
 */
public abstract class MxCLIExecutor
{
    private static final MxTracer DEBUG = new MxTracer("MxCLIExecutor");

    /**
     * Stdout with autoflush, so an executor still prints when setOutPrintWriter is never called.
     */
    protected PrintWriter myOutPrintWriter = new PrintWriter(System.out, true);

    public void setOutPrintWriter(PrintWriter out)
    {
        // run sets this before any option is assigned, so every output goes to the caller's
        // writer.
        myOutPrintWriter = out;
    }

    /**
     * Takes one option (its letter as a char code) and its value; an option the executor does
     * not know throws MxInvalidOptionException.
     */
    public abstract void assignArgumentValue(int option, String value) throws MxException;

    /**
     * Checks that the options given fit together. By default any set of known options does.
     */
    public void validate() throws MxException
    {
    }

    /**
     * Runs the command. Subclasses call this first.
     */
    public void execute() throws MxException
    {
        // The base step only logs; subclasses add the work after it.
        DEBUG.log("executing " + getClass().getName());
    }
}
