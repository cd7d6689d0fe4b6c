package com.hp.mx.core.tools.identification;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The path, RIB and OS version rules of ProliantSnmpIdentifier, and NetServer ids outside the product ids file. */
class ProliantSnmpIdentifierTest
{
    private static IdentTestDevices devices;

    @BeforeAll
    static void start() throws Exception
    {
        devices = new IdentTestDevices(new String[] { "desktop", "octet2", "rib1", "rib2", "netserver-unlisted" });
    }

    @AfterAll
    static void stop()
    {
        devices.stop();
    }

    private static DeviceIdentificationData identify(String address)
    {
        DeviceIdentificationData data = new DeviceIdentificationData();
        // The identifier writes into data instead of returning a result, and the node is thrown
        // away afterwards.
        new ProliantSnmpIdentifier().identifyNode(IdentTestDevices.snmpNode(address), data);
        return data;
    }

    @Test
    void bitZeroOfOctetTwoChoosesTheDesktopPath()
    {
        // octet 2 = 03: desktop path, octet 3 = 0x23 & 0x1F = 3
        DeviceIdentificationData.IdState desktop = identify("127.0.0.114").getBestIdState();
        assertEquals("Workstation", desktop.getType());
        assertEquals("Workstation 114", desktop.getModel());
        assertEquals(50, desktop.getConfidence());
        // octet 2 = 02: server path (Integrity flag 3)
        DeviceIdentificationData server = identify("127.0.0.115");
        assertEquals("Server", server.getBestIdState().getType());
        assertEquals("HPIntegrity", server.getBestIdState().getSubType());
        assertEquals("SER115", server.getSerialNumber());
        // The Integrity server also sets the Compaq-and-HP flag in the data.
        assertTrue(server.getIsCompaqAndHpDevice());
    }

    @Test
    void aRibLocationAboveOneMakesAManagementProcessor()
    {
        DeviceIdentificationData.IdState server = identify("127.0.0.116").getBestIdState();
        assertEquals("Server", server.getType());
        assertEquals("HPProLiant", server.getSubType());
        assertEquals("ProLiant Test 116", server.getModel());
        DeviceIdentificationData rib = identify("127.0.0.117");
        assertEquals("MgmtProc", rib.getBestIdState().getType());
        // Only the management processor case leaves the subtype null, unlike the ProLiant server
        // at .116.
        assertNull(rib.getBestIdState().getSubType());
        assertEquals("Remote Insight Lights-Out Edition", rib.getBestIdState().getModel());
        assertEquals("RIB117", rib.getSerialNumber());
    }

    @Test
    void osVersionsFoldAndOsNamesGiveVendorAndType()
    {
        DeviceIdentificationData hpux = identify("127.0.0.115");
        // The same .115 device that took the server path also gives the OS fields checked here.
        assertEquals("4.0", hpux.getOSVersion());
        assertEquals("HP", hpux.getOSVendor());
        assertEquals("HP-UX", hpux.getOSType());
        DeviceIdentificationData windows = identify("127.0.0.116");
        assertEquals("5.0", windows.getOSVersion());
        assertEquals("WINNT", windows.getOSType());
        assertEquals("Microsoft Windows 2000", windows.getOSDescription());
    }

    @Test
    void aNetServerIdOutsideTheFileGivesNoIdentityButItsSerial()
    {
        DeviceIdentificationData data = new DeviceIdentificationData();
        new NetServerSnmpIdentifier().identifyNode(IdentTestDevices.snmpNode("127.0.0.118"), data);
        assertNull(data.getBestIdState());
        assertNull(data.getOSName());
        assertEquals("SER118", data.getSerialNumber());
    }
}
