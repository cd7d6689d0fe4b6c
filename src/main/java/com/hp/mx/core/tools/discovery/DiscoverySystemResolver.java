package com.hp.mx.core.tools.discovery;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.nodemanager.MgmtProtoType_t;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.nodemanager.NodePinger;
import com.hp.mx.core.protocol.snmp.SnmpRequest;
import com.hp.mx.core.protocol.snmp.SnmpResponse;
import com.hp.mx.core.protocol.snmp.SnmpResponseVarBind;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.nodesecurity.MxNodeSecurityHandler;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Resolves a discovered device's identity through the registered partner classes
 * (VirtualDeviceInterface). A device a partner calls virtual keeps its own node; otherwise
 * the partner's GUID is stored on the node as its agent UUID, and a device whose GUID is
 * already stored on another node resolves to that node (the same system at another address).
 */
public class DiscoverySystemResolver
{
    /**
     * Debug level 10 is used for resolution steps and level 1 for partner classes that cannot be
     * made.
     */
    private static DebugSubsystem myDebug = DebugOutput.getDebugSubsystem("DiscoveryResolver");

    // names of the registered partner classes, in registration order
    private static Vector myPartnerClassNames = new Vector();
    // one instance of each partner class, made on first use
    private static Vector myPartners = new Vector();

    /** Registers a class implementing VirtualDeviceInterface (made with its no-argument constructor). */
    public static synchronized void RegisterVirtualDevicePartnerClass(String className)
    {
        if (!myPartnerClassNames.contains(className)) {
            myPartnerClassNames.addElement(className);
            myDebug.log(10, "Registered virtual device partner " + className);
        }
    }

    /**
     * The node to use for this device: an already stored node with the same GUID (the node's
     * address added to it), or the node itself with its GUID set when it has one.
     */
    public static MxNode resolveSystem(MxNode node)
    {
        Vector partners = getPartners();
        String address = node.getWorkingAddress();
        // With no partners or no address there is nothing to ask, so the node comes back
        // unchanged.
        if (partners.size() == 0 || address == null) {
            return node;
        }
        // A device that does not answer ping is not asked and keeps its node with no GUID set.
        if (!NodePinger.Ping(node)) {
            myDebug.log(10, "Resolver: " + address + " does not answer ping, no GUID");
            return node;
        }

        // The partners get a copy, so the SNMP support and community set up for asking stay off
        // the node itself.
        MxNode askedNode = getNodeToAsk(node);
        // Every partner is asked about virtuality before any GUID is taken. One partner calling
        // the device virtual stops the merge even if another partner would give a GUID.
        for (int i = 0; i < partners.size(); i++) {
            if (((VirtualDeviceInterface) partners.elementAt(i)).isThisDeviceVirtual(askedNode)) {
                myDebug.log(10, "Resolver: " + address + " is virtual, keeps its own node");
                return node;
            }
        }

        String guid = null;
        // The first partner with a usable GUID wins, and later partners are not asked.
        for (int i = 0; i < partners.size() && guid == null; i++) {
            guid = ((VirtualDeviceInterface) partners.elementAt(i)).getUniqueIdentifierFromSystem(askedNode);
            if (!isUsableGuid(guid)) {
                guid = null;
            }
        }
        if (guid == null) {
            myDebug.log(10, "Resolver: no GUID for " + address);
            return node;
        }
        // The GUID is stored on the node before the lookup, so the node carries it even when no
        // stored node matches.
        node.setAgentUUID(guid);

        MxNode storedNode;
        try {
            storedNode = MxNodeController.getDefaultControllerNoEx().getNodeByAgentUUID(guid);
        } catch (MxUndefinedNodeException e) {
            // No stored node has this GUID, so the device is treated as new.
            return node;
        }
        // The stored match is this node itself, so there is nothing to merge.
        if (storedNode.getDeviceKey() == node.getDeviceKey()) {
            return node;
        }
        myDebug.log(10, "Resolver: " + address + " has the GUID of node " + storedNode);
        // The caller gets the stored node, which now also holds this address, in place of the one
        // passed in.
        storedNode.addIPAddress(address);
        return storedNode;
    }

    /** A GUID is used unless it is missing, blank, all zeros or all F (separators ignored). */
    static boolean isUsableGuid(String guid)
    {
        if (guid == null) {
            return false;
        }
        boolean allZeros = true;
        boolean allF = true;
        int digits = 0;
        for (int i = 0; i < guid.length(); i++) {
            // The character is uppercased so that lowercase 'f' counts as F. For example,
            // "{ffff-FFFF}" and "0000-00" are unusable, "--" has no digits, and "00-01" is usable.
            char c = Character.toUpperCase(guid.charAt(i));
            // Separators, braces and any other non-hex characters are skipped.
            if (Character.digit(c, 16) < 0) {
                continue;
            }
            digits++;
            allZeros = allZeros && c == '0';
            allF = allF && c == 'F';
        }
        return digits > 0 && !allZeros && !allF;
    }

    private static synchronized Vector getPartners()
    {
        // The loop starts at the count already made, so each class is instantiated once and names
        // registered since the last call are made now.
        for (int i = myPartners.size(); i < myPartnerClassNames.size(); i++) {
            String className = (String) myPartnerClassNames.elementAt(i);
            try {
                myPartners.addElement((VirtualDeviceInterface) Class.forName(className).newInstance());
            } catch (Exception e) {
                myDebug.log(1, "Cannot make virtual device partner " + className + ": " + e);
                // A class that cannot be made is deregistered and never retried. Stepping i back
                // keeps the next name, which now sits at i, from being skipped.
                myPartnerClassNames.removeElementAt(i);
                i--;
            }
        }
        // A copy is returned so callers can walk it outside the lock while registrations go on.
        return (Vector) myPartners.clone();
    }

    /**
     * The partners ask a device over SNMP only when the node supports it. Resolution runs
     * before the protocols are identified, so a node not yet known to support SNMP is asked
     * as a copy, marked for SNMP with the first community it answers (as the SNMP protocol
     * identifier tries them).
     */
    private static MxNode getNodeToAsk(MxNode node)
    {
        MxNode copy = (MxNode) node.clone();
        if (copy.getIsProtocolSupported(MgmtProtoType_t.SNMP_PROTO)
            || !GlobalSettings.getProperty("snmp_check_state", "checked").equalsIgnoreCase("checked")) {
            return copy;
        }
        List communities = SnmpRequest.getDefaultSystemMonitorCommunityList();
        String ownCommunity = MxNodeSecurityHandler.getSnmpMonitorCommunityString(node);
        if (ownCommunity != null && ownCommunity.length() > 0) {
            // The node's own community goes last, after the default communities.
            communities.add(ownCommunity);
        }
        SnmpRequest request = new SnmpRequest(copy);
        // These are sysUpTime.0 and sysName.0, tagged with ids 1 and 2, which findById reads
        // below.
        request.setAsn1Numbers("1.3.6.1.2.1.1.3.0[1],1.3.6.1.2.1.1.5.0[2]");
        for (Iterator iter = communities.iterator(); iter.hasNext();) {
            String community = (String) iter.next();
            request.setCommunityName(community);
            request.SnmpGet();
            SnmpResponse response = request.getResponseVarbinds();
            // A reply to either value counts. Any result except a time-out means the device
            // answered this community, and the loop stops at the first such community.
            if (answered(response.findById(1)) || answered(response.findById(2))) {
                MxNodeSecurityHandler.setSnmpMonitorCommunityString(copy, community);
                copy.addProtocolSupport(MgmtProtoType_t.SNMP_PROTO, "1.0");
                break;
            }
        }
        return copy;
    }

    private static boolean answered(SnmpResponseVarBind vb)
    {
        // A missing varbind counts as no answer.
        return vb != null && vb.getErrorCode() != SnmpResponseVarBind.REQUEST_TIMED_OUT_ERROR;
    }
}
