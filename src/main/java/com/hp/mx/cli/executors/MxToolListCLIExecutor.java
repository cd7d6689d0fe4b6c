package com.hp.mx.cli.executors;

import com.hp.mx.cli.exceptions.MxInvalidOptionException;
import com.hp.mx.cli.utilities.MxCLIMsgBundle;
import com.hp.mx.cli.utilities.MxCLIMsgBundleKeys;
import com.hp.mx.core.toolmanager.MxTool;
import com.hp.mx.core.toolmanager.MxToolManager;
import com.hp.mx.exceptions.MxException;
import com.hp.mx.utilities.debug.MxTracer;

import java.util.Collection;
import java.util.Iterator;

/**
 * The executor for mxtool's list command: fetches every tool from the tool definition files and
 * prints one tool name per line. MxToolListDetailCLIExecutor prints the full records instead.
 */
public class MxToolListCLIExecutor extends MxCLIExecutor implements MxCLIMsgBundleKeys
{
    private static final MxTracer DEBUG = new MxTracer("MxToolListCLIExecutor");

    // Message bundle to support i18n
    protected final static MxCLIMsgBundle myBundle = new MxCLIMsgBundle();

    public void execute() throws MxException
    {
        final String METHOD_NAME = "execute()";
        DEBUG.enter(METHOD_NAME);
        // Only logs, but keeps the base class order of calling it first.
        super.execute();
        // Every element must be an MxTool, or the cast in formatAndOutputList throws
        // ClassCastException.
        Collection tools = new MxToolManager().getTools();
        formatAndOutputList(tools);
        // Flushed so the whole list is out before run returns 0.
        myOutPrintWriter.flush();
        DEBUG.exit(METHOD_NAME);
    }

    /**
     * Prints one tool name per line.
     */
    protected void formatAndOutputList(Collection toolList)
    {
        final String METHOD_NAME = "formatAndOutputList(Collection)";
        DEBUG.enter(METHOD_NAME);
        // An empty collection prints nothing and is not an error.
        Iterator iter = toolList.iterator();
        while (iter.hasNext()) {
            MxTool tool = (MxTool) iter.next();
            // A tool with a null name throws NullPointerException here.
            myOutPrintWriter.println(tool.getName().toString());
        }
        DEBUG.exit(METHOD_NAME);
    }

    /**
     * The list commands take no options of their own.
     */
    public void assignArgumentValue(int option, String value) throws MxException
    {
        // Any option fails, so "mxtool -l -x v" is refused; with nothing after -l or -L this is
        // never called.
        MxInvalidOptionException e = new MxInvalidOptionException((char) option);
        DEBUG.exception(e);
        throw e;
    }
}
