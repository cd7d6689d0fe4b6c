package com.hp.mx.core.tools.identification;

import com.hp.mx.core.nodemanager.MgmtProtoType_t;
import com.hp.mx.core.nodemanager.MxNode;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import standin.DeviceStandIn;

/** Starts and stops the identification tests' stand-in devices (src/test/resources/devices/ident-t-*.dev). */
class IdentTestDevices
{
    /**
     * Holds the started devices in start order; stop() walks them in that same order.
     */
    private Vector myDevices = new Vector();

    /**
     * Each name maps to src/test/resources/devices/ident-t-<name>.dev relative to the working
     * directory, so "snmp" opens ident-t-snmp.dev and the tests must run from the project root.
     */
    IdentTestDevices(String[] names) throws IOException
    {
        for (int i = 0; i < names.length; i++) {
            myDevices.add(DeviceStandIn.start(new File("src/test/resources/devices/ident-t-" + names[i] + ".dev")));
        }
    }

    void stop()
    {
        for (int i = 0; i < myDevices.size(); i++) {
            ((DeviceStandIn) myDevices.get(i)).stop();
        }
    }

    /** An unstored node at the address that is known to answer SNMP. */
    static MxNode snmpNode(String address)
    {
        MxNode node = new MxNode();
        node.setWorkingAddress(address);
        node.addProtocolSupport(MgmtProtoType_t.SNMP_PROTO, "1.0");
        return node;
    }
}
