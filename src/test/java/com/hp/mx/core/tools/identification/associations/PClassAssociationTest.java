package com.hp.mx.core.tools.identification.associations;

import static com.hp.mx.core.tools.identification.associations.AssocTests.*;
import static org.junit.jupiter.api.Assertions.*;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.database.DatabaseManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.DeviceStandIn;

/**
 * p-Class: server blades (PClassServerHandler) and a switch blade (SwitchAssociationDataHandler)
 * in the enclosure tpEncMid, between tpEncTop and tpEncBot in rack "tp Rack"
 * (RackEnclosureTopologyHandler), identified through the start (127.0.0.142-144, 127.0.0.171).
 */
class PClassAssociationTest {

    private static List<DeviceStandIn> devices;

    @BeforeAll
    static void startDevices() throws Exception {
        devices = start("assoc-t-pclass-blade.dev", "assoc-t-pclass-blade2.dev", "assoc-t-pclass-switch.dev",
                "assoc-t-pclass-blade-out.dev");
    }

    @AfterAll
    static void stopDevices() {
        stop(devices);
    }

    @Test
    void bladeGoesIntoItsSlotAndTheEnclosuresIntoTheRackInNeighbourOrder() throws Exception {
        MxNode blade = discover("127.0.0.142");
        // The rack, the enclosures and their rack links all come from discovering this one blade.
        MxNode rack = byName("tp_Rack");
        MxNode top = byName("tpEncTop");
        MxNode mid = byName("tpEncMid");
        MxNode bot = byName("tpEncBot");
        assertEquals("Rack", rack.getDeviceType());
        assertEquals("Rack_TPRACKUID01", rack.getAgentUUID());
        assertEquals("ServerEnc", mid.getDeviceSubType());
        assertEquals("PowerEnc", top.getDeviceSubType());
        assertTrue(links(blade).contains(link(blade, "ServerToEnclosure", mid)));
        assertEquals(2, slot(blade));
        assertTrue(held(mid).contains(blade.getDeviceName()));
        // held keeps the stored order, so this also checks the top to bottom order.
        assertEquals(List.of("tpEncTop", "tpEncMid", "tpEncBot"), held(rack));
        for (MxNode encl : new MxNode[] {top, mid, bot}) {
            assertTrue(links(encl).contains(link(encl, "EnclosureToRack", rack)));
        }

        // the neighbours as stored: enclosure, bottom, top
        assertEquals(List.of(mid.getDeviceKey(), -1), neighbours(top));
        // neighbours gives the bottom neighbour, then the top one, with -1 where there is none.
        // tpEncMid has tpEncBot below it and tpEncTop above, and the two end enclosures have -1 on
        // their open side.
        assertEquals(List.of(bot.getDeviceKey(), top.getDeviceKey()), neighbours(mid));
        assertEquals(List.of(-1, mid.getDeviceKey()), neighbours(bot));

        // and read back in order
        NodeAssociations rackNa = new RackEnclosureTopologyHandler(rack).loadAssociationDataFromDb(rack);
        // The rack's topology tree children come back in the same top to bottom order as
        // held(rack).
        assertEquals(List.of(top.getDeviceKey(), mid.getDeviceKey(), bot.getDeviceKey()), children(rackNa));
        NodeAssociations midNa = new RackEnclosureTopologyHandler(mid).loadAssociationDataFromDb(mid);
        assertEquals(top.getDeviceKey(), midNa.getTopNeighborDeviceKey());
        assertEquals(bot.getDeviceKey(), midNa.getBottomNeighborDeviceKey());
        assertEquals(rack.getDeviceKey(), midNa.getParentDeviceKey());
        assertTrue(children(midNa).contains(blade.getDeviceKey()));
        NodeAssociations bladeNa = new PClassServerHandler(blade).loadAssociationDataFromDb(blade);
        assertEquals(List.of(link(blade, "ServerToEnclosure", mid)), links(bladeNa));
        assertEquals(2, bladeNa.getSlotNumber());

        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // The print stream autoflushes, so the text is complete when read, and each assertion
        // shows it on failure.
        NodeRelationshipRunner.printAssociations(blade, new PrintStream(text, true));
        String printed = text.toString();
        assertTrue(printed.contains("ServerToEnclosure -> tpEncMid (slot 2)"), printed);
        // (?s) lets .* cross line ends, so the three numbered entries may sit on separate lines
        // but must appear in this order.
        assertTrue(printed.matches("(?s).*Rack tp_Rack holds, top to bottom:\\s+1\\. tpEncTop .*2\\. tpEncMid .*3\\. tpEncBot .*"), printed);
    }

    @Test
    void aBladeThatTakesAnOccupiedSlotPushesTheOtherOut() throws Exception {
        MxNode first = discover("127.0.0.142");
        MxNode mid = byName("tpEncMid");
        assertTrue(held(mid).contains(first.getDeviceName()));

        MxNode second = discover("127.0.0.143");
        assertTrue(links(second).contains(link(second, "ServerToEnclosure", mid)));
        assertTrue(held(mid).contains(second.getDeviceName()));
        // After the second blade is identified into tpEncMid, the first loses both its link and
        // its holding, and its slot reads -1.
        assertFalse(held(mid).contains(first.getDeviceName()));
        assertFalse(links(first).contains(link(first, "ServerToEnclosure", mid)));
        assertEquals(-1, slot(first));
    }

    @Test
    void aBladeThatNoEnclosureReportsLeavesTheEnclosureItWasIn() throws Exception {
        discover("127.0.0.142");
        MxNode mid = byName("tpEncMid");
        MxNode blade = discover("127.0.0.171");
        // as left by an earlier pass that found it in tpEncMid
        NodeAssociations midNa = store().getNodeAssociations(mid.getDeviceKey());
        // Both the topology tree and the node's enclosure name are set, and held then lists the
        // blade.
        new RackEnclosureTopologyHandler(mid).addDeviceToTopologyTree(midNa, blade.getDeviceKey());
        store().update(midNa);
        blade.setEnclosureName("tpEncMid");
        MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(), blade, false);
        assertTrue(held(mid).contains(blade.getDeviceName()));

        // Only the blade handler runs here, and it removes the blade from tpEncMid's holdings.
        new PClassServerHandler(blade).getAssociationData(blade, null);
        assertFalse(held(mid).contains(blade.getDeviceName()));
    }

    @Test
    void switchBladeIsLinkedToItsEnclosure() throws Exception {
        // Set only for this test and cleared in finally, so the other tests run without it.
        System.setProperty("switch_code_wakeup", "true");
        try {
            MxNode sw = discover("127.0.0.144");
            assertEquals("Switch", sw.getDeviceType());
            MxNode mid = byName("tpEncMid");
            assertTrue(links(sw).contains(link(sw, "SwitchToEnclosure", mid)));
            assertTrue(held(mid).contains(sw.getDeviceName()));
            // The switch's slot reads 0, unlike the server blade's 2.
            assertEquals(0, slot(sw));
            assertTrue(links(mid).contains(link(mid, "EnclosureToRack", byName("tp_Rack"))));
            NodeAssociations swNa = new SwitchAssociationDataHandler(sw).loadAssociationDataFromDb(sw);
            assertEquals(List.of(link(sw, "SwitchToEnclosure", mid)), links(swNa));
            assertEquals(mid.getDeviceKey(), swNa.getParentDeviceKey());
        } finally {
            System.clearProperty("switch_code_wakeup");
        }
    }

    /** The enclosure's rackTopology row: bottom (right) and top (left) neighbour. */
    private static List<Integer> neighbours(MxNode encl) throws Exception {
        Connection c = DatabaseManager.getDefaultDatabase().getConnection("PClassAssociationTest");
        try {
            PreparedStatement ps = c.prepareStatement(
                    "select Right_Neighbor_DeviceKey, Left_Neighbor_DeviceKey from rackTopology where Encl_DeviceKey = ?");
            ps.setInt(1, encl.getDeviceKey());
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            // Asserts that the enclosure has a row and reads only the first one. The connection is
            // named for this class and released in finally.
            return List.of(rs.getInt(1), rs.getInt(2));
        } finally {
            DatabaseManager.getDefaultDatabase().releaseConnection(c);
        }
    }
}
