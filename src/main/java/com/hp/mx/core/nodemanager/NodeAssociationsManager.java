/*
 * Keeps one cached NodeAssociations per device key, built from four tables, and writes changes
 * back over a connection taken from the default database for each call and released in a finally
 * block. Reads go through getNodeAssociations, which calls load on a cache miss. For a rack, load
 * calls getNodeAssociations for each enclosure, so their trees become the rack tree's children,
 * and cache keeps that sharing when an object is replaced. Writes change device_associations, make
 * cached objects drop removed links through forgetLink, and end with refreshContainerRows so
 * devContainerAndRole follows the stored links. The write lock is a separate static, re-entrant
 * flag that callers take and release themselves.
 */
package com.hp.mx.core.nodemanager;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.database.DatabaseManager;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The association store: a cache of NodeAssociations by device key over the
 * database tables device_associations (the links), rackTopology (enclosure
 * neighbours, written by the handlers), deviceDimensions (slot and dimension
 * data) and devContainerAndRole (the rack and enclosure each contained device
 * is in, written whenever a device's associations are stored). A device's
 * associations are loaded from those tables on first use; update() writes the
 * links set since the last store and makes the object the cached one. Handlers
 * that change associations hold the write lock meanwhile.
 */
public class NodeAssociationsManager
{
    private static final String ASSOCIATED_SERIAL_NUMBER_PROPERTY = "associatedSerialNumber";
    /**
     * Compared ignoring case everywhere. It is the only container link type that puts an enclosure
     * into a rack, and the one that makes load build a tree of enclosure trees instead of a
     * slot-ordered list.
     */
    private static final String ENCLOSURE_TO_RACK = "EnclosureToRack";
    /**
     * Left out of enclosure trees at load, so a management processor is linked to its enclosure
     * but takes no place in the enclosure's topology tree.
     */
    private static final String MGMT_PROC_TO_ENCLOSURE = "MgmtProcToEnclosure";

    private static DebugSubsystem myDebug = DebugOutput.getDebugSubsystem("NodeAssociationsManager",
        "the association store");

    /**
     * Set only after one connection could be opened, so while the database cannot be reached it
     * stays null and every getDefaultManager call tries again.
     */
    private static NodeAssociationsManager ourDefaultManager = null;

    /**
     * The owner is null exactly when the count is 0: taking the lock sets both, and releasing
     * clears the owner when the count drops back to 0.
     */
    private static Thread ourWriteLockOwner = null;
    private static int ourWriteLockCount = 0;

    // Integer device key -> NodeAssociations
    private Hashtable myCache = new Hashtable();

    /**
     * Private, so the only instance is the one getDefaultManager makes.
     */
    private NodeAssociationsManager()
    {
    }

    /** The store; fails when the database cannot be reached. */
    public static synchronized NodeAssociationsManager getDefaultManager() throws NodeAssociationsPersistenceException
    {
        // The first call checks that the database can be reached by opening a connection and
        // releasing it at once. The manager is created only when that worked; a failure throws and
        // leaves ourDefaultManager null.
        if (ourDefaultManager == null) {
            Connection connection = null;
            try {
                connection = DatabaseManager.getDefaultDatabase().getConnection("NodeAssociationsManager.getDefaultManager");
            } catch (SQLException e) {
                throw new NodeAssociationsPersistenceException("association store unavailable: " + e.getMessage(), e);
            } catch (RuntimeException e) {
                throw new NodeAssociationsPersistenceException("association store unavailable: " + e.getMessage(), e);
            } finally {
                // Also runs when getConnection threw, with connection still null.
                DatabaseManager.getDefaultDatabase().releaseConnectionQuietly(connection);
            }
            ourDefaultManager = new NodeAssociationsManager();
        }
        return ourDefaultManager;
    }

    /** True for the types that put the first device into the second (..ToEnclosure, EnclosureToRack). */
    static boolean isContainerLink(String associationType)
    {
        // Example: MGMT_PROC_TO_ENCLOSURE lower-cases to a string ending in "toenclosure", so it
        // is a container link. ENCLOSURE_TO_RACK matches by equality ignoring case. A null type is
        // never a container link.
        return associationType != null
            && (associationType.toLowerCase().endsWith("toenclosure") || associationType.equalsIgnoreCase(ENCLOSURE_TO_RACK));
    }

    // ---------------------------------------------------------------------
    // write lock
    // ---------------------------------------------------------------------

    /**
     * Takes the write lock when it is free (or already this thread's) and
     * answers true; false when another thread holds it.
     */
    public static synchronized boolean isWriteLockForAssociationsAvailable()
    {
        // The check and the take happen in one synchronized static call, so two threads can never
        // both get true. The lock is re-entrant: each successful call adds one to the count, so
        // the owner must call releaseWriteLock as many times before another thread can take it.
        Thread me = Thread.currentThread();
        if (ourWriteLockOwner == null || ourWriteLockOwner == me) {
            ourWriteLockOwner = me;
            ourWriteLockCount++;
            return true;
        }
        // Returns at once without waiting; the caller decides whether to try again.
        return false;
    }

    /** Gives the write lock back; does nothing when this thread does not hold it. */
    public static synchronized void releaseWriteLock()
    {
        // A thread that is not the owner cannot lower the count. The count > 0 test keeps extra
        // releases from making it negative.
        if (ourWriteLockOwner == Thread.currentThread() && ourWriteLockCount > 0) {
            ourWriteLockCount--;
            if (ourWriteLockCount == 0) {
                ourWriteLockOwner = null;
            }
        }
    }

    /** The SW attribute name under which a device keeps the serial number of its associated device. */
    public String getAssociatedSerialNumberDevicePropertyString()
    {
        return ASSOCIATED_SERIAL_NUMBER_PROPERTY;
    }

    // ---------------------------------------------------------------------
    // the cache
    // ---------------------------------------------------------------------

    public NodeAssociations getNodeAssociations(Integer deviceKey)
    {
        // A null key gives null. The int version gives an empty object instead.
        if (deviceKey == null) {
            return null;
        }
        return getNodeAssociations(deviceKey.intValue());
    }

    /**
     * The device's associations, loaded from the database on first use. A key
     * of a device not stored (0 or less) gets an empty object that is not kept.
     */
    public synchronized NodeAssociations getNodeAssociations(int deviceKey)
    {
        // A fresh object on every call that is never cached. update also ignores keys of 0 or
        // less, so changes made on this object are not stored.
        if (deviceKey <= 0) {
            return new NodeAssociations(deviceKey);
        }
        // Integer keys compare by value, so a new Integer finds the entry put under another
        // instance.
        NodeAssociations na = (NodeAssociations) myCache.get(new Integer(deviceKey));
        if (na == null) {
            // load never returns null. On a database error it returns what it had read so far, and
            // that object stays cached until it is reloaded.
            na = load(deviceKey);
            // load may call getNodeAssociations for a rack's enclosures first, so those are cached
            // before the rack's own entry is put here.
            myCache.put(new Integer(deviceKey), na);
        }
        return na;
    }

    /**
     * Stores the associations: the links set since the last store (a container
     * link replaces the first device's earlier one of that type), the slot and
     * dimension data when changed, and the devContainerAndRole rows of the
     * device and of what it holds. The object becomes the cached one.
     */
    public synchronized void update(NodeAssociations na)
    {
        // Keys of 0 or less are never stored, the same rule getNodeAssociations applies.
        if (na == null || na.getDeviceKey() <= 0) {
            return;
        }
        int deviceKey = na.getDeviceKey();
        // Taking the pending links empties the object's list, so each link is written by one
        // update call only, whatever that call's outcome.
        Vector pending = na.takePendingAssociations();
        Connection connection = null;
        try {
            connection = open("update");
            // The device's own row is always refreshed. So is the row of the first device of each
            // container link stored now: when the link enclosure 7 -> rack 3 is stored through
            // rack 3's object, rows for both 3 and 7 are rewritten.
            Vector containedKeys = new Vector();
            containedKeys.addElement(new Integer(deviceKey));
            for (int i = 0; i < pending.size(); i++) {
                DeviceAssociationObject dao = (DeviceAssociationObject) pending.elementAt(i);
                storeLink(connection, dao);
                Integer first = new Integer(dao.getDeviceKey());
                if (isContainerLink(dao.getAssociationType()) && !containedKeys.contains(first)) {
                    containedKeys.addElement(first);
                }
            }
            // The dimension data is written only when a setter touched it since the last load or
            // store. load clears the flag, so the values it reads are not written back.
            if (na.dimensionsChanged()) {
                storeDimensions(connection, na);
                na.setDimensionsChanged(false);
            }
            // At depth 0 each refresh also rewrites the rows of what the device holds, down two
            // levels.
            for (int i = 0; i < containedKeys.size(); i++) {
                refreshContainerRows(connection, ((Integer) containedKeys.elementAt(i)).intValue(), 0);
            }
        } catch (SQLException e) {
            // Errors are logged, not thrown. The object is still cached below, so the cache keeps
            // what was set even when the write did not go through.
            DebugOutput.log(myDebug, 5, "cannot store the associations of " + deviceKey + ": " + e);
            myDebug.exception(e);
        } finally {
            close(connection);
        }
        // Runs after the connection is closed. cache also moves the new tree into the old tree's
        // place in a container tree.
        cache(na);
    }

    /** Drops the cached associations of the device and loads them again from the database. */
    public synchronized void reLoadDeviceAssociations(int deviceKey)
    {
        if (deviceKey <= 0) {
            return;
        }
        // load skips the cache for this device only. Its enclosures are fetched through
        // getNodeAssociations, so enclosure objects already cached, and their trees, are reused.
        cache(load(deviceKey));
    }

    /** Rebuilds the device's associations, and its topology tree, from the stored links. */
    public void resetDeviceAssociations(Integer deviceKey)
    {
        // A null key is ignored.
        if (deviceKey != null) {
            reLoadDeviceAssociations(deviceKey.intValue());
        }
    }

    public void resetDeviceAssociations(int deviceKey)
    {
        reLoadDeviceAssociations(deviceKey);
    }

    /*
     * Makes na the cached object of its device. When the one it replaces sat in
     * a container's tree (an enclosure in its rack), the new tree takes its place.
     */
    private void cache(NodeAssociations na)
    {
        Integer key = new Integer(na.getDeviceKey());
        NodeAssociations old = (NodeAssociations) myCache.get(key);
        myCache.put(key, na);
        // Nothing to move when the device is cached for the first time or the same object is
        // cached again.
        if (old == null || old == na) {
            return;
        }
        DefaultMutableTreeNode oldTree = old.getContainerDeviceTree();
        DefaultMutableTreeNode newTree = na.getContainerDeviceTree();
        // Applies only when the old tree hung under a parent and the new one hangs under none.
        // Example: rack tree children [E5, E7], and E7 is reloaded with a new tree. The new tree
        // goes in at index 1, giving [E5, new E7]; without this the rack tree would keep the old
        // E7 tree.
        if (oldTree != null && newTree != null && oldTree != newTree && oldTree.getParent() != null && newTree.getParent() == null) {
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) oldTree.getParent();
            // Removing and then inserting at the same index keeps the enclosure's place in the
            // rack order.
            int index = parent.getIndex(oldTree);
            parent.remove(index);
            parent.insert(newTree, index);
        }
    }

    /*
     * The device's associations as stored: its links and the links of what it
     * holds, its container, its rack neighbours, its dimension data, and for a
     * rack or enclosure (or anything holding devices) its topology tree: an
     * enclosure's devices in slot order (management processors left out), a
     * rack's enclosures in neighbour order.
     */
    private NodeAssociations load(int deviceKey)
    {
        NodeAssociations na = new NodeAssociations(deviceKey);
        Connection connection = null;
        try {
            connection = open("load");
            // Links where the device is first. Rows come in ascending devicekey2 order, so when
            // several are container links the last one read sets the parent. setTheAssociation
            // also replaces the earlier container link of the same type held in na.
            PreparedStatement ps = connection.prepareStatement(
                "select devicekey1, devicekey2, associationtype from device_associations where devicekey1 = ? order by devicekey2");
            ps.setInt(1, deviceKey);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Trimmed so that padded column values still match the type names compared below.
                String type = rs.getString(3).trim();
                na.setTheAssociation(rs.getInt(1), rs.getInt(2), type, false);
                if (isContainerLink(type)) {
                    na.setInContainer(true);
                    na.setParent(rs.getInt(2));
                }
            }
            rs.close();
            ps.close();

            // The devices this one holds, in devicekey1 order and without duplicates.
            Vector contained = new Vector();
            boolean holdsEnclosures = false;
            ps = connection.prepareStatement(
                "select devicekey1, associationtype from device_associations where devicekey2 = ? order by devicekey1");
            ps.setInt(1, deviceKey);
            rs = ps.executeQuery();
            while (rs.next()) {
                String type = rs.getString(2).trim();
                Integer first = new Integer(rs.getInt(1));
                na.setTheAssociation(first.intValue(), deviceKey, type, false);
                // Management processors are not collected for the tree. holdsEnclosures becomes
                // true as soon as any row is EnclosureToRack.
                if (isContainerLink(type) && !type.equalsIgnoreCase(MGMT_PROC_TO_ENCLOSURE) && !contained.contains(first)) {
                    contained.addElement(first);
                    holdsEnclosures = holdsEnclosures || type.equalsIgnoreCase(ENCLOSURE_TO_RACK);
                }
            }
            rs.close();
            ps.close();

            // Index 0 is the bottom neighbour and index 1 the top; -1 stands for none and also
            // sets the matching end flag. With no rackTopology row, the keys stay -1 and both
            // flags stay false.
            int[] neighbors = readNeighbors(connection, deviceKey);
            if (neighbors != null) {
                na.setBottomNeighborDeviceKey(neighbors[0]);
                na.setTopNeighborDeviceKey(neighbors[1]);
                na.setBottomMostItem(neighbors[0] == -1);
                na.setTopMostItem(neighbors[1] == -1);
            }
            readDimensions(connection, deviceKey, na);

            // nodeType is null for a device that is not stored. Then a tree is built only when the
            // device holds something.
            String type = nodeType(deviceKey);
            // An empty rack or enclosure still gets a root, so devices can be added to its tree
            // later.
            if (contained.size() > 0 || "Rack".equals(type) || "Enclosure".equals(type)) {
                na.initializeTopologyTree();
                DefaultMutableTreeNode tree = na.getContainerDeviceTree();
                // When any contained link is EnclosureToRack, the whole contained list is ordered
                // by neighbours, including any device in it linked by another container type.
                if (holdsEnclosures) {
                    Vector ordered = orderByNeighbors(connection, contained);
                    for (int i = 0; i < ordered.size(); i++) {
                        Integer enclKey = (Integer) ordered.elementAt(i);
                        // The enclosure's cached tree object itself becomes the rack tree's child,
                        // so a change made through either the enclosure or the rack shows in both.
                        // Swing's add takes a node away from any earlier parent, so a tree can sit
                        // in only one rack tree.
                        DefaultMutableTreeNode enclTree = getNodeAssociations(enclKey.intValue()).getContainerDeviceTree();
                        // An enclosure without a tree of its own gets a leaf holding its key.
                        tree.add(enclTree != null ? enclTree : new DefaultMutableTreeNode(enclKey));
                    }
                } else {
                    Vector ordered = orderBySlot(connection, contained);
                    for (int i = 0; i < ordered.size(); i++) {
                        tree.add(new DefaultMutableTreeNode(ordered.elementAt(i)));
                    }
                }
            }
        } catch (SQLException e) {
            // The links and data read before the error stay in na.
            DebugOutput.log(myDebug, 5, "cannot load the associations of " + deviceKey + ": " + e);
            myDebug.exception(e);
        } finally {
            close(connection);
        }
        // what was read is stored already
        na.takePendingAssociations();
        na.setDimensionsChanged(false);
        return na;
    }

    /* bottom (right) and top (left) neighbour of the enclosure, or null without a row */
    private int[] readNeighbors(Connection connection, int enclKey) throws SQLException
    {
        // The right neighbour column is read as the bottom neighbour and the left column as the
        // top one.
        PreparedStatement ps = connection.prepareStatement(
            "select Right_Neighbor_DeviceKey, Left_Neighbor_DeviceKey from rackTopology where Encl_DeviceKey = ?");
        ps.setInt(1, enclKey);
        ResultSet rs = ps.executeQuery();
        int[] neighbors = null;
        if (rs.next()) {
            // Only the first row is used; any further rows for the same enclosure are ignored.
            neighbors = new int[] {rs.getInt(1), rs.getInt(2)};
        }
        rs.close();
        ps.close();
        return neighbors;
    }

    /*
     * The enclosures from the top: each run starts at one whose top neighbour is
     * not among them and follows the bottom neighbours; the rest follow in key order.
     */
    private Vector orderByNeighbors(Connection connection, Vector enclKeys) throws SQLException
    {
        // Both maps hold only enclosures that have a rackTopology row.
        Hashtable below = new Hashtable();
        Hashtable above = new Hashtable();
        for (int i = 0; i < enclKeys.size(); i++) {
            Integer key = (Integer) enclKeys.elementAt(i);
            int[] neighbors = readNeighbors(connection, key.intValue());
            if (neighbors != null) {
                below.put(key, new Integer(neighbors[0]));
                above.put(key, new Integer(neighbors[1]));
            }
        }
        Vector ordered = new Vector();
        for (int i = 0; i < enclKeys.size(); i++) {
            Integer start = (Integer) enclKeys.elementAt(i);
            Integer top = (Integer) above.get(start);
            // Skips an enclosure already placed, or one whose top neighbour is another enclosure
            // of this rack: that one is reached by following the chain from above. An enclosure
            // naming itself as top neighbour can still start a run.
            if (ordered.contains(start) || (top != null && enclKeys.contains(top) && !top.equals(start))) {
                continue;
            }
            Integer current = start;
            // Follows the bottom neighbours while the key belongs to the rack and is not placed
            // yet; the placed check also ends a cycle. Example: keys [5, 7, 9] with 5 top-most, 9
            // below 5 and 7 below 9 give [5, 9, 7].
            while (current != null && enclKeys.contains(current) && !ordered.contains(current)) {
                ordered.addElement(current);
                current = (Integer) below.get(current);
            }
        }
        // Enclosures never reached from a run are appended in the given key order. Two enclosures
        // that are each other's top neighbour both end up here, since neither can start a run.
        for (int i = 0; i < enclKeys.size(); i++) {
            if (!ordered.contains(enclKeys.elementAt(i))) {
                ordered.addElement(enclKeys.elementAt(i));
            }
        }
        return ordered;
    }

    /* the devices by slot number, those without a slot last */
    private Vector orderBySlot(Connection connection, Vector deviceKeys) throws SQLException
    {
        // Two parallel vectors filled by insertion sort, so each key stays at the same index as
        // its slot.
        Vector ordered = new Vector();
        Vector slots = new Vector();
        // One prepared statement is reused for every key, with only the parameter changed.
        PreparedStatement ps = connection.prepareStatement("select SlotNumber from deviceDimensions where DeviceKey = ?");
        for (int i = 0; i < deviceKeys.size(); i++) {
            ps.setInt(1, ((Integer) deviceKeys.elementAt(i)).intValue());
            ResultSet rs = ps.executeQuery();
            // A missing row or a negative slot becomes Integer.MAX_VALUE, so those devices sort
            // last.
            int slot = rs.next() ? rs.getInt(1) : -1;
            rs.close();
            if (slot < 0) {
                slot = Integer.MAX_VALUE;
            }
            int at = 0;
            // The <= test puts a device after those with an equal slot, so ties keep the input
            // order. Example: 4 (slot 2), 6 (no slot), 8 (slot 1) gives [4], then [4, 6], then [8,
            // 4, 6].
            while (at < slots.size() && ((Integer) slots.elementAt(at)).intValue() <= slot) {
                at++;
            }
            slots.insertElementAt(new Integer(slot), at);
            ordered.insertElementAt(deviceKeys.elementAt(i), at);
        }
        ps.close();
        return ordered;
    }

    // ---------------------------------------------------------------------
    // links
    // ---------------------------------------------------------------------

    /*
     * Writes the link when it is not stored yet. A container link first removes
     * the first device's links of that type to other containers.
     */
    private void storeLink(Connection connection, DeviceAssociationObject dao) throws SQLException
    {
        int first = dao.getDeviceKey();
        int second = dao.getAssociatedDeviceKey();
        String type = dao.getAssociationType();
        // For a container link, stored links of the same type from the same device to a different
        // second device are deleted from the table and forgotten by the cache. Example: storing 7
        // -> rack 4 removes 7 -> rack 3.
        if (isContainerLink(type)) {
            Vector old = selectKeys(connection,
                "select devicekey2 from device_associations where devicekey1 = ? and associationtype = ? and devicekey2 <> ?",
                first, type, second);
            for (int i = 0; i < old.size(); i++) {
                int oldSecond = ((Integer) old.elementAt(i)).intValue();
                deleteLink(connection, first, oldSecond, type);
                forgetLink(first, oldSecond, type);
            }
        }
        // The count check keeps repeated stores of the same link from adding duplicate rows.
        PreparedStatement ps = connection.prepareStatement(
            "select count(*) from device_associations where devicekey1 = ? and devicekey2 = ? and associationtype = ?");
        ps.setInt(1, first);
        ps.setInt(2, second);
        ps.setString(3, type);
        ResultSet rs = ps.executeQuery();
        // count(*) always yields exactly one row, so the result of next() is not checked.
        rs.next();
        boolean stored = rs.getInt(1) > 0;
        rs.close();
        ps.close();
        if (!stored) {
            ps = connection.prepareStatement(
                "insert into device_associations (devicekey1, devicekey2, associationtype) values (?, ?, ?)");
            ps.setInt(1, first);
            ps.setInt(2, second);
            ps.setString(3, type);
            ps.executeUpdate();
            ps.close();
        }
    }

    private void deleteLink(Connection connection, int first, int second, String type) throws SQLException
    {
        PreparedStatement ps = connection.prepareStatement(
            "delete from device_associations where devicekey1 = ? and devicekey2 = ? and associationtype = ?");
        ps.setInt(1, first);
        ps.setInt(2, second);
        ps.setString(3, type);
        ps.executeUpdate();
        ps.close();
    }

    /*
     * The cached objects forget a deleted link; a container link also takes the
     * first device out of the container's tree.
     */
    private void forgetLink(int first, int second, String type)
    {
        // Every cached object is visited, because a device's object holds both its own links and
        // the links to it, as load reads them.
        Enumeration e = myCache.elements();
        while (e.hasMoreElements()) {
            ((NodeAssociations) e.nextElement()).removeLinks(first, second, type);
        }
        // Only the first level of the container's tree is searched.
        if (isContainerLink(type)) {
            NodeAssociations container = (NodeAssociations) myCache.get(new Integer(second));
            if (container != null) {
                container.removeDeviceFromTopologyTree(new Integer(first));
            }
        }
    }

    /**
     * Deletes the device's links of the type, where it is the first device and
     * where it is the second.
     */
    public synchronized void deleteBothEntriesForThisDeviceAndAssocType(int deviceKey, String associationType)
    {
        // The rows are collected before the delete so that each deleted link can then be forgotten
        // by the cache and have its container rows refreshed.
        Connection connection = null;
        try {
            connection = open("deleteBothEntriesForThisDeviceAndAssocType");
            PreparedStatement ps = connection.prepareStatement(
                "select devicekey1, devicekey2 from device_associations where associationtype = ? and (devicekey1 = ? or devicekey2 = ?)");
            ps.setString(1, associationType);
            ps.setInt(2, deviceKey);
            ps.setInt(3, deviceKey);
            ResultSet rs = ps.executeQuery();
            Vector rows = new Vector();
            while (rs.next()) {
                rows.addElement(new int[] {rs.getInt(1), rs.getInt(2)});
            }
            rs.close();
            ps.close();
            ps = connection.prepareStatement(
                "delete from device_associations where associationtype = ? and (devicekey1 = ? or devicekey2 = ?)");
            ps.setString(1, associationType);
            ps.setInt(2, deviceKey);
            ps.setInt(3, deviceKey);
            ps.executeUpdate();
            ps.close();
            for (int i = 0; i < rows.size(); i++) {
                int[] row = (int[]) rows.elementAt(i);
                forgetLink(row[0], row[1], associationType);
                if (isContainerLink(associationType)) {
                    // Refreshes row[0], the contained side. When deviceKey was the container, this
                    // rewrites the row of each device it held.
                    refreshContainerRows(connection, row[0], 0);
                }
            }
        } catch (SQLException e) {
            myDebug.exception(e);
        } finally {
            close(connection);
        }
    }

    /** The keys (Integer) of the devices that are the second device of a link of this type. */
    public synchronized Vector getAssociatedDevicesUsingATNs(String associationType)
    {
        // Each key once, in ascending order; the cache is not consulted.
        Vector keys = new Vector();
        Connection connection = null;
        try {
            connection = open("getAssociatedDevicesUsingATNs");
            PreparedStatement ps = connection.prepareStatement(
                "select distinct devicekey2 from device_associations where associationtype = ? order by devicekey2");
            ps.setString(1, associationType);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                keys.addElement(new Integer(rs.getInt(1)));
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
            myDebug.exception(e);
        } finally {
            close(connection);
        }
        return keys;
    }

    /**
     * The device the given one is linked to by this type (it being the first
     * device); 0 when there is none.
     */
    public synchronized int getAssociatedDeviceKey(int deviceKey, String associationType)
    {
        // The cache is checked first, and the first held link with this device first and a
        // matching type wins, in the order the links were added.
        NodeAssociations cached = (NodeAssociations) myCache.get(new Integer(deviceKey));
        if (cached != null) {
            Vector links = cached.getAssociations();
            for (int i = 0; i < links.size(); i++) {
                DeviceAssociationObject dao = (DeviceAssociationObject) links.elementAt(i);
                if (dao.getDeviceKey() == deviceKey && dao.getAssociationType().equalsIgnoreCase(associationType)) {
                    return dao.getAssociatedDeviceKey();
                }
            }
        }
        Connection connection = null;
        try {
            connection = open("getAssociatedDeviceKey");
            // Otherwise the database gives the smallest such key; passing -1 excludes no real key,
            // and nothing read here is cached.
            Vector keys = selectKeys(connection,
                "select devicekey2 from device_associations where devicekey1 = ? and associationtype = ? and devicekey2 <> ? order by devicekey2",
                deviceKey, associationType, -1);
            if (keys.size() > 0) {
                return ((Integer) keys.elementAt(0)).intValue();
            }
        } catch (SQLException e) {
            myDebug.exception(e);
        } finally {
            close(connection);
        }
        // 0 both when there is no link and after a database error.
        return 0;
    }

    /**
     * The stored device with this serial number and the device type of this
     * ordinal (12 MgmtProc, 13 Rack, 14 Enclosure); 0 when there is none.
     */
    public int getAssociatedDeviceKey(String serialNumber, int deviceTypeOrdinal)
    {
        String typeName;
        try {
            // An ordinal the mapper rejects gives 0 without any query.
            typeName = NodeTypeMapper.getDefaultMapper().getByOrdinal(deviceTypeOrdinal).getName();
        } catch (IllegalArgumentException e) {
            return 0;
        }
        // The serial number is compared trimmed and upper-cased; the type by the mapped name as it
        // is.
        return findNodeKey("upper(trim(serialnumber)) = ? and devicetype = ?", serialNumber, typeName);
    }

    /**
     * The stored device with this agent UUID, else the one with this serial
     * number; 0 when there is none.
     */
    public int getAssociatedDeviceKey(String uuidOrSerialNumber)
    {
        // The agent UUID is tried first; the serial number is looked up only when that finds
        // nothing.
        int key = findNodeKey("upper(trim(agentuuid)) = ?", uuidOrSerialNumber, null);
        if (key == 0) {
            key = findNodeKey("upper(trim(serialnumber)) = ?", uuidOrSerialNumber, null);
        }
        return key;
    }

    /* the first node (nodes table) matching: the value upper-cased and trimmed, the type as given */
    private int findNodeKey(String where, String value, String typeName)
    {
        // A null or blank value gives 0 without opening a connection.
        if (value == null || value.trim().length() == 0) {
            return 0;
        }
        Connection connection = null;
        try {
            connection = open("findNodeKey");
            // The where clause comes from the fixed strings in this class's callers; the values
            // are bound as parameters.
            PreparedStatement ps = connection.prepareStatement("select devicekey from nodes where " + where + " order by devicekey");
            // Trimmed and upper-cased to match the upper(trim(column)) forms in the clauses.
            ps.setString(1, value.trim().toUpperCase());
            // A second parameter is bound only when a type is given, which is the case for the
            // clause that has a second placeholder.
            if (typeName != null) {
                ps.setString(2, typeName);
            }
            ResultSet rs = ps.executeQuery();
            // Rows come in ascending devicekey order, so the lowest matching key wins.
            int key = rs.next() ? rs.getInt(1) : 0;
            rs.close();
            ps.close();
            return key;
        } catch (SQLException e) {
            myDebug.exception(e);
        } finally {
            close(connection);
        }
        return 0;
    }

    // ---------------------------------------------------------------------
    // containers
    // ---------------------------------------------------------------------

    /** The keys (Integer) of the devices a rack or enclosure holds (container links to it). */
    public synchronized Vector getAllDevsInContainer(int containerKey)
    {
        Connection connection = null;
        try {
            connection = open("getAllDevsInContainer");
            // The finally block closes the connection before the value is returned.
            return devicesIn(connection, containerKey);
        } catch (SQLException e) {
            myDebug.exception(e);
        } finally {
            close(connection);
        }
        // An empty vector after an error, which looks the same as an empty container.
        return new Vector();
    }

    private Vector devicesIn(Connection connection, int containerKey) throws SQLException
    {
        Vector keys = new Vector();
        PreparedStatement ps = connection.prepareStatement(
            "select devicekey1, associationtype from device_associations where devicekey2 = ? order by devicekey1");
        ps.setInt(1, containerKey);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            Integer key = new Integer(rs.getInt(1));
            // Management processor links count here, unlike in load's topology tree.
            if (isContainerLink(rs.getString(2).trim()) && !keys.contains(key)) {
                keys.addElement(key);
            }
        }
        rs.close();
        ps.close();
        return keys;
    }

    /**
     * The links to the device, as DeviceAssociationObject (getDeviceKey the
     * linked device, getAssociationType the type); containedOnly keeps the
     * container links (what a rack or enclosure holds).
     */
    public synchronized Vector getDevicesThatHaveAssociations(int deviceKey, boolean containedOnly)
    {
        Vector links = new Vector();
        Connection connection = null;
        try {
            connection = open("getDevicesThatHaveAssociations");
            PreparedStatement ps = connection.prepareStatement(
                "select devicekey1, devicekey2, associationtype from device_associations where devicekey2 = ? order by devicekey1");
            ps.setInt(1, deviceKey);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String type = rs.getString(3).trim();
                if (!containedOnly || isContainerLink(type)) {
                    links.addElement(new DeviceAssociationObject(rs.getInt(1), rs.getInt(2), type));
                }
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
            myDebug.exception(e);
        } finally {
            close(connection);
        }
        return links;
    }

    /**
     * Pushes a blade (or switch) out of its enclosure: its enclosure links and
     * its slot data go.
     */
    public synchronized void removeBladeFromTopology(int deviceKey)
    {
        Connection connection = null;
        try {
            connection = open("removeBladeFromTopology");
            // Links where the blade is the first device.
            PreparedStatement ps = connection.prepareStatement(
                "select devicekey2, associationtype from device_associations where devicekey1 = ?");
            ps.setInt(1, deviceKey);
            ResultSet rs = ps.executeQuery();
            Vector rows = new Vector();
            while (rs.next()) {
                String type = rs.getString(2).trim();
                // Rack links are kept, so only enclosure-type links are removed.
                if (isContainerLink(type) && !type.equalsIgnoreCase(ENCLOSURE_TO_RACK)) {
                    rows.addElement(new Object[] {new Integer(rs.getInt(1)), type});
                }
            }
            rs.close();
            ps.close();
            for (int i = 0; i < rows.size(); i++) {
                Object[] row = (Object[]) rows.elementAt(i);
                deleteLink(connection, deviceKey, ((Integer) row[0]).intValue(), (String) row[1]);
                forgetLink(deviceKey, ((Integer) row[0]).intValue(), (String) row[1]);
            }
            // The dimension row goes whatever its source, unlike in deleteDimensionInformation.
            ps = connection.prepareStatement("delete from deviceDimensions where DeviceKey = ?");
            ps.setInt(1, deviceKey);
            ps.executeUpdate();
            ps.close();
            NodeAssociations cached = (NodeAssociations) myCache.get(new Integer(deviceKey));
            if (cached != null) {
                // The cached object drops its slot too, so getDeviceBySlotNumber on the enclosure
                // no longer finds it there.
                cached.clearDimensions();
            }
            // Rewrites the blade's own row, now removed unless another container link remains, and
            // the rows of what it holds.
            refreshContainerRows(connection, deviceKey, 0);
        } catch (SQLException e) {
            myDebug.exception(e);
        } finally {
            close(connection);
        }
    }

    /**
     * Takes an enclosure out of its rack: its rack link and its place in the
     * rack order go (its neighbours then have none on that side).
     */
    public synchronized void removeEnclosureFromTopology(Integer enclKey)
    {
        if (enclKey == null) {
            return;
        }
        int key = enclKey.intValue();
        Connection connection = null;
        try {
            connection = open("removeEnclosureFromTopology");
            // Every rack link of the enclosure is removed, in case there is more than one.
            Vector racks = selectKeys(connection,
                "select devicekey2 from device_associations where devicekey1 = ? and associationtype = ? and devicekey2 <> ?",
                key, ENCLOSURE_TO_RACK, -1);
            for (int i = 0; i < racks.size(); i++) {
                int rack = ((Integer) racks.elementAt(i)).intValue();
                deleteLink(connection, key, rack, ENCLOSURE_TO_RACK);
                forgetLink(key, rack, ENCLOSURE_TO_RACK);
            }
            // Its own rackTopology row goes; rows that name it as a neighbour get -1 instead.
            // Example: with E5 above E9 above E7, removing E9 sets E5's right neighbour and E7's
            // left neighbour to -1.
            PreparedStatement ps = connection.prepareStatement("delete from rackTopology where Encl_DeviceKey = ?");
            ps.setInt(1, key);
            ps.executeUpdate();
            ps.close();
            ps = connection.prepareStatement("update rackTopology set Right_Neighbor_DeviceKey = -1 where Right_Neighbor_DeviceKey = ?");
            ps.setInt(1, key);
            ps.executeUpdate();
            ps.close();
            ps = connection.prepareStatement("update rackTopology set Left_Neighbor_DeviceKey = -1 where Left_Neighbor_DeviceKey = ?");
            ps.setInt(1, key);
            ps.executeUpdate();
            ps.close();
            // Mirrors the neighbour changes in the cached objects and marks the new ends of the
            // runs.
            Enumeration e = myCache.elements();
            while (e.hasMoreElements()) {
                NodeAssociations na = (NodeAssociations) e.nextElement();
                if (na.getBottomNeighborDeviceKey() == key) {
                    na.setBottomNeighborDeviceKey(-1);
                    na.setBottomMostItem(true);
                }
                if (na.getTopNeighborDeviceKey() == key) {
                    na.setTopNeighborDeviceKey(-1);
                    na.setTopMostItem(true);
                }
            }
            NodeAssociations encl = (NodeAssociations) myCache.get(enclKey);
            if (encl != null) {
                encl.setTopNeighborDeviceKey(-1);
                encl.setBottomNeighborDeviceKey(-1);
                if (encl.getContainerDeviceTree() != null) {
                    // Detaches the enclosure's tree from the rack tree; the enclosure object keeps
                    // the tree with its contents.
                    encl.getContainerDeviceTree().removeFromParent();
                }
            }
            // The enclosure's row is now removed unless it has another container link; its blades'
            // rows lose the rack.
            refreshContainerRows(connection, key, 0);
        } catch (SQLException ex) {
            myDebug.exception(ex);
        } finally {
            close(connection);
        }
    }

    /** Puts the enclosure into the rack, out of the one it was in. */
    public synchronized void setNewRack(int enclKey, int rackKey)
    {
        NodeAssociations encl = getNodeAssociations(enclKey);
        // The cached object drops its old EnclosureToRack link in memory. The link also stays
        // pending, so a later update stores it again, and storeLink's count check keeps that from
        // adding a row.
        encl.setTheAssociation(enclKey, rackKey, ENCLOSURE_TO_RACK, false);
        encl.setInContainer(true);
        encl.setParent(rackKey);
        Connection connection = null;
        try {
            connection = open("setNewRack");
            // Written at once; storeLink also deletes the old rack link in the table and in the
            // cache.
            storeLink(connection, new DeviceAssociationObject(enclKey, rackKey, ENCLOSURE_TO_RACK));
            // Only the links and container rows change here; rackTopology rows are left as they
            // are.
            refreshContainerRows(connection, enclKey, 0);
        } catch (SQLException e) {
            myDebug.exception(e);
        } finally {
            close(connection);
        }
    }

    /*
     * Writes the devContainerAndRole row of the device from its stored container
     * link (an enclosure, and that enclosure's rack, or a rack), or deletes it
     * when it is in no container; then the rows of what it holds.
     */
    private void refreshContainerRows(Connection connection, int deviceKey, int depth) throws SQLException
    {
        int enclKey = -1;
        int rackKey = -1;
        String role = null;
        PreparedStatement ps = connection.prepareStatement(
            "select devicekey2, associationtype from device_associations where devicekey1 = ? order by devicekey2");
        ps.setInt(1, deviceKey);
        ResultSet rs = ps.executeQuery();
        // An enclosure-type link beats a rack link and resets rackKey, and the first such link
        // read (lowest devicekey2) is kept. A rack link is taken only while no role is set yet.
        // Example: a device linked by MgmtProcToEnclosure to enclosure 7 gets that role and
        // enclKey 7.
        while (rs.next()) {
            String type = rs.getString(2).trim();
            if (type.equalsIgnoreCase(ENCLOSURE_TO_RACK)) {
                if (role == null) {
                    role = type;
                    rackKey = rs.getInt(1);
                }
            } else if (isContainerLink(type) && (role == null || role.equalsIgnoreCase(ENCLOSURE_TO_RACK))) {
                role = type;
                enclKey = rs.getInt(1);
                rackKey = -1;
            }
        }
        rs.close();
        ps.close();
        // A device in an enclosure gets the rack through that enclosure's lowest EnclosureToRack
        // link.
        if (enclKey != -1) {
            Vector racks = selectKeys(connection,
                "select devicekey2 from device_associations where devicekey1 = ? and associationtype = ? and devicekey2 <> ? order by devicekey2",
                enclKey, ENCLOSURE_TO_RACK, -1);
            if (racks.size() > 0) {
                rackKey = ((Integer) racks.elementAt(0)).intValue();
            }
        }
        // Delete then insert, so each device has at most one row, and none when no container link
        // is found.
        ps = connection.prepareStatement("delete from devContainerAndRole where DeviceKey = ?");
        ps.setInt(1, deviceKey);
        ps.executeUpdate();
        ps.close();
        if (role != null) {
            ps = connection.prepareStatement("insert into devContainerAndRole "
                + "(DeviceKey, Role, RackDeviceKey, RackName, EnclosureDeviceKey, EnclosureName) values (?, ?, ?, ?, ?, ?)");
            ps.setInt(1, deviceKey);
            ps.setString(2, role);
            ps.setInt(3, rackKey);
            // Names come from the node objects and are "" for key -1 or a device that is not
            // stored.
            ps.setString(4, nodeName(rackKey));
            ps.setInt(5, enclKey);
            ps.setString(6, nodeName(enclKey));
            ps.executeUpdate();
            ps.close();
        }
        // Depth 0 is the device, 1 what it holds, 2 what those hold, so refreshing a rack rewrites
        // the rows of its enclosures and their blades and goes no further.
        if (depth < 2) {
            Vector contained = devicesIn(connection, deviceKey);
            for (int i = 0; i < contained.size(); i++) {
                refreshContainerRows(connection, ((Integer) contained.elementAt(i)).intValue(), depth + 1);
            }
        }
    }

    private String nodeName(int deviceKey)
    {
        // Keys of 0 or less, the -1 of "no container" among them, get "" without a lookup.
        if (deviceKey <= 0) {
            return "";
        }
        try {
            String name = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(deviceKey).getDeviceName();
            return name == null ? "" : name;
        } catch (MxUndefinedNodeException e) {
            return "";
        }
    }

    private String nodeType(int deviceKey)
    {
        try {
            // Null for a device that is not stored.
            return MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(deviceKey).getDeviceType();
        } catch (MxUndefinedNodeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------
    // dimension data
    // ---------------------------------------------------------------------

    /** Sets the stored slot and dimension data of the device on na (a new object when null) and returns it. */
    public synchronized NodeAssociations loadDeviceDimensionInfo(int deviceKey, NodeAssociations na)
    {
        if (na == null) {
            na = new NodeAssociations(deviceKey);
        }
        Connection connection = null;
        try {
            connection = open("loadDeviceDimensionInfo");
            // readDimensions sets the flag through the setters; restoring the earlier value keeps
            // pending changes pending and keeps a plain read from scheduling a write.
            boolean changed = na.dimensionsChanged();
            readDimensions(connection, deviceKey, na);
            na.setDimensionsChanged(changed);
        } catch (SQLException e) {
            myDebug.exception(e);
        } finally {
            close(connection);
        }
        return na;
    }

    private void readDimensions(Connection connection, int deviceKey, NodeAssociations na) throws SQLException
    {
        PreparedStatement ps = connection.prepareStatement("select Source, SlotNumber, MmHeight, MmWidth, MmDepth, "
            + "NumBladeSlotsUsed, NumBladeSlotsUsedXDir, NumBladeSlotsUsedYDir, MaxNumItems, MaxNumItemsXDir, MaxNumItemsYDir, "
            + "SwitchApis, HasLeftSwitch, HasRightSwitch, HasLeftSwitchSlot, HasRightSwitchSlot from deviceDimensions where DeviceKey = ?");
        ps.setInt(1, deviceKey);
        ResultSet rs = ps.executeQuery();
        // With no row, na keeps the values it already had.
        if (rs.next()) {
            na.setSource(rs.getString(1));
            na.setSlotNumber(rs.getInt(2));
            na.setMmHeight(rs.getInt(3));
            na.setMmWidth(rs.getInt(4));
            na.setMmDepth(rs.getInt(5));
            na.setNumBladeSlotsUsed(rs.getInt(6));
            na.setNumBladeSlotsUsedXDir(rs.getInt(7));
            na.setNumBladeSlotsUsedYDir(rs.getInt(8));
            na.setMaxNumItems(rs.getInt(9));
            na.setMaxNumItemsXDir(rs.getInt(10));
            na.setMaxNumItemsYDir(rs.getInt(11));
            na.setSwitchApis(rs.getInt(12));
            na.setHasLeftSwitch(rs.getBoolean(13));
            na.setHasRightSwitch(rs.getBoolean(14));
            na.setHasLeftSwitchSlot(rs.getBoolean(15));
            na.setHasRightSwitchSlot(rs.getBoolean(16));
        }
        rs.close();
        ps.close();
    }

    private void storeDimensions(Connection connection, NodeAssociations na) throws SQLException
    {
        // Delete then insert, so each device has at most one dimension row.
        PreparedStatement ps = connection.prepareStatement("delete from deviceDimensions where DeviceKey = ?");
        ps.setInt(1, na.getDeviceKey());
        ps.executeUpdate();
        ps.close();
        ps = connection.prepareStatement("insert into deviceDimensions (DeviceKey, Source, SlotNumber, MmHeight, MmWidth, MmDepth, "
            + "NumBladeSlotsUsed, NumBladeSlotsUsedXDir, NumBladeSlotsUsedYDir, MaxNumItems, MaxNumItemsXDir, MaxNumItemsYDir, "
            + "SwitchApis, HasLeftSwitch, HasRightSwitch, HasLeftSwitchSlot, HasRightSwitchSlot) "
            + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        ps.setInt(1, na.getDeviceKey());
        ps.setString(2, na.getSource());
        ps.setInt(3, na.getSlotNumber());
        ps.setInt(4, na.getMmHeight());
        ps.setInt(5, na.getMmWidth());
        ps.setInt(6, na.getMmDepth());
        ps.setInt(7, na.getNumBladeSlotsUsed());
        ps.setInt(8, na.getNumBladeSlotsUsedXDir());
        ps.setInt(9, na.getNumBladeSlotsUsedYDir());
        ps.setInt(10, na.getMaxNumItems());
        ps.setInt(11, na.getMaxNumItemsXDir());
        ps.setInt(12, na.getMaxNumItemsYDir());
        ps.setInt(13, na.getSwitchApis());
        ps.setBoolean(14, na.hasLeftSwitch());
        ps.setBoolean(15, na.hasRightSwitch());
        ps.setBoolean(16, na.hasLeftSwitchSlot());
        ps.setBoolean(17, na.hasRightSwitchSlot());
        ps.executeUpdate();
        ps.close();
    }

    /** Deletes the device's slot and dimension data stored by this source (association type). */
    public synchronized void deleteDimensionInformation(int deviceKey, String source)
    {
        Connection connection = null;
        try {
            connection = open("deleteDimensionInformation");
            PreparedStatement ps = connection.prepareStatement("delete from deviceDimensions where DeviceKey = ? and Source = ?");
            ps.setInt(1, deviceKey);
            // A null source is matched as "", the value setSource stores for null.
            ps.setString(2, source == null ? "" : source);
            int deleted = ps.executeUpdate();
            ps.close();
            NodeAssociations cached = (NodeAssociations) myCache.get(new Integer(deviceKey));
            // All cached dimension data is cleared, but only when a row of that source was really
            // deleted.
            if (deleted > 0 && cached != null) {
                cached.clearDimensions();
            }
        } catch (SQLException e) {
            myDebug.exception(e);
        } finally {
            close(connection);
        }
    }

    // ---------------------------------------------------------------------
    // connections
    // ---------------------------------------------------------------------

    /** Closes the result set and statement and gives the connection back; each may be null. */
    public void releaseConnections(Connection connection, Statement statement, ResultSet resultSet)
    {
        // Each resource is closed in its own try, so a failure on one still lets the rest close.
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                myDebug.exception(e);
            }
        }
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                myDebug.exception(e);
            }
        }
        close(connection);
    }

    private Connection open(String purpose) throws SQLException
    {
        // The label names the calling method.
        return DatabaseManager.getDefaultDatabase().getConnection("NodeAssociationsManager." + purpose);
    }

    private void close(Connection connection)
    {
        DatabaseManager.getDefaultDatabase().releaseConnectionQuietly(connection);
    }

    /* the Integer column 1 of a query taking (int, String, int) */
    private Vector selectKeys(Connection connection, String sql, int first, String type, int third) throws SQLException
    {
        // Callers pass -1 as the third value to exclude no real key.
        Vector keys = new Vector();
        PreparedStatement ps = connection.prepareStatement(sql);
        ps.setInt(1, first);
        ps.setString(2, type);
        ps.setInt(3, third);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            keys.addElement(new Integer(rs.getInt(1)));
        }
        rs.close();
        ps.close();
        return keys;
    }
}
