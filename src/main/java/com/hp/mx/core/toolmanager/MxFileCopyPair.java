package com.hp.mx.core.toolmanager;

/**
 * A file a single-system tool copies to its target: source path and destination path.
 */
public class MxFileCopyPair
{
    private String mySourcePath;
    private String myDestinationPath;

    /**
     * MxToolManager refuses a copyFile without both attributes, so from there neither path is
     * null.
     */
    public MxFileCopyPair(String sourcePath, String destinationPath)
    {
        mySourcePath = sourcePath;
        myDestinationPath = destinationPath;
    }

    public String getSourcePath()
    {
        return mySourcePath;
    }

    public String getDestinationPath()
    {
        return myDestinationPath;
    }
}
