package com.hp.mx.core.querymanager;

import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

/**
 * Change notices for device views. This program has no view, so a notice is
 * only logged.
 */
public class TableModelHandler
{
    private static DebugSubsystem myDebug = DebugOutput.getDebugSubsystem("TableModelHandler");

    /** Called when a rack or enclosure topology changed. */
    public static void notifyViewTopoHasChanged()
    {
        // The only effect of a notice: nothing is refreshed, so the caller gets nothing back
        // beyond this log line.
        DebugOutput.log(myDebug, 20, "topology changed (no view to refresh)");
    }
}
