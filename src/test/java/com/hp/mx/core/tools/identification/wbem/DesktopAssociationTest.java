package com.hp.mx.core.tools.identification.wbem;

import static com.hp.mx.core.tools.identification.associations.AssocTests.*;
import static org.junit.jupiter.api.Assertions.*;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.controllers.MxWMIProxyController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.MgmtProtoType_t;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.tools.identification.associations.DesktopAssociationDataHandler;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.DeviceStandIn;

/**
 * The desktop association over WBEM (DesktopAssociationDataHandler, MxWBEMConnect, the CIM
 * client): CIM-XML from the stand-in (127.0.0.190-199).
 */
class DesktopAssociationTest {

    private static List<DeviceStandIn> devices;

    @BeforeAll
    static void startDevices() throws Exception {
        devices = start("desktop-t-ia.dev", "desktop-t-pc.dev", "desktop-t-lone.dev", "desktop-t-proxy.dev");
    }

    @AfterAll
    static void stopDevices() {
        stop(devices);
    }

    @Test
    void identifiedBladePcIsLinkedToItsAdministratorAndSitsInItsSlot() throws Exception {
        MxNode ia = discover("127.0.0.190");
        MxNode pc = discover("127.0.0.191");

        // Only the PC is expected to support WBEM, and the administrator is not.
        assertFalse(ia.getIsProtocolSupported(MgmtProtoType_t.WBEM_PROTO));
        assertEquals("Desktop", pc.getDeviceType());
        // The WBEM flag is checked on the stored node, re-read by key.
        assertTrue(byKey(pc.getDeviceKey()).getIsProtocolSupported(MgmtProtoType_t.WBEM_PROTO));
        assertEquals(ia.getDeviceKey(), store().getAssociatedDeviceKey(pc.getDeviceKey(), "MgmtProcToDesktop_Ia"));
        MxNode encl = byName("tDeskEnc190");
        assertEquals(encl.getDeviceKey(), store().getAssociatedDeviceKey(pc.getDeviceKey(), "DesktopToEnclosure"));

        NodeAssociations loaded = new DesktopAssociationDataHandler(pc).loadAssociationDataFromDb(pc);
        // The association loaded back from the database places the PC in the enclosure at slot 7.
        assertTrue(loaded.inContainer());
        assertEquals(encl.getDeviceKey(), loaded.getParentDeviceKey());
        assertEquals(7, loaded.getSlotNumber());
    }

    @Test
    void wbemDisabledBySettingDoesNothing() throws Exception {
        MxNode pc = desktop("t-desk-off", "127.0.0.192");
        // "disabled" turns WBEM off, so the run must not store the serial property; the property
        // is cleared in finally.
        System.setProperty("wbemEnableState", "disabled");
        try {
            run(pc);
        } finally {
            System.clearProperty("wbemEnableState");
        }
        assertNull(pc.getSWAttribute(store().getAssociatedSerialNumberDevicePropertyString()));
    }

    @Test
    void serialOfNoManagementProcessorIsKeptAsDeviceProperty() throws Exception {
        MxNode pc = desktop("t-desk-lone", "127.0.0.192");
        run(pc);
        assertEquals("TNOMP0192", pc.getSWAttribute(store().getAssociatedSerialNumberDevicePropertyString()));
        assertEquals(0, store().getAssociatedDeviceKey(pc.getDeviceKey(), "MgmtProcToDesktop_Ia"));
    }

    @Test
    void cimErrorFromTheWbemServiceLeavesTheDeviceAsItWas() throws Exception {
        // 127.0.0.193 answers only the proxied namespace, so root/cimv2 gets CIM error 3
        MxNode pc = desktop("t-desk-cimerr", "127.0.0.193");
        run(pc);
        // After the CIM error, no serial property is set.
        assertNull(pc.getSWAttribute(store().getAssociatedSerialNumberDevicePropertyString()));
    }

    @Test
    void cimErrorLeavesTheWriteLockOfTheCallerHeld() throws Exception {
        MxNode pc = desktop("t-desk-locked", "127.0.0.193");
        // The lock must be free before the run so that the check after it reflects what the run
        // did.
        assertTrue(NodeAssociationsManager.isWriteLockForAssociationsAvailable());
        try {
            run(pc);
            // After a CIM error, the lock the run took is still held for this thread.
            assertFalse(writeLockFreeForOtherThreads());
        } finally {
            // The lock is released in finally so that later tests can take it.
            NodeAssociationsManager.releaseWriteLock();
        }
    }

    @Test
    void deviceThatIsNotADesktopLosesItsDesktopLinks() throws Exception {
        MxNode mp = node("t-desk-mp", "127.0.0.198", "MgmtProc");
        MxNode encl = node("t-desk-encl", "127.0.0.199", "Enclosure");
        MxNode pc = desktop("t-desk-gone", "127.0.0.197");
        NodeAssociations na = store().getNodeAssociations(pc.getDeviceKey());
        // Both desktop links are stored before the run so that the handler has something to
        // remove.
        na.setTheAssociation(pc.getDeviceKey(), mp.getDeviceKey(), "MgmtProcToDesktop_Ia", false);
        na.setTheAssociation(pc.getDeviceKey(), encl.getDeviceKey(), "DesktopToEnclosure", false);
        store().update(na);

        // Only the object passed to the handler changes type; it is never re-saved, and that is
        // enough for the run to drop both links.
        pc.setDeviceType("Server");
        run(pc);
        assertEquals(0, store().getAssociatedDeviceKey(pc.getDeviceKey(), "MgmtProcToDesktop_Ia"));
        assertEquals(0, store().getAssociatedDeviceKey(pc.getDeviceKey(), "DesktopToEnclosure"));
    }

    @Test
    void wmiProxyOfTheNodeIsAskedAtItsAddressAndPort() throws Exception {
        MxNode pc = desktop("t-desk-proxied", "127.0.0.194");
        pc.setWmiProxyID(MxWMIProxyController.getDefaultController().addWMIProxy("127.0.0.193", 5988).getId());
        run(pc);
        assertEquals("TPROXY0194", pc.getSWAttribute(store().getAssociatedSerialNumberDevicePropertyString()));
    }

    /** A stored desktop marked as supporting WBEM. */
    private static MxNode desktop(String name, String address) throws Exception {
        MxNode node = node(name, address, "Desktop");
        // WBEM support is recorded so that the handler queries the node, with null as the second
        // argument.
        node.addProtocolSupport(MgmtProtoType_t.WBEM_PROTO, null);
        return node;
    }

    private static MxNode node(String name, String address, String type) throws Exception {
        MxNode node = new MxNode();
        node.setDeviceName(name);
        node.setWorkingAddress(address);
        node.setDeviceType(type);
        MxNodeController.getDefaultControllerNoEx().addNode(new MxCoreTransaction(), node);
        return node;
    }

    private static void run(MxNode node) {
        // The handler is built for the node it then runs on, with null as the second argument.
        new DesktopAssociationDataHandler(node).getAssociationData(node, null);
    }
}
