package com.hp.mx.core.tools.identification.associations;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.protocol.snmp.SnmpHelperMethods;
import com.hp.mx.core.protocol.snmp.SnmpRequest;

/**
 * The SNMP helper of an association handler (its snmpPdh): one SnmpRequest to the handler's
 * device, which the handlers walk their tables with, and one-value reads through it.
 */
public class SnmpProtocolDataHandler {

    /** The request to the device. */
    public SnmpRequest snmpReq = null;

    private MxNode myDevice = null;

    public SnmpProtocolDataHandler(MxNode device) {
        myDevice = device;
        // Walks and reads share this one request, so what an earlier call left applies until
        // resetSnmpRequestSettings.
        snmpReq = new SnmpRequest(device);
    }

    /**
     * Reads one integer object, named "oid" or "oid[id]".
     *
     * @param logErrors whether a failure is logged at the low level (see SnmpHelperMethods)
     * @return the value, or -1 when the device gave none
     */
    public int getIntValueFromMib(String oid, boolean logErrors) {
        // This goes through the shared request, so it sees and leaves request state like a walk.
        return SnmpHelperMethods.getIntValueFromMib(oid, myDevice, snmpReq, logErrors);
    }

    /**
     * Reads one string object, named "oid" or "oid[id]".
     *
     * @return the value, or null when the device gave none
     */
    public String getStrValueFromMib(String oid, boolean logErrors) {
        // This also uses the shared request.
        return SnmpHelperMethods.getStringValueFromMib(oid, myDevice, snmpReq, logErrors);
    }

    /**
     * Forgets what an earlier walk or read left in the request.
     */
    public void resetSnmpRequestSettings() {
        snmpReq.clearSnmpReqInfo();
    }
}
