package com.hp.mx.core.protocol.snmp;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

/**
 * One-value SNMP GETs for the identifiers: the OID ("oid" or "oid[id]") replaces the
 * request's OID list, is asked, and its value comes back. The boolean tells whether a
 * failure is logged at the lower (sooner shown) debug level.
 */
public class SnmpHelperMethods
{
    private static DebugSubsystem myDebug = DebugOutput.getDebugSubsystem("snmp", "SNMP requests");

    /** The object's int value, or -1 when it has none (no answer, missing, not a number). */
    public static int getIntValueFromMib(String oid, MxNode node, SnmpRequest req)
    {
        // Failures are logged at level 10.
        return getIntValueFromMib(oid, node, req, true);
    }

    public static int getIntValueFromMib(String oid, MxNode node, SnmpRequest req, boolean logErrors)
    {
        SnmpResponseVarBind vb = getValue(oid, node, req, logErrors);
        if (vb == null) {
            return -1;
        }
        // A real value of -1 cannot be told apart from a failure.
        return vb.getIntValue();
    }

    /** The object's value in string form (may be empty), or null when it has none. */
    public static String getStringValueFromMib(String oid, MxNode node, SnmpRequest req)
    {
        return getStringValueFromMib(oid, node, req, true);
    }

    public static String getStringValueFromMib(String oid, MxNode node, SnmpRequest req, boolean logErrors)
    {
        SnmpResponseVarBind vb = getValue(oid, node, req, logErrors);
        if (vb == null) {
            return null;
        }
        return vb.getValue();
    }

    /** GETs the one OID through req (a new request for node when req is null); null on any error. */
    private static SnmpResponseVarBind getValue(String oid, MxNode node, SnmpRequest req, boolean logErrors)
    {
        // A passed-in request is reused: its OID list and earlier answers are replaced.
        if (req == null) {
            req = new SnmpRequest(node);
        }
        req.setAsn1Numbers(oid);
        req.SnmpGet();
        SnmpResponse response = req.getResponseVarbinds();
        SnmpResponseVarBind vb = (response.size() > 0) ? response.getVarBind(0) : null;
        if (vb == null || vb.isError()) {
            // With logErrors the failure is logged at 10, which is shown sooner than 20.
            int level = logErrors ? 10 : 20;
            // Checked first so the message is not built when the level is off.
            if (myDebug.check(level)) {
                String address = (node == null) ? null : node.getWorkingAddress();
                // vb is null when the response is empty, e.g. for a blank OID.
                myDebug.log(level, "SNMP get of " + oid + " from " + address + " failed"
                    + (vb == null ? "" : ", error " + vb.getErrorCode()));
            }
            return null;
        }
        return vb;
    }
}
