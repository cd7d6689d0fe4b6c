package com.hp.mx.core.toolmanager;

/**
 * An application launch tool (type APPLAUNCH): a command started with its application
 * parameters, possibly by an alert.
 */
public class MxAppLaunchTool extends MxCommandTool
{
    /**
     * Package-private so MxToolManager can fill them while reading the definition file.
     */
    boolean myAlertDriven = false;
    String myAppParameters = "";

    public MxAppLaunchTool()
    {
        super("APPLAUNCH");
    }

    public boolean isAlertDriven()
    {
        return myAlertDriven;
    }

    public String getAppParameters()
    {
        return myAppParameters;
    }
}
