/*
 * Tests how discovery ties a found system to a stored node by its GUID. It runs against
 * DeviceStandIn devices started from five ssh-t-*.dev files and stopped after all tests. discover
 * passes a node holding only an address to DiscoveryController.discoverASystem and returns the
 * node given back. The tests then check the stored GUID, the node key and lookups by GUID, key and
 * address.
 */
package com.hp.mx.core.tools.discovery;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.mx.core.controllers.DiscoveryController;
import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.MgmtProtoType_t;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.tools.identification.ProliantSnmpIdentifier;

import java.io.File;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.DeviceStandIn;

/** Identity resolution during discovery, against stand-ins on 127.0.0.133-137. */
class DiscoverySystemResolverTest
{
    private static final String GUID = "5E5E0133001300130013001300130013";
    /**
     * Device names, each read from src/test/resources/devices/ssh-t-<name>.dev.
     */
    private static final String[] FILES = { "server", "server2", "zero-guid", "f-guid", "rib" };
    private static Vector devices = new Vector();

    @BeforeAll
    static void startDevices() throws Exception
    {
        for (int i = 0; i < FILES.length; i++) {
            devices.add(DeviceStandIn.start(new File("src/test/resources/devices/ssh-t-" + FILES[i] + ".dev")));
        }
    }

    @AfterAll
    static void stopDevices()
    {
        // Each started device is stopped in the order it was started.
        for (int i = 0; i < devices.size(); i++) {
            ((DeviceStandIn) devices.get(i)).stop();
        }
    }

    private static MxNode discover(String address) throws Exception
    {
        MxNode node = new MxNode();
        node.setWorkingAddress(address);
        return DiscoveryController.getDefaultController().discoverASystem(new MxCoreTransaction(), node, false,
                                                                           "test", false);
    }

    @Test
    void guidIsStoredAndASecondAddressResolvesToTheSameNode() throws Exception
    {
        MxNode server = discover("127.0.0.133");
        assertEquals(GUID, server.getAgentUUID());
        assertEquals(server.getDeviceKey(), MxNodeController.getDefaultController().getNodeByAgentUUID(GUID).getDeviceKey());

        // The second address resolves to the existing node instead of a new one, and the stored
        // node then holds both addresses.
        MxNode second = discover("127.0.0.134");
        assertEquals(server.getDeviceKey(), second.getDeviceKey());
        MxNode stored = MxNodeController.getDefaultController().getNodeByKey(server.getDeviceKey());
        assertTrue(stored.getIPAddresses().contains("127.0.0.133"));
        assertTrue(stored.getIPAddresses().contains("127.0.0.134"));
        assertEquals(server.getDeviceKey(),
                     MxNodeController.getDefaultController().getNodeByNodeOrHostName("127.0.0.134", true).getDeviceKey());
    }

    @Test
    void ribBoardIsVirtualAndKeepsItsOwnNode() throws Exception
    {
        // The server is discovered first, so a node with a GUID already exists, yet the board
        // still gets its own node with an empty GUID.
        MxNode server = discover("127.0.0.133");
        MxNode rib = discover("127.0.0.137");
        assertNotEquals(server.getDeviceKey(), rib.getDeviceKey());
        assertEquals("", rib.getAgentUUID());
    }

    @Test
    void emptyGuidsAreNotUsed() throws Exception
    {
        MxNode zeros = discover("127.0.0.135");
        MxNode allF = discover("127.0.0.136");
        // The devices from the zero-guid and f-guid files both end with an empty GUID, and they
        // keep separate nodes.
        assertEquals("", zeros.getAgentUUID());
        assertEquals("", allF.getAgentUUID());
        assertNotEquals(zeros.getDeviceKey(), allF.getDeviceKey());
    }

    @Test
    void addressThatDoesNotAnswerPingGivesNoGuid()
    {
        // the tests resolve names from src/test/resources/hosts only (see pom.xml), so no
        // packet leaves the machine: this name has no address and answers no ping
        MxNode node = new MxNode();
        node.setWorkingAddress("unanswered.invalid");
        // Timeout 1 with no retries keeps the failing ping short.
        node.setIcmpTimeOut(new Integer(1));
        node.setIcmpRetry(new Integer(0));
        // SNMP support is declared on the node, but the identifier still gives null because the
        // address does not answer.
        node.addProtocolSupport(MgmtProtoType_t.SNMP_PROTO, "1.0");
        assertNull(new ProliantSnmpIdentifier().getUniqueIdentifierFromSystem(node));
        // resolveSystem returns the same node object it was given and leaves its GUID empty.
        assertSame(node, DiscoverySystemResolver.resolveSystem(node));
        assertEquals("", node.getAgentUUID());
    }
}
