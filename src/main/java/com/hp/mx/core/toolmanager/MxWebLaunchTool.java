package com.hp.mx.core.toolmanager;

/**
 * A web launch tool (type WEB): opens its URLs, with the targets in the given format when it
 * accepts targets.
 */
public class MxWebLaunchTool extends MxTool
{
    /**
     * Every field starts as an empty string, so a value that is never set reads as "" rather than
     * null.
     */
    String myMainURL = "";
    String mySmallURL = "";
    String myStatusURL = "";
    String myCurrentURL = "";
    boolean myAcceptsTargets = false;
    String myTargetFormat = "";

    public MxWebLaunchTool()
    {
        super("WEB");
    }

    public String getMainURL() { return myMainURL; }
    public String getSmallURL() { return mySmallURL; }
    public String getStatusURL() { return myStatusURL; }
    public String getCurrentURL() { return myCurrentURL; }
    public boolean getAcceptsTargets() { return myAcceptsTargets; }
    public String getTargetFormat() { return myTargetFormat; }
}
