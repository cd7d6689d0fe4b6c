package com.hp.mx.core.protocol.snmp;

import java.util.Vector;

/**
 * The varbinds one SnmpGet / SnmpGetNext call got back, in the order they were asked,
 * found again by their id or by OID.
 */
public class SnmpResponse
{
    private Vector myVarBinds = new Vector();

    /**
     * Package-private: only this package builds and fills responses.
     */
    SnmpResponse()
    {
    }

    void addVarBind(SnmpResponseVarBind vb)
    {
        myVarBinds.addElement(vb);
    }

    /** Number of varbinds. */
    public int size()
    {
        return myVarBinds.size();
    }

    /** The varbind at a position (request order). */
    public SnmpResponseVarBind getVarBind(int index)
    {
        return (SnmpResponseVarBind) myVarBinds.elementAt(index);
    }

    /** The first varbind asked under this id, or null. */
    public SnmpResponseVarBind findById(int id)
    {
        // Every OID added without an id has -1, so findById(-1) returns only the first of them.
        for (int i = 0; i < myVarBinds.size(); i++) {
            SnmpResponseVarBind vb = (SnmpResponseVarBind) myVarBinds.elementAt(i);
            if (vb.getId() == id) {
                return vb;
            }
        }
        return null;
    }

    /**
     * The first varbind whose requested OID is this OID, else the first whose answered OID is
     * (a leading '.' is ignored on both sides); null if none.
     */
    public SnmpResponseVarBind findResponse(String oid)
    {
        if (oid == null) {
            return null;
        }
        // Requested OIDs are searched first, so an asked OID wins over another varbind whose
        // answered OID happens to equal it; the second pass finds GETNEXT answers.
        String wanted = SnmpRequest.normalizeOid(oid);
        for (int i = 0; i < myVarBinds.size(); i++) {
            SnmpResponseVarBind vb = (SnmpResponseVarBind) myVarBinds.elementAt(i);
            if (wanted.equals(SnmpRequest.normalizeOid(vb.getRequestOid()))) {
                return vb;
            }
        }
        for (int i = 0; i < myVarBinds.size(); i++) {
            SnmpResponseVarBind vb = (SnmpResponseVarBind) myVarBinds.elementAt(i);
            if (wanted.equals(SnmpRequest.normalizeOid(vb.getOid()))) {
                return vb;
            }
        }
        return null;
    }
}
