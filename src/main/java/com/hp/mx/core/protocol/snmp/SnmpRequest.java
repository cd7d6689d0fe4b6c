package com.hp.mx.core.protocol.snmp;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.nodesecurity.MxNodeSecurityHandler;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

import java.io.IOException;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.Vector;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * An SNMP v2c request to one node: its working address, UDP port 161, with the node's
 * monitor community (or the one set by setCommunityName). The request holds a list of
 * OIDs, each with an id; SnmpGet / SnmpGetNext send them in one PDU through SNMP4J and
 * keep the answers for getResponseVarbinds().
 *
 * GETNEXT continues: after SnmpGetNext each OID that got a value is replaced by the OID
 * the device answered with, so calling SnmpGetNext again reads the next row of a table
 * column (callers that rebuild the list from the answered OIDs get the same effect).
 */
public class SnmpRequest
{
    public static final int GET_REQUEST = 1;
    public static final int GETNEXT_REQUEST = 2;

    private static DebugSubsystem myDebug = DebugOutput.getDebugSubsystem("snmp", "SNMP requests");
    /**
     * Created on the first send and shared by every request.
     */
    private static Snmp mySession;

    private MxNode myNode;
    private String myCommunity;
    private int myRequestType = GET_REQUEST;
    /** the OIDs to ask (String), parallel to myIds (Integer) */
    private Vector myOids = new Vector();
    private Vector myIds = new Vector();
    private SnmpResponse myResponse = new SnmpResponse();

    public SnmpRequest(MxNode node)
    {
        myNode = node;
        if (node != null) {
            myCommunity = MxNodeSecurityHandler.getSnmpMonitorCommunityString(node);
        }
        // Also used when the node is null or has no community set.
        if (myCommunity == null || myCommunity.length() == 0) {
            myCommunity = getDefaultSystemMonitorCommunity();
        }
    }

    /** The communities the system tries, from the setting snmp_communities; a new list each call. */
    public static Vector getDefaultSystemMonitorCommunityList()
    {
        Vector list = new Vector();
        // Blanks and repeats are dropped, e.g. " public, private ,public" gives [public, private].
        StringTokenizer tok = new StringTokenizer(GlobalSettings.getProperty("snmp_communities", "public"), ",");
        while (tok.hasMoreTokens()) {
            String community = tok.nextToken().trim();
            if (community.length() > 0 && !list.contains(community)) {
                list.addElement(community);
            }
        }
        return list;
    }

    /** The first of the system's communities ("public" when none is set). */
    public static String getDefaultSystemMonitorCommunity()
    {
        Vector list = getDefaultSystemMonitorCommunityList();
        // Happens only when the setting holds nothing but commas and blanks.
        if (list.isEmpty()) {
            return "public";
        }
        return (String) list.elementAt(0);
    }

    public void setCommunityName(String community)
    {
        myCommunity = community;
    }

    public String getCommunityName()
    {
        return myCommunity;
    }

    /** Records the kind of request (GET_REQUEST / GETNEXT_REQUEST); SnmpGet and SnmpGetNext set it themselves. */
    public void setRequestType(int type)
    {
        myRequestType = type;
    }

    public int getRequestType()
    {
        return myRequestType;
    }

    /**
     * Replaces the OID list with "oid[id],oid[id],...": each OID with the id findById finds
     * its answer under; an OID without "[id]" gets id -1 (find it with findResponse).
     */
    public void setAsn1Numbers(String numbers)
    {
        clearSnmpReqInfo();
        if (numbers == null) {
            return;
        }
        StringTokenizer tok = new StringTokenizer(numbers, ",");
        while (tok.hasMoreTokens()) {
            String entry = tok.nextToken().trim();
            if (entry.length() == 0) {
                continue;
            }
            // "1.3.6.1.2.1.1.1.0[3]" gives OID 1.3.6.1.2.1.1.1.0 with id 3. Entries are split on
            // commas, so an id cannot hold one.
            int open = entry.indexOf('[');
            if (open >= 0 && entry.endsWith("]")) {
                addSnmpGetVarbind(entry.substring(0, open), entry.substring(open + 1, entry.length() - 1));
            } else {
                addSnmpGetVarbind(entry);
            }
        }
    }

    /** Adds an OID without an id (id -1). */
    public void addSnmpGetVarbind(String oid)
    {
        addSnmpGetVarbind(oid, null);
    }

    /** Adds an OID with the id (a number) findById finds its answer under. */
    public void addSnmpGetVarbind(String oid, String id)
    {
        int idValue = -1;
        if (id != null && id.trim().length() > 0) {
            try {
                idValue = Integer.parseInt(id.trim());
            } catch (NumberFormatException e) {
                // A non-numeric id keeps -1; the OID is still added.
                myDebug.log(5, "SNMP varbind id is not a number: " + id);
            }
        }
        // myOids and myIds must stay the same length: index i of each belongs to the same OID.
        myOids.addElement(normalizeOid(oid));
        myIds.addElement(Integer.valueOf(idValue));
    }

    /** Forgets the OID list and the last answers (the community and node stay). */
    public void clearSnmpReqInfo()
    {
        myOids.removeAllElements();
        myIds.removeAllElements();
        // A new response object rather than a cleared one, so a response a caller already holds
        // keeps its varbinds.
        myResponse = new SnmpResponse();
    }

    /** The answers of the last SnmpGet / SnmpGetNext (empty before the first). */
    public SnmpResponse getResponseVarbinds()
    {
        return myResponse;
    }

    /** GET of every OID in the list. */
    public void SnmpGet()
    {
        myRequestType = GET_REQUEST;
        send(PDU.GET);
    }

    /** GETNEXT of every OID in the list; each OID that got a value moves on to the OID answered. */
    public void SnmpGetNext()
    {
        myRequestType = GETNEXT_REQUEST;
        send(PDU.GETNEXT);
        // Relies on the response having one varbind per OID in request order. OIDs in error, e.g.
        // at the end of the MIB view, keep their value, so a repeated call asks them again.
        for (int i = 0; i < myResponse.size() && i < myOids.size(); i++) {
            SnmpResponseVarBind vb = myResponse.getVarBind(i);
            if (!vb.isError()) {
                myOids.setElementAt(vb.getOid(), i);
            }
        }
    }

    private void send(int pduType)
    {
        // Replaced before any early return, so a failed or empty request never leaves the previous
        // answers visible.
        SnmpResponse response = new SnmpResponse();
        myResponse = response;
        if (myOids.isEmpty()) {
            // An empty list sends nothing and leaves the response empty.
            return;
        }
        String address = (myNode == null) ? null : myNode.getWorkingAddress();
        PDU pdu = new PDU();
        pdu.setType(pduType);
        try {
            for (int i = 0; i < myOids.size(); i++) {
                pdu.add(new VariableBinding(new OID((String) myOids.elementAt(i))));
            }
        } catch (RuntimeException e) {
            // One malformed OID fails the whole request before anything is sent.
            myDebug.log(5, "SNMP request with a bad OID " + myOids + ": " + e);
            fillErrors(response, SnmpResponseVarBind.NO_SUCH_NAME_ERROR);
            return;
        }
        if (address == null) {
            // A node without a working address is reported as a time-out.
            fillErrors(response, SnmpResponseVarBind.REQUEST_TIMED_OUT_ERROR);
            return;
        }

        PDU answer = null;
        try {
            CommunityTarget target = new CommunityTarget();
            target.setCommunity(new OctetString(myCommunity == null ? "" : myCommunity));
            // An unresolvable host name throws an IOException, caught below and reported as a
            // time-out.
            target.setAddress(new UdpAddress(InetAddress.getByName(address), 161));
            target.setVersion(SnmpConstants.version2c);
            target.setTimeout(getTimeoutMillis());
            target.setRetries(getRetries());
            if (myDebug.check(20)) {
                myDebug.log(20, "SNMP " + PDU.getTypeString(pduType) + " " + address + " " + myOids);
            }
            // Blocks until an answer or until all tries time out, e.g. 5 s with 2 retries is up to
            // 15 s.
            ResponseEvent event = getSession().send(pdu, target);
            if (event != null) {
                answer = event.getResponse();
            }
        } catch (IOException e) {
            myDebug.log(10, "SNMP request to " + address + " failed: " + e);
        }
        if (answer == null) {
            myDebug.log(15, "SNMP request to " + address + " got no answer");
            fillErrors(response, SnmpResponseVarBind.REQUEST_TIMED_OUT_ERROR);
            return;
        }

        int status = answer.getErrorStatus();
        for (int i = 0; i < myOids.size(); i++) {
            String asked = (String) myOids.elementAt(i);
            int id = ((Integer) myIds.elementAt(i)).intValue();
            // The varbinds keep the asked OID.
            if (status != PDU.noError) {
                // the agent refused the whole PDU (its error status goes to every varbind)
                response.addVarBind(new SnmpResponseVarBind(id, asked, null, null, status));
            } else if (i >= answer.size()) {
                response.addVarBind(new SnmpResponseVarBind(id, asked, null, null, SnmpResponseVarBind.REQUEST_TIMED_OUT_ERROR));
            } else {
                VariableBinding vb = answer.get(i);
                Variable value = vb.getVariable();
                // SNMPv2 exception values (noSuchObject, noSuchInstance, endOfMibView) become
                // NO_SUCH_NAME_ERROR; the answered OID is kept.
                int error = (value == null || value.isException()) ? SnmpResponseVarBind.NO_SUCH_NAME_ERROR : 0;
                response.addVarBind(new SnmpResponseVarBind(id, asked, vb.getOid().toDottedString(), value, error));
            }
        }
        if (myDebug.check(25)) {
            for (int i = 0; i < response.size(); i++) {
                myDebug.log(25, "SNMP answer from " + address + ": " + response.getVarBind(i));
            }
        }
    }

    private void fillErrors(SnmpResponse response, int errorCode)
    {
        for (int i = 0; i < myOids.size(); i++) {
            response.addVarBind(new SnmpResponseVarBind(((Integer) myIds.elementAt(i)).intValue(),
                (String) myOids.elementAt(i), null, null, errorCode));
        }
    }

    /** The node's SNMP time-out (seconds) when set, else the setting NetworkTimeout. */
    private long getTimeoutMillis()
    {
        int seconds = -1;
        if (myNode != null && myNode.getSnmpTimeOut() != null) {
            seconds = myNode.getSnmpTimeOut().intValue();
        }
        // Zero or negative node values fall back to the setting, e.g. 5 seconds gives 5000 ms.
        if (seconds <= 0) {
            seconds = parseSetting("NetworkTimeout", 5);
        }
        // The long multiply keeps large second counts from overflowing int.
        return seconds * 1000L;
    }

    /** The node's SNMP retries when set, else the setting NetworkRetries. */
    private int getRetries()
    {
        int retries = -1;
        if (myNode != null && myNode.getSnmpRetry() != null) {
            retries = myNode.getSnmpRetry().intValue();
        }
        // Unlike the time-out, 0 retries from the node is kept; only negative values fall back.
        if (retries < 0) {
            retries = parseSetting("NetworkRetries", 2);
        }
        return retries;
    }

    private static int parseSetting(String name, int defaultValue)
    {
        try {
            // A missing or non-numeric setting gives the default.
            return Integer.parseInt(GlobalSettings.getProperty(name, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** One SNMP4J session (UDP, any local port) shared by every request. */
    private static synchronized Snmp getSession() throws IOException
    {
        // Synchronized so only one transport is opened; listen() is needed before answers can be
        // received.
        if (mySession == null) {
            DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping();
            Snmp session = new Snmp(transport);
            session.listen();
            mySession = session;
        }
        return mySession;
    }

    /** The OID without a leading '.' and surrounding blanks. */
    static String normalizeOid(String oid)
    {
        if (oid == null) {
            return "";
        }
        String s = oid.trim();
        // "..1.3.6" becomes "1.3.6".
        while (s.startsWith(".")) {
            s = s.substring(1);
        }
        return s;
    }
}
