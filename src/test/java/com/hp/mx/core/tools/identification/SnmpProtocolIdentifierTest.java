/*
 * Stores a node, runs SnmpProtocolIdentifier on it and reads it back. It checks which SNMP
 * community the identifier keeps, how it gets past a community that times out, and that a device
 * which answers nothing loses SNMP support. storedNode does the store-then-identify step for each
 * case, so every assertion sees the node after identification, either as passed in or as stored.
 * The time-out case sets the snmp_communities system property and clears it in finally, so later
 * tests get the default list.
 */
package com.hp.mx.core.tools.identification;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.MgmtProtoType_t;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.nodesecurity.MxNodeSecurityHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The community order, time-outs and lost SNMP support in SnmpProtocolIdentifier (127.0.0.119 answers nothing). */
class SnmpProtocolIdentifierTest
{
    private static IdentTestDevices devices;

    @BeforeAll
    static void start() throws Exception
    {
        devices = new IdentTestDevices(new String[] { "twocomm", "secret" });
    }

    @AfterAll
    static void stop()
    {
        devices.stop();
    }

    /** A stored node, pending (as during discovery, so no rediscovery is asked for). */
    private static MxNode storedNode(String name, String address, boolean snmp, String community) throws Exception
    {
        MxNode node = new MxNode();
        node.setDeviceName(name);
        node.setWorkingAddress(address);
        node.setDevicePending(true);
        // 15 sets mask bits 1, 2, 4 and 8, which the time-out test then expects cleared to 0.
        node.setDefaultsMask(true, 15);
        if (snmp) {
            node.addProtocolSupport(MgmtProtoType_t.SNMP_PROTO, "1.0");
        }
        if (community != null) {
            MxNodeSecurityHandler.setSnmpMonitorCommunityString(node, community);
        }
        // The node is stored first so that the identifier's changes can be read back by device
        // key.
        MxNodeController.getDefaultController().addNode(new MxCoreTransaction(), node);
        // The identifier changes the passed node as well as the stored one, so callers can check
        // either.
        new SnmpProtocolIdentifier().identifyNode(node, new DeviceIdentificationData());
        return node;
    }

    private static MxNode stored(MxNode node) throws Exception
    {
        return MxNodeController.getDefaultController().getNodeByKey(node.getDeviceKey());
    }

    @Test
    void theNodesCommunityComesFirstOnlyWhenItAlreadyHasSnmp() throws Exception
    {
        // the device answers both; the first community tried is the one kept
        MxNode known = storedNode("comm-known", "127.0.0.123", true, "secret");
        assertEquals("secret", MxNodeSecurityHandler.getSnmpMonitorCommunityString(stored(known)));
        MxNode fresh = storedNode("comm-fresh", "127.0.0.123", false, "secret");
        // The fresh node's own "secret" is not tried first, so the device's answer to "public" is
        // kept and SNMP support is added.
        assertEquals("public", MxNodeSecurityHandler.getSnmpMonitorCommunityString(stored(fresh)));
        assertTrue(stored(fresh).getIsProtocolSupported(MgmtProtoType_t.SNMP_PROTO));
    }

    @Test
    void aTimeOutMovesOnToTheNextCommunity() throws Exception
    {
        System.setProperty("snmp_communities", "public,secret");
        try {
            MxNode node = stored(storedNode("comm-timeout", "127.0.0.124", false, null));
            assertTrue(node.getIsProtocolSupported(MgmtProtoType_t.SNMP_PROTO));
            assertEquals("secret", MxNodeSecurityHandler.getSnmpMonitorCommunityString(node));
            // The name read from the device replaces the "comm-timeout" name given when the node
            // was stored.
            assertEquals("secret124", node.getDeviceName());
            // a community other than the default clears the defaults mask bits 1, 2, 4 and 8
            assertEquals(0, node.getDefaultsMask());
        } finally {
            System.clearProperty("snmp_communities");
        }
    }

    @Test
    void noAnswerRemovesSnmpSupport() throws Exception
    {
        MxNode node = storedNode("comm-none", "127.0.0.119", true, "public");
        assertFalse(node.getIsProtocolSupported(MgmtProtoType_t.SNMP_PROTO));
        assertFalse(stored(node).getIsProtocolSupported(MgmtProtoType_t.SNMP_PROTO));
        // With no answer, the stored name stays as given.
        assertEquals("comm-none", stored(node).getDeviceName());
    }
}
