package com.hp.mx.core.tools.identification.associations;

import static com.hp.mx.core.tools.identification.associations.AssocTests.*;
import static org.junit.jupiter.api.Assertions.*;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.DeviceStandIn;

/**
 * e-Class: the Integrated Administrator (PbleClassAssociationDataHandler) and a server blade
 * (EClassServerHandler), identified through the start against the stand-in (127.0.0.140-141,
 * 127.0.0.160-162).
 */
class EClassAssociationTest {

    private static List<DeviceStandIn> devices;

    @BeforeAll
    static void startDevices() throws Exception {
        devices = start("assoc-t-eclass-ia.dev", "assoc-t-eclass-blade.dev", "assoc-t-eclass-rib.dev",
                "assoc-t-eclass-ia-noblades.dev", "assoc-t-eclass-blade2.dev");
    }

    @AfterAll
    static void stopDevices() {
        stop(devices);
    }

    @Test
    void bladeIsLinkedToItsAdministratorAndEnclosureSlotAndLoadsBack() throws Exception {
        MxNode ia = discover("127.0.0.140");
        assertEquals("MgmtProc", ia.getDeviceType());
        MxNode encl = byName("tEClassEnc");
        assertEquals("Enclosure", encl.getDeviceType());
        // The enclosure node appears after discovering only the administrator's address.
        assertEquals("TENC0A1234", encl.getAgentUUID());
        assertTrue(links(ia).contains(link(ia, "MgmtProcToEnclosure", encl)));

        MxNode blade = discover("127.0.0.141");
        assertEquals("Server", blade.getDeviceType());
        assertTrue(links(blade).contains(link(blade, "MgmtProcToServer_Ia", ia)));
        assertTrue(links(blade).contains(link(blade, "ServerToEnclosure", encl)));
        assertEquals(List.of(blade.getDeviceName()), held(encl));
        assertEquals(3, slot(blade));
        assertEquals("tEClassEnc", byKey(blade.getDeviceKey()).getEnclosureName());

        // Loading through the handler rebuilds the NodeAssociations from the database, apart from
        // the objects the discovery returned.
        NodeAssociations bladeNa = new EClassServerHandler(blade).loadAssociationDataFromDb(blade);
        assertTrue(links(bladeNa).contains(link(blade, "MgmtProcToServer_Ia", ia)));
        assertTrue(links(bladeNa).contains(link(blade, "ServerToEnclosure", encl)));
        assertEquals(encl.getDeviceKey(), bladeNa.getParentDeviceKey());
        assertEquals(3, bladeNa.getSlotNumber());
        NodeAssociations iaNa = new PbleClassAssociationDataHandler(ia).loadAssociationDataFromDb(ia);
        assertTrue(links(iaNa).contains(link(ia, "MgmtProcToEnclosure", encl)));
        // The administrator's loaded links include the blade's link to it, stored with the blade's
        // key first.
        assertTrue(links(iaNa).contains(link(blade, "MgmtProcToServer_Ia", ia)));

        // identifying both a second time (the administrator now finds the blade by its
        // associated serial number) changes nothing
        List<String> before = List.of(links(ia).toString(), links(blade).toString(), links(encl).toString());
        // Links are compared as strings in the same order, so any added, lost or reordered link
        // fails.
        discover("127.0.0.140");
        discover("127.0.0.141");
        assertEquals(before, List.of(links(ia).toString(), links(blade).toString(), links(encl).toString()));
        assertEquals(List.of(blade.getDeviceName()), held(encl));
    }

    @Test
    void aDeviceThatChangesTypeLosesTheAssociationsItsHandlerMade() throws Exception {
        MxNode ia = discover("127.0.0.140");
        MxNode blade = discover("127.0.0.141");
        MxNode encl = byName("tEClassEnc");
        assertFalse(links(blade).isEmpty());

        blade.setDeviceType("Workstation");
        MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(), blade, false);
        // Runs the handlers on the changed node so the associations its old type made are dropped.
        // After that the enclosure holds nothing.
        NodeRelationshipRunner.runHandlers(blade, null);
        assertEquals(List.of(), links(blade));
        assertEquals(List.of(), held(encl));

        ia.setDeviceType("Unknown");
        MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(), ia, false);
        NodeRelationshipRunner.runHandlers(ia, null);
        assertFalse(links(encl).contains(link(ia, "MgmtProcToEnclosure", encl)));

        // identified again, both are what they were
        discover("127.0.0.140");
        blade = discover("127.0.0.141");
        assertEquals("Server", blade.getDeviceType());
        assertTrue(links(blade).contains(link(blade, "ServerToEnclosure", encl)));
        assertTrue(links(ia).contains(link(ia, "MgmtProcToEnclosure", encl)));
    }

    @Test
    void serverWithARibLocationLeavesTheWriteLockOfItsCallerHeld() throws Exception {
        MxNode server = discover("127.0.0.160");
        assertEquals("Server", server.getDeviceType());
        // This is checked on the test's thread before the handler runs, so a lock held afterwards
        // comes from the handler call.
        assertTrue(NodeAssociationsManager.isWriteLockForAssociationsAvailable());
        try {
            new EClassServerHandler(server).getAssociationData(server, null);
            assertFalse(writeLockFreeForOtherThreads());
        } finally {
            // Released here so that later tests and discoveries can take the lock.
            NodeAssociationsManager.releaseWriteLock();
        }
    }

    @Test
    void bladeWhoseAdministratorReportsNoServerEnclosureLeavesItsOldEnclosure() throws Exception {
        // the administrator's only enclosure row reports no server blades
        discover("127.0.0.161");
        MxNode blade = discover("127.0.0.162");
        // the blade was in another enclosure before
        MxNode old = node("t-eold-encl", "Enclosure", null);
        NodeAssociations na = store().getNodeAssociations(blade.getDeviceKey());
        na.setTheAssociation(blade.getDeviceKey(), old.getDeviceKey(), "ServerToEnclosure", false);
        store().update(na);
        // The state is set up by hand in this order: the association, the old enclosure's reset,
        // then the enclosure name on the blade node. After these steps held(old) lists the blade.
        store().resetDeviceAssociations(old.getDeviceKey());
        blade.setEnclosureName(old.getDeviceName());
        MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(), blade, false);
        assertEquals(List.of(blade.getDeviceName()), held(old));

        // The handler alone, without discovery, is enough to remove the blade from the old
        // enclosure.
        new EClassServerHandler(blade).getAssociationData(blade, null);
        assertEquals(List.of(), held(old));
    }
}
