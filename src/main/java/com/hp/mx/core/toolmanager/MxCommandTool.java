package com.hp.mx.core.toolmanager;

/**
 * A tool that runs a command line (the MSA, SSA and APPLAUNCH types), with its environment
 * variables, command type, remote execution shell and whether its output goes to the job log.
 */
public abstract class MxCommandTool extends MxTool
{
    /**
     * Filled by MxToolManager.readCommand. The array starts empty, never null, and the getter
     * returns the array itself, not a copy.
     */
    MxEnvironmentVariable[] myEnvVars = new MxEnvironmentVariable[0];
    String myCommandLine = "";
    String myCommandType = "";
    String myExecutedShell = "";
    boolean mySaveOutputToLog = false;

    protected MxCommandTool(String toolType)
    {
        super(toolType);
    }

    public MxEnvironmentVariable[] getEnvVarsArray() { return myEnvVars; }
    public String getCommandLine() { return myCommandLine; }
    public String getCommandType() { return myCommandType; }
    public String getExecutedShell() { return myExecutedShell; }
    public boolean getSaveOutputToLog() { return mySaveOutputToLog; }
}
