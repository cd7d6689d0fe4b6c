package com.hp.mx.core.tools.identification;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

/**
 * Base of the device identifiers: each looks at a node and adds what it finds
 * to the DeviceIdentificationData of the identification pass.
 */
public abstract class BaseIdentifier
{
    /** Debug channel shared by the identifiers (the identification subsystem). */
    protected static DebugSubsystem myDebug = DebugOutput.getDebugSubsystem("identification",
        "device identification");

    /**
     * This counter is shared by every identifier subclass, and numbers start at 1.
     */
    private static int myNextIdentifier = 0;

    /** Number of this identifier, shown in debug messages. */
    protected int myThreadIdentifier;

    /** The "ID#n device" prefix of the identifier's debug messages. */
    protected String dbgIdStr = "";

    protected BaseIdentifier()
    {
        // The counter is static, so the class lock keeps two identifiers made at once from getting
        // the same number.
        synchronized (BaseIdentifier.class) {
            myThreadIdentifier = ++myNextIdentifier;
        }
    }

    /** Identifies the node, adding its findings to stateObject. */
    public abstract void identifyNode(MxNode deviceObject, DeviceIdentificationData stateObject);
}
