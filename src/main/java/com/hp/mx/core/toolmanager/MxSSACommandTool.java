package com.hp.mx.core.toolmanager;

/**
 * A single-system-aware command tool (type SSA): runs on each target on its own, after copying
 * its files there.
 */
public class MxSSACommandTool extends MxCommandTool
{
    /**
     * Never null: one entry per copyFile element, in file order.
     */
    MxFileCopyPair[] myFiles = new MxFileCopyPair[0];

    public MxSSACommandTool()
    {
        super("SSA");
    }

    public MxFileCopyPair[] getFiles()
    {
        return myFiles;
    }
}
