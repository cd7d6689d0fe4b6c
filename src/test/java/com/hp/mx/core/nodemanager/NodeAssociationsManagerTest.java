/*
 * Tests NodeAssociationsManager against the test database. Links, slot data and source are written
 * through update, reloaded, moved between containers and deleted at both ends, and the SQL clause
 * built for rack and enclosure filters is run. Some tests use bare keys from key(), which have no
 * node row; others add real nodes through MxNodeController when names, types or serial numbers
 * matter. Objects from getNodeAssociations change in place, so an object fetched earlier shows
 * later updates.
 */
package com.hp.mx.core.nodemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.querymanager.criteria.DeviceByRackDataObject;
import com.hp.mx.core.querymanager.criteria.RackEnclosureObject;
import com.hp.mx.database.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

/** Rules of the association store against the test database (keys 910000+ are not nodes). */
class NodeAssociationsManagerTest
{
    /**
     * Start of the bare keys. key() pre-increments, so the first key handed out is 910001. The
     * field is static because JUnit makes a new instance for each test method.
     */
    private static int ourNextKey = 910000;

    private final NodeAssociationsManager myManager;

    NodeAssociationsManagerTest() throws Exception
    {
        myManager = NodeAssociationsManager.getDefaultManager();
    }

    /**
     * synchronized on the class, so no two calls hand out the same key.
     */
    private static synchronized int key()
    {
        return ++ourNextKey;
    }

    /**
     * Adds a real node and returns its new device key. The nat- prefix on the name is what later
     * filters match on, as in nat-rack1.
     */
    private static int node(String name, String type, String serial) throws Exception
    {
        MxNode node = new MxNode();
        node.setDeviceName("nat-" + name);
        node.setDeviceType(type);
        node.setSerialNumber(serial);
        return MxNodeController.getDefaultControllerNoEx().addNode(new MxCoreTransaction(), node);
    }

    /**
     * Stores one association of the given type from first to second by loading the first device's
     * object, setting the link and saving it with update.
     */
    private void link(int first, int second, String type)
    {
        NodeAssociations na = myManager.getNodeAssociations(first);
        na.setTheAssociation(first, second, type, false);
        myManager.update(na);
    }

    /**
     * Collects the user objects of the direct children of a node's container tree, which hold
     * device keys as Integer. A null tree gives an empty Vector.
     */
    private static Vector children(NodeAssociations na)
    {
        Vector keys = new Vector();
        DefaultMutableTreeNode tree = na.getContainerDeviceTree();
        for (int i = 0; tree != null && i < tree.getChildCount(); i++) {
            keys.add(((DefaultMutableTreeNode) tree.getChildAt(i)).getUserObject());
        }
        return keys;
    }

    /**
     * Runs a query on a connection named test and collects the first column as Integer. The
     * connection is released in finally, even when the query throws.
     */
    private static Vector keys(String sql) throws Exception
    {
        Vector keys = new Vector();
        Connection c = DatabaseManager.getDefaultDatabase().getConnection("test");
        try {
            Statement s = c.createStatement();
            ResultSet rs = s.executeQuery(sql);
            while (rs.next()) {
                keys.add(new Integer(rs.getInt(1)));
            }
            s.close();
        } finally {
            DatabaseManager.getDefaultDatabase().releaseConnection(c);
        }
        return keys;
    }

    /**
     * Same connection handling as keys, for statements that change rows, such as the rackTopology
     * inserts and the RackName update.
     */
    private static void execute(String sql) throws Exception
    {
        Connection c = DatabaseManager.getDefaultDatabase().getConnection("test");
        try {
            Statement s = c.createStatement();
            s.executeUpdate(sql);
            s.close();
        } finally {
            DatabaseManager.getDefaultDatabase().releaseConnection(c);
        }
    }

    @Test
    void linksAndSlotLoadBackAndPutTheBladeInItsEnclosureTree()
    {
        // These keys have no node rows, yet the association round trip works with them.
        int blade = key();
        int encl = key();
        NodeAssociations na = myManager.getNodeAssociations(blade);
        na.setTheAssociation(blade, encl, "ServerToEnclosure", false);
        na.setSlotNumber(3);
        na.setNumBladeSlotsUsed(2);
        na.setSource("EClassServerBlade");
        myManager.update(na);

        // The reload reads the device back from the store, so loaded is a new object and not the
        // one that was saved.
        myManager.reLoadDeviceAssociations(blade);
        NodeAssociations loaded = myManager.getNodeAssociations(blade);
        assertNotSame(na, loaded);
        assertTrue(loaded.inContainer());
        assertEquals(encl, loaded.getParentDeviceKey());
        assertEquals(3, loaded.getSlotNumber());
        assertEquals(2, loaded.getNumBladeSlotsUsed());
        assertEquals("EClassServerBlade", loaded.getSource());
        assertEquals(encl, myManager.getAssociatedDeviceKey(blade, "ServerToEnclosure"));

        // The enclosure is reloaded too before its tree is read, and its one child holds the
        // blade's key as an Integer.
        myManager.reLoadDeviceAssociations(encl);
        assertEquals(1, children(myManager.getNodeAssociations(encl)).size());
        assertEquals(new Integer(blade), children(myManager.getNodeAssociations(encl)).get(0));
    }

    @Test
    void aNewContainerLinkMovesTheDeviceOutOfItsOldContainer()
    {
        int blade = key();
        int enclA = key();
        int enclB = key();
        link(blade, enclA, "ServerToEnclosure");
        // a is kept across the second link so the test can see this held enclosure object change.
        NodeAssociations a = myManager.getNodeAssociations(enclA);
        assertEquals(new Integer(blade), children(a).get(0));

        // Linking the same blade to enclB with the same type replaces the link to enclA. The
        // stored rows, enclA's tree as seen through a, and the key lookup all move to enclB.
        link(blade, enclB, "ServerToEnclosure");
        assertEquals(0, myManager.getAllDevsInContainer(enclA).size());
        assertEquals(new Integer(blade), myManager.getAllDevsInContainer(enclB).get(0));
        assertEquals(0, children(a).size());
        assertEquals(enclB, myManager.getAssociatedDeviceKey(blade, "ServerToEnclosure"));
    }

    @Test
    void deleteBothEntriesRemovesBothSidesAndAStaleObjectDoesNotWriteThemBack()
    {
        int mp = key();
        int server1 = key();
        int server2 = key();
        int encl = key();
        NodeAssociations mpNa = myManager.getNodeAssociations(mp);
        // The MgmtProcToServer_Ia type is set once with mp second and once with mp first.
        // MgmtProcToEnclosure is a different type and must survive the delete.
        mpNa.setTheAssociation(server1, mp, "MgmtProcToServer_Ia", false);
        mpNa.setTheAssociation(mp, server2, "MgmtProcToServer_Ia", false);
        mpNa.setTheAssociation(mp, encl, "MgmtProcToEnclosure", false);
        myManager.update(mpNa);
        // stale is changed before the delete and saved after it, so the test shows that update
        // does not bring back rows the delete removed.
        NodeAssociations stale = myManager.getNodeAssociations(server1);
        stale.setTheAssociation(server1, mp, "MgmtProcToServer_Ia", false);

        myManager.deleteBothEntriesForThisDeviceAndAssocType(mp, "MgmtProcToServer_Ia");
        myManager.update(stale);

        // 0 means no association of that type. server1 and mp both lose the link, while the
        // enclosure link stays and leaves mp with one association.
        assertEquals(0, myManager.getAssociatedDeviceKey(server1, "MgmtProcToServer_Ia"));
        assertEquals(0, myManager.getAssociatedDeviceKey(mp, "MgmtProcToServer_Ia"));
        assertEquals(encl, myManager.getAssociatedDeviceKey(mp, "MgmtProcToEnclosure"));
        assertEquals(1, myManager.getNodeAssociations(mp).getAssociations().size());
    }

    @Test
    void containerRowsArePickedByTheRackAndEnclosureClause() throws Exception
    {
        // Real nodes are needed because the built clause filters on rack key, device names and
        // types. The apostrophe in Encl 'A' must still give SQL that runs.
        int rack = node("rack1", "Rack", "");
        int encl = node("Encl 'A'", "Enclosure", "NAT-E1");
        int blade = node("blade1", "Server", "NAT-B1");
        int elsewhere = node("blade2", "Server", "NAT-B2");
        link(encl, rack, "EnclosureToRack");
        link(blade, encl, "ServerToEnclosure");
        // This blade sits in an enclosure with a bare key outside the rack, so no rack query may
        // pick it.
        link(elsewhere, key(), "ServerToEnclosure");

        String select = "select DeviceKey from devContainerAndRole where ";
        StringBuffer sql = new StringBuffer(select);
        // With a rack key and 13, the clause picks the enclosure and the blade inside it, but
        // neither the rack itself nor the other blade.
        DeviceByRackDataObject.buildSQLQuery(sql, new RackEnclosureObject(new Integer(rack), "nat-rack1", "", new Integer(13), null, null), 0, false);
        Vector inRack = keys(sql + " order by DeviceKey");
        assertEquals(2, inRack.size());
        assertTrue(inRack.contains(new Integer(encl)) && inRack.contains(new Integer(blade)));

        sql = new StringBuffer(select);
        // With no rack key, an enclosure name and 14, only the blade in that enclosure is picked.
        DeviceByRackDataObject.buildSQLQuery(sql, new RackEnclosureObject(null, "nat-Encl 'A'", "", new Integer(14), null, null), 0, false);
        assertEquals(new Integer(blade), keys(sql.toString()).get(0));
        assertEquals(1, keys(sql.toString()).size());

        // The same clause follows an update prefix, and it changes exactly the two rows the select
        // found.
        sql = new StringBuffer("update devContainerAndRole set RackName='new' where ");
        DeviceByRackDataObject.buildSQLQuery(sql, new RackEnclosureObject(new Integer(rack), "x", "", new Integer(13), null, null), 0, false);
        execute(sql.toString());
        assertEquals(2, keys("select DeviceKey from devContainerAndRole where RackName='new'").size());
    }

    @Test
    void slotLookupFindsTheBladeAcrossItsSlotsAndPushingItOutFreesThem() throws Exception
    {
        int encl = node("encl2", "Enclosure", "NAT-E2");
        int bladeA = node("bladeA", "Server", "NAT-BA");
        int bladeB = node("bladeB", "Server", "NAT-BB");
        // bladeA starts at slot 1 and uses two slots, so it covers slot 2 as well. bladeB sits in
        // slot 5 with its slot count never set.
        NodeAssociations a = myManager.getNodeAssociations(bladeA);
        a.setTheAssociation(bladeA, encl, "ServerToEnclosure", false);
        a.setSlotNumber(1);
        a.setNumBladeSlotsUsed(2);
        myManager.update(a);
        NodeAssociations b = myManager.getNodeAssociations(bladeB);
        b.setTheAssociation(bladeB, encl, "ServerToEnclosure", false);
        b.setSlotNumber(5);
        myManager.update(b);
        myManager.reLoadDeviceAssociations(encl);
        NodeAssociations enclNa = myManager.getNodeAssociations(encl);

        // Slot 2 finds bladeA through its span, slot 3 is empty, and slot 5 finds bladeB.
        assertEquals(bladeA, enclNa.getDeviceBySlotNumber(2).getDeviceKey());
        assertNull(enclNa.getDeviceBySlotNumber(3));
        assertEquals(bladeB, enclNa.getDeviceBySlotNumber(5).getDeviceKey());

        // Removal changes the enclosure object already held in enclNa. Slot 1 is freed and the
        // tree loses a child. bladeA is no longer in a container, its slot reads -1, and its
        // devContainerAndRole row is gone.
        myManager.removeBladeFromTopology(bladeA);
        assertNull(enclNa.getDeviceBySlotNumber(1));
        assertEquals(1, children(enclNa).size());
        assertFalse(myManager.getNodeAssociations(bladeA).inContainer());
        assertEquals(-1, myManager.getNodeAssociations(bladeA).getSlotNumber());
        assertEquals(0, keys("select DeviceKey from devContainerAndRole where DeviceKey=" + bladeA).size());

        // Returns true because bladeB was still a child of the tree.
        assertTrue(enclNa.removeDeviceFromTopologyTree(new Integer(bladeB)));
        assertEquals(0, children(enclNa).size());
    }

    @Test
    void associatedDeviceKeyBySerialNumberTakesTheDeviceType() throws Exception
    {
        // The server shares serial NAT-X1 with the enclosure, so the type argument decides the
        // result. With 14 the enclosure comes back; with 12 the result is 0, since the MgmtProc
        // node has another serial.
        node("serverX", "Server", "NAT-X1");
        int encl = node("enclX", "Enclosure", "NAT-X1");
        int mp = node("mpX", "MgmtProc", "NAT-X2");

        assertEquals(encl, myManager.getAssociatedDeviceKey("NAT-X1", 14));
        assertEquals(0, myManager.getAssociatedDeviceKey("NAT-X1", 12));
        // The serial matches after trimming and regardless of case. The one-argument form finds mp
        // with no type given, and an empty serial gives 0.
        assertEquals(mp, myManager.getAssociatedDeviceKey(" nat-x2 ", 12));
        assertEquals(mp, myManager.getAssociatedDeviceKey("NAT-X2"));
        assertEquals(0, myManager.getAssociatedDeviceKey("", 14));
    }

    @Test
    void aRackLoadsItsEnclosuresInNeighbourOrder() throws Exception
    {
        // The nodes are created bottom, top, middle, so key order differs from rack order and the
        // result must come from rackTopology.
        int rack = node("rack3", "Rack", "");
        int bottom = node("encl3c", "Enclosure", "NAT-E3C");
        int top = node("encl3a", "Enclosure", "NAT-E3A");
        int middle = node("encl3b", "Enclosure", "NAT-E3B");
        link(bottom, rack, "EnclosureToRack");
        link(top, rack, "EnclosureToRack");
        link(middle, rack, "EnclosureToRack");
        // Each row holds a device, the key below it and the key above it, with -1 at an end. Top
        // has middle below it, and bottom has middle above it.
        execute("insert into rackTopology values(" + top + "," + middle + ",-1)");
        execute("insert into rackTopology values(" + middle + "," + bottom + "," + top + ")");
        execute("insert into rackTopology values(" + bottom + ",-1," + middle + ")");

        // After the reload, the rack's children come out top to bottom as the neighbour rows give
        // them.
        myManager.reLoadDeviceAssociations(rack);
        Vector order = children(myManager.getNodeAssociations(rack));
        assertEquals(3, order.size());
        assertEquals(new Integer(top), order.get(0));
        assertEquals(new Integer(middle), order.get(1));
        assertEquals(new Integer(bottom), order.get(2));
        // an enclosure loaded again keeps its place in the rack, with its neighbours
        myManager.reLoadDeviceAssociations(middle);
        NodeAssociations middleNa = myManager.getNodeAssociations(middle);
        assertEquals(bottom, middleNa.getBottomNeighborDeviceKey());
        assertEquals(top, middleNa.getTopNeighborDeviceKey());
        // The reloaded middle enclosure's tree is the same object as the rack's second child, so
        // reloading it keeps it in the rack tree.
        assertSame(middleNa.getContainerDeviceTree(), myManager.getNodeAssociations(rack).getContainerDeviceTree().getChildAt(1));
    }
}
