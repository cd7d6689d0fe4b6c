/*
 * Keeps the managed nodes in a JDBC database: one row in nodes plus detail rows in three side
 * tables, all keyed by devicekey. Each change (addNode, modifyNode, deleteNode) opens its own
 * connection with autocommit off, writes the nodes row and replaces the detail rows, then commits;
 * on an SQLException it rolls back and throws MxObjectPersistenceException. Every lookup runs
 * through find, which reads the nodes rows and then their details on the same connection, logs any
 * SQL error and returns what it has, so a failed lookup looks like no match. The change methods
 * are synchronized on the one shared instance; the lookups are not.
 */
package com.hp.mx.core.controllers;

import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.daemon.MxInvalidTransactionException;
import com.hp.mx.core.nodemanager.MgmtProtoType_t;
import com.hp.mx.core.nodemanager.MxDuplicateNodeException;
import com.hp.mx.core.nodemanager.MxInvalidIPAddressException;
import com.hp.mx.core.nodemanager.MxInvalidNodeNameException;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.nodemanager.NodeUrlManager;
import com.hp.mx.core.objectmodel.MxInvalidObjectNameException;
import com.hp.mx.core.objectmodel.MxObjectPersistenceException;
import com.hp.mx.database.DatabaseManager;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * The node store: adds, changes, renames and finds the managed nodes, kept in
 * the tables nodes, node_addresses, node_protocols and node_swattributes.
 * Every lookup reads the database and hands out a node object of its own.
 */
public class MxNodeController
{
    /**
     * The order here is a contract: readNode reads these by position 1 to 25, addNode drops the
     * leading devicekey to get the 24 columns that setNodeColumns fills, and modifyNode's set list
     * repeats the same order with the key as parameter 25. A new column means changing all four
     * places.
     */
    private static final String NODE_COLUMNS =
        "devicekey, devicename, namesource, devicetype, devicesubtype, model, serialnumber, agentuuid, "
        + "osname, ostype, osvendor, osversion, osdescription, mibstatusarray, rackname, enclosurename, "
        + "workingaddress, snoozetime, pending, defaultsmask, snmptimeout, snmpretry, icmptimeout, icmpretry, wmiproxyid";

    /**
     * Created on first use by getDefaultController and shared by every caller.
     */
    private static MxNodeController myDefaultController;
    /**
     * Logged at levels 5, 10 and 20 in this class.
     */
    private static DebugSubsystem myDebug = DebugOutput.getDebugSubsystem("nodeController", "the node store");

    /**
     * Private, so getDefaultController is the only way to get an instance.
     */
    private MxNodeController()
    {
    }

    /**
     * Synchronized so two threads starting at once cannot each create an instance.
     */
    public static synchronized MxNodeController getDefaultController()
    {
        if (myDefaultController == null) {
            myDefaultController = new MxNodeController();
        }
        return myDefaultController;
    }

    /**
     * Does the same as getDefaultController, which throws no checked exception either.
     */
    public static MxNodeController getDefaultControllerNoEx()
    {
        return getDefaultController();
    }

    // ---------------------------------------------------------------------
    // changes
    // ---------------------------------------------------------------------

    /**
     * Stores a new node and gives it its key. A node without a name is named
     * after its working address.
     */
    public synchronized int addNode(MxCoreTransaction transaction, MxNode node)
        throws MxInvalidIPAddressException, MxInvalidNodeNameException, MxDuplicateNodeException,
               MxObjectPersistenceException, MxInvalidTransactionException
    {
        // Only tests that a transaction object was passed; the work below commits on its own
        // connection.
        checkTransaction(transaction);
        // Every address is checked before anything is written, so a bad one stores nothing.
        checkAddresses(node);
        // A node without a name takes its working address as its name; if setDeviceName refuses
        // that value, the error becomes MxInvalidNodeNameException.
        if (node.getDeviceName() == null) {
            try {
                node.setDeviceName(node.getWorkingAddress());
            } catch (MxInvalidObjectNameException e) {
                throw new MxInvalidNodeNameException("A node needs a name or an address");
            }
        }
        // Names over 255 characters are refused before the database is asked about duplicates.
        if (node.getDeviceName().length() > 255) {
            throw new MxInvalidNodeNameException("Node name too long: " + node.getDeviceName());
        }
        // The duplicate test ignores case, so "Server1" is refused when "SERVER1" is stored. It
        // uses a separate connection; the method being synchronized keeps other addNode and
        // modifyNode calls on this controller from running between the test and the insert.
        if (getDeviceByName(node.getDeviceName()) != null) {
            throw new MxDuplicateNodeException("A node named " + node.getDeviceName() + " exists already");
        }
        Connection connection = null;
        try {
            // Autocommit is off, so the nodes row and its detail rows become visible together at
            // the commit.
            connection = open("addNode");
            // 24 columns and 24 placeholders; devicekey is left out so the database generates it.
            PreparedStatement ps = connection.prepareStatement(
                "insert into nodes (" + NODE_COLUMNS.substring("devicekey, ".length()) + ") values "
                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS);
            setNodeColumns(ps, node);
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            // The generated key is set on the node before storeNodeDetails, because every detail
            // row is written under that key.
            keys.next();
            node.setDeviceKey(keys.getInt(1));
            keys.close();
            ps.close();
            // For a fresh key the deletes inside storeNodeDetails remove nothing; the inserts then
            // write addresses, protocols and attributes.
            storeNodeDetails(connection, node);
            connection.commit();
        } catch (SQLException e) {
            // After a rollback the key goes back to -1, so the node counts as unstored again
            // (DiscoveryController tests key < 0 for that).
            rollback(connection);
            node.setDeviceKey(-1);
            throw persistenceError("add", node, e);
        } finally {
            // Runs on success and failure alike, so each call gives its connection back.
            close(connection);
        }
        myDebug.log(10, "added node " + node);
        return node.getDeviceKey();
    }

    /**
     * Stores the node's current values. checkName: refuse a name that
     * another node has (false stores the node as it is).
     */
    public synchronized void modifyNode(MxCoreTransaction transaction, MxNode node, boolean checkName)
        throws MxUndefinedNodeException, MxDuplicateNodeException, MxObjectPersistenceException,
               MxInvalidTransactionException
    {
        checkTransaction(transaction);
        // A node that was never added, or whose row is gone, is refused; exists performs a full
        // lookup on its own connection.
        if (node.getDeviceKey() < 0 || !exists(node.getDeviceKey())) {
            throw new MxUndefinedNodeException("No stored node " + node);
        }
        // With checkName false the name is stored even if another node has it;
        // DiscoveryController.store calls it that way. With true, the name may match only this
        // node's own row, case ignored.
        if (checkName) {
            MxNode other = getDeviceByName(node.getDeviceName());
            if (other != null && other.getDeviceKey() != node.getDeviceKey()) {
                throw new MxDuplicateNodeException("A node named " + node.getDeviceName() + " exists already");
            }
        }
        Connection connection = null;
        try {
            connection = open("modifyNode");
            // Parameters 1 to 24 are filled by setNodeColumns in NODE_COLUMNS order; parameter 25
            // selects the row.
            PreparedStatement ps = connection.prepareStatement(
                "update nodes set devicename = ?, namesource = ?, devicetype = ?, devicesubtype = ?, model = ?, "
                + "serialnumber = ?, agentuuid = ?, osname = ?, ostype = ?, osvendor = ?, osversion = ?, "
                + "osdescription = ?, mibstatusarray = ?, rackname = ?, enclosurename = ?, workingaddress = ?, "
                + "snoozetime = ?, pending = ?, defaultsmask = ?, snmptimeout = ?, snmpretry = ?, icmptimeout = ?, "
                + "icmpretry = ?, wmiproxyid = ? where devicekey = ?");
            setNodeColumns(ps, node);
            ps.setInt(25, node.getDeviceKey());
            ps.executeUpdate();
            ps.close();
            // Detail rows are replaced as a whole, so an address taken off the node object is also
            // gone from the store after the commit.
            storeNodeDetails(connection, node);
            connection.commit();
        } catch (SQLException e) {
            rollback(connection);
            throw persistenceError("modify", node, e);
        } finally {
            close(connection);
        }
        myDebug.log(20, "stored node " + node);
    }

    /** Stores the renamed node (renamedNode, same key as origNode) under its new name. */
    public void renameNode(MxCoreTransaction transaction, MxNode origNode, MxNode renamedNode)
        throws MxUndefinedNodeException, MxDuplicateNodeException, MxObjectPersistenceException,
               MxInvalidTransactionException
    {
        // Only the keys are compared; refusing a name another node holds is left to modifyNode
        // with checkName true, which also holds the lock.
        if (origNode.getDeviceKey() != renamedNode.getDeviceKey()) {
            throw new MxUndefinedNodeException("Rename of " + origNode + " to a different node " + renamedNode);
        }
        myDebug.log(10, "renaming node " + origNode + " to " + renamedNode.getDeviceName());
        modifyNode(transaction, renamedNode, true);
    }

    /** Removes the node, its addresses, protocols, attributes and links. */
    public synchronized void deleteNode(MxCoreTransaction transaction, MxNode node)
        throws MxObjectPersistenceException, MxInvalidTransactionException
    {
        // The key is not checked first: an unknown key deletes zero rows and still commits.
        checkTransaction(transaction);
        Connection connection = null;
        try {
            connection = open("deleteNode");
            // Detail rows go first, then the nodes row, all in the same commit.
            deleteDetails(connection, node.getDeviceKey());
            PreparedStatement ps = connection.prepareStatement("delete from nodes where devicekey = ?");
            ps.setInt(1, node.getDeviceKey());
            ps.executeUpdate();
            ps.close();
            connection.commit();
        } catch (SQLException e) {
            rollback(connection);
            throw persistenceError("delete", node, e);
        } finally {
            close(connection);
        }
        // Reached only after a successful commit, since a failure has thrown above; this URL
        // cleanup is not part of the database transaction.
        NodeUrlManager.getDefaultManager().removeDeviceUrls(node.getDeviceKey());
        // Marks the object unstored, so a later modifyNode on it is refused.
        node.setDeviceKey(-1);
    }

    // ---------------------------------------------------------------------
    // lookups
    // ---------------------------------------------------------------------

    /** The stored node with this key. */
    public MxNode getNodeByKey(int key) throws MxUndefinedNodeException
    {
        // The key is boxed because find binds its one parameter with setObject.
        MxNode node = findOne("devicekey = ?", new Integer(key));
        if (node == null) {
            throw new MxUndefinedNodeException("No node with key " + key);
        }
        return node;
    }

    /** The stored node with this key, or null. */
    public MxNode getNodeByKey(Integer key)
    {
        // A null key returns null without a query.
        return key == null ? null : findOne("devicekey = ?", key);
    }

    /** A copy of the stored node, for reading. */
    public MxNode getReadOnlyNodeObject(int key) throws MxUndefinedNodeException
    {
        // find builds a new MxNode for each call, so changes to the result reach the store only
        // through modifyNode.
        return getNodeByKey(key);
    }

    /** The node with this name (case ignored), or null. */
    public MxNode getDeviceByName(String name)
    {
        if (name == null) {
            return null;
        }
        // The argument is trimmed and lowercased and compared with lower(devicename), so " Server1
        // " matches a stored "SERVER1". If several rows match, findOne returns the one with the
        // lowest key.
        return findOne("lower(devicename) = ?", name.trim().toLowerCase());
    }

    /**
     * The node with this name (case ignored), else, when byAddress is set,
     * the node with this address (the name resolved as a host name).
     */
    public MxNode getNodeByNodeOrHostName(String name, boolean byAddress)
        throws MxUndefinedNodeException, MxInvalidNodeNameException
    {
        // A null or blank name fails at once instead of querying.
        if (name == null || name.trim().length() == 0) {
            throw new MxInvalidNodeNameException("No node name given");
        }
        MxNode node = getDeviceByName(name);
        // Three tries in order: the name, then the text as a stored address, then the address the
        // name resolves to.
        if (node == null && byAddress) {
            node = findOne("devicekey in (select devicekey from node_addresses where address = ?)", name.trim());
            if (node == null) {
                try {
                    // A DNS lookup, which can take time; an UnknownHostException is an
                    // IOException, so it is logged at level 20 and the lookup ends as not found.
                    String address = InetAddress.getByName(name.trim()).getHostAddress();
                    node = findOne("devicekey in (select devicekey from node_addresses where address = ?)", address);
                } catch (java.io.IOException e) {
                    myDebug.log(20, "cannot resolve " + name + ": " + e);
                }
            }
        }
        if (node == null) {
            throw new MxUndefinedNodeException("No node named " + name);
        }
        return node;
    }

    /** The node with this agent UUID (GUID), which must not be empty. */
    public MxNode getNodeByAgentUUID(String uuid) throws MxUndefinedNodeException
    {
        MxNode node = null;
        // A null or blank UUID skips the query, so it always ends in MxUndefinedNodeException.
        if (uuid != null && uuid.trim().length() > 0) {
            node = findOne("agentuuid = ?", uuid.trim());
        }
        if (node == null) {
            throw new MxUndefinedNodeException("No node with agent UUID " + uuid);
        }
        return node;
    }

    /** The keys (Integer) of the nodes whose SW attribute name has this value. */
    public List getListOfNodesThatHaveThisProperty(String name, String value)
    {
        // Integer keys in ascending order, one per matching attribute row.
        Vector keys = new Vector();
        Connection connection = null;
        try {
            connection = open("getListOfNodesThatHaveThisProperty");
            PreparedStatement ps = connection.prepareStatement(
                "select devicekey from node_swattributes where attrname = ? and attrvalue = ? order by devicekey");
            ps.setString(1, name);
            ps.setString(2, value);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                keys.addElement(new Integer(rs.getInt(1)));
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
            // The error is only logged, so the caller gets the keys read so far, possibly none,
            // and cannot tell this from no match.
            myDebug.exception(e);
        } finally {
            close(connection);
        }
        return keys;
    }

    /**
     * The container of this type ("Enclosure" or "Rack") that the stored node
     * was last recorded in (its stored enclosure or rack name), or null.
     */
    public MxNode getContainerDev(MxNode node, String containerType)
    {
        // A stored node is reread so that its recorded rack and enclosure names count rather than
        // unsaved edits on the object; an unstored node, or one whose row is gone, uses its own
        // values.
        MxNode stored = node;
        if (node.getDeviceKey() >= 0) {
            stored = findOne("devicekey = ?", new Integer(node.getDeviceKey()));
            if (stored == null) {
                stored = node;
            }
        }
        // Any type other than "Rack" reads the enclosure name.
        String containerName = "Rack".equals(containerType) ? stored.getRackName() : stored.getEnclosureName();
        if (containerName == null || containerName.trim().length() == 0) {
            return null;
        }
        MxNode container = getDeviceByName(containerName);
        // The named node must have exactly the requested device type, and a node naming itself as
        // its container gives null.
        if (container == null || !containerType.equals(container.getDeviceType())
            || container.getDeviceKey() == node.getDeviceKey()) {
            return null;
        }
        return container;
    }

    /** Every stored node, in key order. */
    public Vector getAllNodes()
    {
        // Matches every row with a key of 0 or more; find orders them by key.
        return find("devicekey >= ?", new Integer(0));
    }

    // ---------------------------------------------------------------------
    // database work
    // ---------------------------------------------------------------------

    private MxNode findOne(String where, Object value)
    {
        // The first node in key order, or null when none matched or the query failed.
        Vector nodes = find(where, value);
        return nodes.isEmpty() ? null : (MxNode) nodes.elementAt(0);
    }

    private Vector find(String where, Object value)
    {
        Vector nodes = new Vector();
        Connection connection = null;
        try {
            connection = open("find");
            // The where fragment is pasted into the SQL text and must contain exactly one
            // placeholder, bound from value below.
            PreparedStatement ps = connection.prepareStatement(
                "select " + NODE_COLUMNS + " from nodes where " + where + " order by devicekey");
            ps.setObject(1, value);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                nodes.addElement(readNode(rs));
            }
            rs.close();
            ps.close();
            // Details are read after the main result set is closed, three queries per node on the
            // same connection: ten nodes cost 1 + 3 x 10 = 31 queries.
            for (int i = 0; i < nodes.size(); i++) {
                readNodeDetails(connection, (MxNode) nodes.elementAt(i));
            }
        } catch (SQLException e) {
            // Nodes read before the error are still returned, possibly without their details.
            myDebug.exception(e);
        } finally {
            close(connection);
        }
        return nodes;
    }

    private MxNode readNode(ResultSet rs) throws SQLException
    {
        MxNode node = new MxNode();
        node.setDeviceKey(rs.getInt(1));
        try {
            // Column 3 (the name source) is passed together with column 2 (the name); a refused
            // name is logged and the node keeps no name.
            node.setDeviceName(rs.getInt(3), rs.getString(2));
        } catch (MxInvalidObjectNameException e) {
            myDebug.log(5, "stored node " + rs.getInt(1) + " has no name");
        }
        node.setDeviceType(rs.getString(4));
        node.setDeviceSubType(rs.getString(5));
        node.setModel(rs.getString(6));
        node.setSerialNumber(rs.getString(7));
        node.setAgentUUID(rs.getString(8));
        node.setOSName(rs.getString(9));
        node.setOSType(rs.getString(10));
        node.setOSVendor(rs.getString(11));
        node.setOSVersion(rs.getString(12));
        node.setOSDescription(rs.getString(13));
        node.setMibStatusArray(rs.getString(14));
        node.setRackName(rs.getString(15));
        node.setEnclosureName(rs.getString(16));
        // Read here but set at the end, and only when not null, so a null stored address leaves
        // the new object's default working address in place.
        String workingAddress = rs.getString(17);
        node.setSnoozeTime(rs.getInt(18));
        node.setDevicePending(rs.getBoolean(19));
        node.setDefaultsMask(true, rs.getInt(20));
        // These four columns allow NULL; getInteger returns null for them instead of 0.
        node.setSnmpTimeOut(getInteger(rs, 21));
        node.setSnmpRetry(getInteger(rs, 22));
        node.setIcmpTimeOut(getInteger(rs, 23));
        node.setIcmpRetry(getInteger(rs, 24));
        node.setWmiProxyID(rs.getLong(25));
        if (workingAddress != null) {
            node.setWorkingAddress(workingAddress);
        }
        return node;
    }

    private void readNodeDetails(Connection connection, MxNode node) throws SQLException
    {
        // Ordered by seq, which storeNodeDetails writes as each address's position, so the node's
        // address order survives a store and reload.
        PreparedStatement ps = connection.prepareStatement(
            "select address from node_addresses where devicekey = ? order by seq");
        ps.setInt(1, node.getDeviceKey());
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            node.addIPAddress(rs.getString(1));
        }
        rs.close();
        ps.close();
        ps = connection.prepareStatement("select protocol, version from node_protocols where devicekey = ?");
        ps.setInt(1, node.getDeviceKey());
        rs = ps.executeQuery();
        while (rs.next()) {
            // A protocol name that MgmtProtoType_t.getByName does not know is skipped, so its row
            // is not loaded.
            MgmtProtoType_t protocol = MgmtProtoType_t.getByName(rs.getString(1));
            if (protocol != null) {
                node.addProtocolSupport(protocol, rs.getString(2));
            }
        }
        rs.close();
        ps.close();
        ps = connection.prepareStatement("select attrname, attrvalue from node_swattributes where devicekey = ?");
        ps.setInt(1, node.getDeviceKey());
        rs = ps.executeQuery();
        while (rs.next()) {
            node.setSWAttribute(rs.getString(1), rs.getString(2));
        }
        rs.close();
        ps.close();
    }

    /**
     * Fills parameters 1 to 24 in NODE_COLUMNS order without devicekey; addNode and modifyNode
     * both rely on these positions.
     */
    private void setNodeColumns(PreparedStatement ps, MxNode node) throws SQLException
    {
        ps.setString(1, node.getDeviceName());
        ps.setInt(2, node.getNameSource());
        ps.setString(3, node.getDeviceType());
        ps.setString(4, node.getDeviceSubType());
        ps.setString(5, node.getModel());
        ps.setString(6, node.getSerialNumber());
        ps.setString(7, node.getAgentUUID());
        ps.setString(8, node.getOSName());
        ps.setString(9, node.getOSType());
        ps.setString(10, node.getOSVendor());
        ps.setString(11, node.getOSVersion());
        ps.setString(12, node.getOSDescription());
        ps.setString(13, node.getMibStatusArray());
        ps.setString(14, node.getRackName());
        ps.setString(15, node.getEnclosureName());
        ps.setString(16, node.getWorkingAddress());
        ps.setInt(17, node.getSnoozeTime());
        ps.setBoolean(18, node.isDevicePending());
        ps.setInt(19, node.getDefaultsMask());
        // A null Integer is stored as SQL NULL rather than 0, matching getInteger on the way back.
        setInteger(ps, 20, node.getSnmpTimeOut());
        setInteger(ps, 21, node.getSnmpRetry());
        setInteger(ps, 22, node.getIcmpTimeOut());
        setInteger(ps, 23, node.getIcmpRetry());
        ps.setLong(24, node.getWmiProxyID());
    }

    private void storeNodeDetails(Connection connection, MxNode node) throws SQLException
    {
        // The old detail rows are deleted first, so the tables afterwards hold exactly what the
        // node holds now.
        deleteDetails(connection, node.getDeviceKey());
        PreparedStatement ps = connection.prepareStatement(
            "insert into node_addresses (devicekey, seq, address) values (?, ?, ?)");
        Vector addresses = node.getIPAddresses();
        for (int i = 0; i < addresses.size(); i++) {
            ps.setInt(1, node.getDeviceKey());
            // seq is the position in the vector: addresses [a, b] are written with seq 0 and 1.
            ps.setInt(2, i);
            ps.setString(3, (String) addresses.elementAt(i));
            ps.executeUpdate();
        }
        ps.close();
        ps = connection.prepareStatement("insert into node_protocols (devicekey, protocol, version) values (?, ?, ?)");
        // The keys of the protocol table are written as the protocol names and the values as
        // versions; readNodeDetails maps the names back through getByName.
        for (Enumeration e = node.getSupportedProtocols().keys(); e.hasMoreElements();) {
            String protocol = (String) e.nextElement();
            ps.setInt(1, node.getDeviceKey());
            ps.setString(2, protocol);
            ps.setString(3, (String) node.getSupportedProtocols().get(protocol));
            ps.executeUpdate();
        }
        ps.close();
        ps = connection.prepareStatement("insert into node_swattributes (devicekey, attrname, attrvalue) values (?, ?, ?)");
        for (Enumeration e = node.getSWAttributes().keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            ps.setInt(1, node.getDeviceKey());
            ps.setString(2, name);
            ps.setString(3, node.getSWAttribute(name));
            ps.executeUpdate();
        }
        ps.close();
    }

    private void deleteDetails(Connection connection, int key) throws SQLException
    {
        // The same three detail tables serve storeNodeDetails and deleteNode.
        String[] tables = { "node_addresses", "node_protocols", "node_swattributes" };
        for (int i = 0; i < tables.length; i++) {
            PreparedStatement ps = connection.prepareStatement("delete from " + tables[i] + " where devicekey = ?");
            ps.setInt(1, key);
            ps.executeUpdate();
            ps.close();
        }
    }

    private boolean exists(int key)
    {
        // Performs a full lookup, details included, just to test existence.
        return getNodeByKey(new Integer(key)) != null;
    }

    private void checkAddresses(MxNode node) throws MxInvalidIPAddressException
    {
        Vector addresses = node.getIPAddresses();
        for (int i = 0; i < addresses.size(); i++) {
            String address = (String) addresses.elementAt(i);
            // Refuses only null, blank, or text containing a space; the address format is not
            // checked further.
            if (address == null || address.trim().length() == 0 || address.indexOf(' ') != -1) {
                throw new MxInvalidIPAddressException("Invalid address '" + address + "' for " + node);
            }
        }
    }

    private static void checkTransaction(MxCoreTransaction transaction) throws MxInvalidTransactionException
    {
        if (transaction == null) {
            throw new MxInvalidTransactionException("No transaction given");
        }
    }

    private static Integer getInteger(ResultSet rs, int column) throws SQLException
    {
        // getInt returns 0 for a NULL column, so wasNull is what tells NULL apart from 0.
        int value = rs.getInt(column);
        return rs.wasNull() ? null : new Integer(value);
    }

    private static void setInteger(PreparedStatement ps, int column, Integer value) throws SQLException
    {
        if (value == null) {
            ps.setNull(column, Types.INTEGER);
        } else {
            ps.setInt(column, value.intValue());
        }
    }

    private static Connection open(String purpose) throws SQLException
    {
        // purpose labels the connection, e.g. "MxNodeController.addNode". With autocommit off,
        // each caller must commit or roll back and then call close.
        Connection connection = DatabaseManager.getDefaultDatabase().getConnection("MxNodeController." + purpose);
        connection.setAutoCommit(false);
        return connection;
    }

    private static void rollback(Connection connection)
    {
        // A failed rollback is only logged, so the caller still sees the original SQLException.
        try {
            if (connection != null) {
                connection.rollback();
            }
        } catch (SQLException e) {
            myDebug.exception(e);
        }
    }

    private static void close(Connection connection)
    {
        // Called from every finally block, including when open threw and connection is still null.
        DatabaseManager.getDefaultDatabase().releaseConnectionQuietly(connection);
    }

    private static MxObjectPersistenceException persistenceError(String what, MxNode node, SQLException e)
    {
        myDebug.exception(e);
        // Returns the exception instead of throwing it, so the callers write "throw
        // persistenceError(...)" and their catch blocks end in a visible throw.
        return new MxObjectPersistenceException("Cannot " + what + " node " + node + ": " + e.getMessage());
    }
}
