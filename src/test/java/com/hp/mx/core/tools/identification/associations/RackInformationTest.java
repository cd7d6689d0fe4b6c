/*
 * Tests RackEnclosureTopologyHandler against the association store: finding or creating a rack
 * from a name and an id and linking an enclosure to it, and storing enclosure neighbours. It also
 * covers placing enclosures in order in a rack's topology tree. Nodes come from the AssocTests
 * helpers, and each test uses its own names and ids because all tests share one store. Enclosure
 * order is read as the rack's child device keys.
 */
package com.hp.mx.core.tools.identification.associations;

import static com.hp.mx.core.tools.identification.associations.AssocTests.*;
import static org.junit.jupiter.api.Assertions.*;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociations;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;


import org.junit.jupiter.api.Test;

/**
 * RackEnclosureTopologyHandler: the rack of an enclosure, found or made by name and id
 * (getRackInformation), and the enclosures' neighbours and order in the rack.
 */
class RackInformationTest {

    /** A topology element as the handlers pass it: the enclosure with its top and bottom neighbour (null: none). */
    private static Vector row(MxNode encl, MxNode top, MxNode bottom) {
        // The layout has 11 fields: uuid, name, top name, bottom name, two fixed flags, top uuid,
        // bottom uuid and three empty fields. A missing neighbour has the name "unknown" and an
        // empty uuid.
        return new Vector<>(List.of(encl.getAgentUUID(), encl.getDeviceName(), top == null ? "unknown" : top.getDeviceName(),
                bottom == null ? "unknown" : bottom.getDeviceName(), "false", "true", top == null ? "" : top.getAgentUUID(),
                bottom == null ? "" : bottom.getAgentUUID(), "", "", ""));
    }

    @Test
    void rackIsFoundOrMadeByIdAndATakenNameGetsTheIdAppended() throws Exception {
        MxNode encl1 = node("riEncl1", "Enclosure", null);
        RackEnclosureTopologyHandler handler = new RackEnclosureTopologyHandler(encl1);
        // Spaces in the rack name become underscores ("ri Rack" becomes "ri_Rack") and the id is
        // prefixed with "Rack_" to form the agent UUID ("RIUID1" becomes "Rack_RIUID1").
        handler.getRackInformation("ri Rack", "RIUID1", encl1.getDeviceKey());
        MxNode rack = handler.getTheRackDevice();
        assertEquals("ri_Rack", rack.getDeviceName());
        assertEquals("Rack", rack.getDeviceType());
        assertEquals("Rack_RIUID1", rack.getAgentUUID());
        assertTrue(links(encl1).contains(link(encl1, "EnclosureToRack", rack)));

        // the same id finds the same rack, for a second enclosure too
        MxNode encl2 = node("riEncl2", "Enclosure", null);
        RackEnclosureTopologyHandler handler2 = new RackEnclosureTopologyHandler(encl2);
        handler2.getRackInformation("ri Rack", "RIUID1", encl2.getDeviceKey());
        // Lookup by id returns the existing rack, so both enclosures end up under one device key.
        assertEquals(rack.getDeviceKey(), handler2.getTheRackDevice().getDeviceKey());
        assertTrue(links(encl2).contains(link(encl2, "EnclosureToRack", rack)));

        // another rack id under a name that is taken: the id is appended; the enclosure moves
        RackEnclosureTopologyHandler handler3 = new RackEnclosureTopologyHandler(encl2);
        // "ri_Rack" already belongs to the RIUID1 rack, so the new rack is named "ri_Rack_RIUID2".
        handler3.getRackInformation("ri Rack", "RIUID2", encl2.getDeviceKey());
        MxNode rack2 = handler3.getTheRackDevice();
        assertEquals("ri_Rack_RIUID2", rack2.getDeviceName());
        assertNotEquals(rack.getDeviceKey(), rack2.getDeviceKey());
        // encl2 now points at rack2, and the check on the next line confirms that its old link to
        // the first rack was removed rather than kept alongside.
        assertEquals(rack2.getDeviceKey(), store().getAssociatedDeviceKey(encl2.getDeviceKey(), "EnclosureToRack"));
        assertFalse(links(rack).contains(link(encl2, "EnclosureToRack", rack)));

        // a rack found by its id under a new name is renamed
        new RackEnclosureTopologyHandler(encl1).getRackInformation("ri Rack Renamed", "RIUID1", encl1.getDeviceKey());
        assertEquals("ri_Rack_Renamed", byKey(rack.getDeviceKey()).getDeviceName());
    }

    @Test
    void aRackFoundByNameWithTheSameIdTakesTheEnclosure() throws Exception {
        // The rack already carries the underscored form of the name passed below, so
        // getRackInformation finds it by name instead of creating one.
        MxNode rack = node("rtFound_Rack", "Rack", "RTUID-FOUND");
        MxNode encl = node("rtFoundEncl", "Enclosure", "RTUID-FE");
        RackEnclosureTopologyHandler handler = new RackEnclosureTopologyHandler(encl);
        handler.getRackInformation("rtFound Rack", "RTUID-FOUND", encl.getDeviceKey());
        assertEquals(rack.getDeviceKey(), handler.getTheRackDevice().getDeviceKey());
        assertTrue(links(encl).contains(link(encl, "EnclosureToRack", rack)));
    }

    @Test
    void neighboursAreStoredForEnclosuresInNoKnownRack() throws Exception {
        MxNode top = node("rtNoRackTop", "Enclosure", "RTUID-NT");
        MxNode encl = node("rtNoRackEncl", "Enclosure", "RTUID-NE");
        // No rack is passed, yet the top neighbour must still be stored for the enclosure.
        new RackEnclosureTopologyHandler(encl).storeTopologyInformation(new Vector<>(List.of(row(encl, top, null))), null);
        // A fresh handler reads back from the database, so the neighbour comes from storage and
        // not from handler state.
        NodeAssociations na = new RackEnclosureTopologyHandler(encl).loadAssociationDataFromDb(encl);
        assertEquals(top.getDeviceKey(), na.getTopNeighborDeviceKey());
    }

    @Test
    void storedNeighboursThatWereDeletedDoNotStopTheTopology() throws Exception {
        MxNode gone = node("rtGone", "Enclosure", "RTUID-GONE");
        int goneKey = gone.getDeviceKey();
        // After deletion, goneKey refers to no node, but it is still used below as a stored
        // neighbour key.
        MxNodeController.getDefaultControllerNoEx().deleteNode(new MxCoreTransaction(), gone);
        MxNode e1 = node("rtDelEncl1", "Enclosure", "RTUID-D1");
        MxNode e2 = node("rtDelEncl2", "Enclosure", "RTUID-D2");
        MxNode e3 = node("rtDelEncl3", "Enclosure", "RTUID-D3");
        RackEnclosureTopologyHandler handler = new RackEnclosureTopologyHandler(e1);
        // -1 stands for no neighbour in that position.
        handler.storeNeighborInfoInDb(e1.getDeviceKey(), goneKey, -1, 1); // top neighbour deleted
        handler.storeNeighborInfoInDb(e2.getDeviceKey(), -1, goneKey, 1); // bottom neighbour deleted
        // These reloads bring the stored neighbour keys, including the deleted one, into the
        // in-memory associations before the topology pass.
        store().reLoadDeviceAssociations(e1.getDeviceKey());
        store().reLoadDeviceAssociations(e2.getDeviceKey());
        handler.getRackInformation("rtDel Rack", "RTUID-DR", e1.getDeviceKey());
        MxNode rack = handler.getTheRackDevice();

        // e3 is the last row; its rack link shows that the deleted neighbours of e1 and e2 did not
        // stop the pass early.
        handler.storeTopologyInformation(new Vector<>(List.of(row(e1, null, null), row(e2, null, null), row(e3, null, null))), rack);
        assertTrue(links(e3).contains(link(e3, "EnclosureToRack", rack)));
    }

    @Test
    void aTopEnclosureHigherUpInTheRackMovesToJustAboveTheMiddleOne() throws Exception {
        MxNode top = node("rtAboveTop", "Enclosure", "RTUID-AT");
        MxNode other = node("rtAboveOther", "Enclosure", "RTUID-AO");
        MxNode mid = node("rtAboveMid", "Enclosure", "RTUID-AM");
        MxNode bot = node("rtAboveBot", "Enclosure", "RTUID-AB");
        NodeAssociations rackNa = rackHolding("rtAboveRack", top, other, mid);
        // Trace: the rack holds [top, other, mid]; mid's top neighbour sits two places above it,
        // so top moves to just above mid, and bot is appended below, giving [other, top, mid,
        // bot].
        new RackEnclosureTopologyHandler(mid).addTreeNodeToTopologyTree(rackNa, mid, top, bot);
        assertEquals(keys(other, top, mid, bot), children(rackNa));
    }

    @Test
    void aBottomEnclosureHigherUpInTheRackMovesToJustBelowTheMiddleOne() throws Exception {
        MxNode bot = node("rtBelowBot", "Enclosure", "RTUID-BB");
        MxNode other = node("rtBelowOther", "Enclosure", "RTUID-BO");
        MxNode top = node("rtBelowTop", "Enclosure", "RTUID-BT");
        MxNode mid = node("rtBelowMid", "Enclosure", "RTUID-BM");
        MxNode last = node("rtBelowLast", "Enclosure", "RTUID-BL");
        NodeAssociations rackNa = rackHolding("rtBelowRack", bot, other, top, mid, last);
        // Trace: the rack holds [bot, other, top, mid, last]; bot is mid's bottom neighbour but
        // sits above it, so it moves to just below mid, giving [other, top, mid, bot, last].
        new RackEnclosureTopologyHandler(mid).addTreeNodeToTopologyTree(rackNa, mid, top, bot);
        assertEquals(keys(other, top, mid, bot, last), children(rackNa));
    }

    /** A new rack's associations, its tree holding the enclosures (each added without neighbours) in this order. */
    private static NodeAssociations rackHolding(String name, MxNode... encls) throws Exception {
        // The rack's agent id is "Rack_" plus the name, so each call gives a separate rack.
        MxNode rack = node(name, "Rack", "Rack_" + name);
        NodeAssociations rackNa = store().getNodeAssociations(rack.getDeviceKey());
        for (MxNode encl : encls) {
            // With no neighbours, each enclosure is appended, and the assert below checks that
            // this starting order holds before a test relies on it.
            new RackEnclosureTopologyHandler(rack).addTreeNodeToTopologyTree(rackNa, encl, null, null);
        }
        assertEquals(keys(encls), children(rackNa));
        return rackNa;
    }

    /**
     * The keys keep the argument order so they can be compared with the rack's ordered child keys.
     */
    private static List<Integer> keys(MxNode... nodes) {
        List<Integer> keys = new ArrayList<>();
        for (MxNode n : nodes) {
            keys.add(n.getDeviceKey());
        }
        return keys;
    }
}
