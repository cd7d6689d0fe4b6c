package com.hp.mx.core.tools.identification;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.mx.core.controllers.DiscoveryController;
import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.DeviceUrl;
import com.hp.mx.core.nodemanager.MgmtProtoType_t;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeUrlManager;
import com.hp.mx.nodesecurity.MxNodeSecurityHandler;

import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 7, 10, 11 and 12 through discovery (DiscoveryController.discoverASystem), as bin/identify runs them. */
class IdentificationJobsTest
{
    private static IdentTestDevices devices;

    @BeforeAll
    static void start() throws Exception
    {
        devices = new IdentTestDevices(new String[] { "snmp", "server", "netserver", "rule" });
    }

    @AfterAll
    static void stop()
    {
        devices.stop();
    }

    private static MxNode discover(String address) throws Exception
    {
        MxNode node = new MxNode();
        node.setWorkingAddress(address);
        // The node carries only an address, and discovery fills in the rest. It returns the node
        // it stored, whose device key stored() and urls() then use. Unlike AssocTests.discover,
        // the last argument here is false.
        return DiscoveryController.getDefaultController().discoverASystem(new MxCoreTransaction(), node, false, "test", false);
    }

    private static MxNode stored(MxNode node) throws Exception
    {
        // Reading by device key means a field that discovery set only on the returned object, and
        // never stored, fails the assertions.
        return MxNodeController.getDefaultController().getNodeByKey(node.getDeviceKey());
    }

    private static String urls(MxNode node)
    {
        StringBuffer text = new StringBuffer();
        Vector list = NodeUrlManager.getDefaultManager().getDeviceUrls(node.getDeviceKey());
        for (int i = 0; i < list.size(); i++) {
            DeviceUrl url = (DeviceUrl) list.get(i);
            text.append(url.getUrlType().getUrlLinkDisplay("en")).append('=').append(url.getUrlInfo()).append(';');
        }
        return text.toString();
    }

    @Test
    void job7SnmpDetectionStoresTheNodeWithSnmpAndItsName() throws Exception
    {
        MxNode node = discover("127.0.0.110");
        MxNode stored = stored(node);
        assertTrue(stored.getIsProtocolSupported(MgmtProtoType_t.SNMP_PROTO));
        assertEquals("snmp110", stored.getDeviceName());
        assertEquals("public", MxNodeSecurityHandler.getSnmpMonitorCommunityString(stored));
        // A finished discovery leaves the stored node no longer pending.
        assertFalse(stored.isDevicePending());
        // the address is discovered again into the same node
        assertEquals(node.getDeviceKey(), discover("127.0.0.110").getDeviceKey());
    }

    @Test
    void job10ProliantServer() throws Exception
    {
        MxNode node = stored(discover("127.0.0.111"));
        assertEquals("Server", node.getDeviceType());
        assertEquals("HPProLiant", node.getDeviceSubType());
        assertEquals("ProLiant Test 111", node.getModel());
        assertEquals("SER111", node.getSerialNumber());
        assertEquals("Red Hat Enterprise Linux", node.getOSName());
        assertEquals("LINUX", node.getOSType());
        assertEquals("RedHat", node.getOSVendor());
        assertEquals("4.0", node.getOSVersion());
    }

    @Test
    void job11NetServerModelFromTheProductIdsFile() throws Exception
    {
        MxNode node = stored(discover("127.0.0.112"));
        assertEquals("Server", node.getDeviceType());
        assertEquals("NetServer Server 34", node.getModel());
        assertEquals("SER112", node.getSerialNumber());
        assertEquals("LINUX", node.getOSType());
        assertEquals("RedHat", node.getOSVendor());
        assertEquals("Red Hat 9", node.getOSVersion());
        // The exact string fails on any extra, missing or reordered URL.
        assertEquals("Preferred Management URL=http://127.0.0.112:2301/;", urls(node));
    }

    @Test
    void job12ExactSystemTypeRule() throws Exception
    {
        MxNode node = stored(discover("127.0.0.113"));
        assertEquals("Switch", node.getDeviceType());
        assertEquals("Example Networks ES-24 Switch", node.getModel());
        assertEquals("ExampleOS", node.getOSName());
        assertEquals("Switch Web Console=http://127.0.0.6/;", urls(node));
    }
}
