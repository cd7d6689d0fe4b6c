package com.hp.mx.core.tools.identification.associations;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.DeviceAssociationObject;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.database.DatabaseManager;
import com.hp.mx.utilities.DebugOutput;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Joins the association handlers to the identification: runs every handler the NodeRelationships
 * plug-in files name on an identified node, and prints a node's associations with the order of
 * what its rack or enclosure holds.
 */
public class NodeRelationshipRunner {

    /**
     * Runs every handler of the plug-in files on the node: each is made for the node, given its
     * plug-in name as association type and asked for the node's associations. Each handler checks
     * the device type itself, and one that is not for this type clears what it made; so the
     * handlers for other device types run first, and what they clear cannot undo what the node's
     * own handlers find. Within each group by plug-in name. Last the node is stored, with what the
     * handlers set on it (such as the serial number of its associated device, which a handler
     * that later runs on that device looks for).
     */
    public static void runHandlers(MxNode node, DeviceIdentificationData idInfo) {
        // A null node is neither handled nor stored.
        if (node == null) {
            return;
        }
        Vector daos = getHandlerObjects(node);
        for (int i = 0; i < daos.size(); i++) {
            DeviceAssociationObject dao = (DeviceAssociationObject) daos.elementAt(i);
            // A handler that cannot be made is skipped; the others still run.
            BaseNodeRelationshipHandler handler = makeHandler(dao.getHandlerName(), node);
            if (handler == null) {
                continue;
            }
            try {
                // A null association type leaves the handler's own type as it is.
                if (dao.getAssociationType() != null) {
                    handler.setAssociationType(dao.getAssociationType());
                }
                handler.getAssociationData(node, idInfo);
            } catch (Exception e) {
                // A failing handler is logged and does not stop the other handlers or the store.
                DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 5,
                        "Association handler " + dao.getHandlerName() + " failed on " + node.getDeviceName() + ": " + e);
                BaseNodeRelationshipHandler.containerDeviceDebug.exception(e);
            }
        }
        // Nodes without a positive device key are not stored.
        if (node.getDeviceKey() > 0) {
            try {
                MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(), node, false);
            } catch (Exception e) {
                DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 5, "Cannot store " + node.getDeviceName() + ": " + e);
            }
        }
    }

    /**
     * The plug-in handlers in the order runHandlers runs them.
     */
    static Vector getHandlerObjects(MxNode node) {
        final String type = node.getDeviceType();
        // Sorting a copy leaves the parser's handler table untouched.
        Vector daos = new Vector(RelationshipsPlugInParser.getDefaultManager().getRelationshipTypeDataHandlers().values());
        Collections.sort(daos, new Comparator() {
            public int compare(Object o1, Object o2) {
                DeviceAssociationObject d1 = (DeviceAssociationObject) o1;
                DeviceAssociationObject d2 = (DeviceAssociationObject) o2;
                // A null device type makes no handler the node's own, so all handlers sort by name
                // alone.
                boolean own1 = type != null && type.equals(d1.getProductType());
                boolean own2 = type != null && type.equals(d2.getProductType());
                if (own1 != own2) {
                    // Own handlers sort last. For a "Rack" node, handlers with product type
                    // "Enclosure" run before those with "Rack".
                    return own1 ? 1 : -1;
                }
                // String.valueOf turns a null association type into "null", so it sorts as that
                // text instead of throwing.
                return String.valueOf(d1.getAssociationType()).compareTo(String.valueOf(d2.getAssociationType()));
            }
        });
        return daos;
    }

    /**
     * Makes the named handler class for the node; null (logged) when it cannot be made.
     */
    static BaseNodeRelationshipHandler makeHandler(String className, MxNode node) {
        // A blank class name is skipped without a log entry.
        if (className == null || className.trim().length() == 0) {
            return null;
        }
        try {
            Class handlerClass = Class.forName(className.trim());
            // The class needs a public constructor taking an MxNode; any failure is logged and
            // gives null.
            Constructor ctor = handlerClass.getConstructor(new Class[] {MxNode.class});
            return (BaseNodeRelationshipHandler) ctor.newInstance(new Object[] {node});
        } catch (Exception e) {
            DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 5,
                    "Cannot make association handler " + className + ": " + e);
            return null;
        }
    }

    /**
     * Prints the node's stored associations (type, direction and the other device's name, with
     * the node's slot when the other device is its enclosure), then, for each rack or enclosure
     * among the node and the devices it is linked to, the order of what it holds: a rack's
     * enclosures top to bottom, an enclosure's devices by slot.
     */
    public static void printAssociations(MxNode node, PrintStream out) {
        if (node == null || out == null) {
            return;
        }
        int key = node.getDeviceKey();
        Vector rows = getStoredAssociations(key);
        Vector containers = new Vector();
        // A node that is itself a container is listed first.
        if ("Rack".equals(node.getDeviceType()) || "Enclosure".equals(node.getDeviceType())) {
            addContainer(containers, node);
        }
        out.println(rows.size() == 0 ? "  Associations: none" : "  Associations:");
        for (int i = 0; i < rows.size(); i++) {
            String[] row = (String[]) rows.elementAt(i);
            int key1 = Integer.parseInt(row[0]);
            // row[0] is devicekey1. When that is the node, the link is shown as "->", else as "<-"
            // from the other device.
            int other = (key1 == key) ? Integer.parseInt(row[1]) : key1;
            MxNode otherDev = getNode(other);
            StringBuffer line = new StringBuffer("    ").append(row[2]).append(key1 == key ? " -> " : " <- ");
            line.append(otherDev == null ? ("device " + other) : otherDev.getDeviceName());
            if (otherDev != null && isContainer(otherDev)) {
                // The slot is shown only when the node points to the enclosure and has a slot (0
                // or more).
                if (key1 == key && "Enclosure".equals(otherDev.getDeviceType()) && getSlot(key) >= 0) {
                    line.append(" (").append(getPlace(node)).append(')');
                }
                addContainer(containers, otherDev);
            }
            out.println(line.toString());
        }
        // Containers print after all associations, each once, in the order they were found.
        for (int i = 0; i < containers.size(); i++) {
            printContainer(((Integer) containers.elementAt(i)).intValue(), out);
        }
    }

    private static boolean isContainer(MxNode dev) {
        return "Enclosure".equals(dev.getDeviceType()) || "Rack".equals(dev.getDeviceType());
    }

    /**
     * Adds the container and, for an enclosure, the rack it stands in.
     */
    private static void addContainer(Vector containers, MxNode container) {
        Integer ckey = new Integer(container.getDeviceKey());
        // The list holds keys without duplicates, so a container reached several ways prints once.
        if (!containers.contains(ckey)) {
            containers.add(ckey);
        }
        if ("Enclosure".equals(container.getDeviceType())) {
            Vector rows = getStoredAssociations(container.getDeviceKey());
            for (int i = 0; i < rows.size(); i++) {
                String[] row = (String[]) rows.elementAt(i);
                Integer rkey = new Integer(row[1]);
                // Only an EnclosureToRack row with this enclosure as devicekey1 names its rack, in
                // devicekey2; the type is compared ignoring case.
                if ("EnclosureToRack".equalsIgnoreCase(row[2]) && Integer.parseInt(row[0]) == container.getDeviceKey()
                        && !containers.contains(rkey)) {
                    containers.add(rkey);
                }
            }
        }
    }

    /**
     * Prints what a rack or an enclosure holds, in the order of its topology tree.
     */
    private static void printContainer(int containerKey, PrintStream out) {
        MxNode container = getNode(containerKey);
        if (container == null) {
            return;
        }
        boolean isRack = "Rack".equals(container.getDeviceType());
        Vector held = getHeldDevices(containerKey);
        StringBuffer line = new StringBuffer("  ").append(container.getDeviceType()).append(' ').append(container.getDeviceName());
        line.append(isRack ? " holds, top to bottom:" : " holds:");
        if (held.size() == 0) {
            line.append(" nothing");
        }
        out.println(line.toString());
        for (int i = 0; i < held.size(); i++) {
            int heldKey = ((Integer) held.elementAt(i)).intValue();
            MxNode heldDev = getNode(heldKey);
            StringBuffer entry = new StringBuffer("    ");
            if (isRack) {
                // Rack entries are numbered from 1 in tree order, which is printed as top to
                // bottom.
                entry.append(i + 1).append(". ");
            } else if (heldDev != null) {
                entry.append(getPlace(heldDev)).append(": ");
            }
            if (heldDev == null) {
                entry.append("device ").append(heldKey);
            } else {
                entry.append(heldDev.getDeviceName()).append(" (").append(heldDev.getDeviceType()).append(')');
            }
            out.println(entry.toString());
        }
    }

    /**
     * Where a device sits in its enclosure: a switch's side (slot 0 left, 9999 right), else its slot.
     */
    private static String getPlace(MxNode dev) {
        int slot = getSlot(dev.getDeviceKey());
        // Slots 0 and 9999 mark a switch's left and right side; other devices with these slots
        // print as plain slots.
        if ("Switch".equals(dev.getDeviceType()) && (slot == 0 || slot == 9999)) {
            return slot == 0 ? "left side" : "right side";
        }
        // -1 comes from a device without associations.
        return slot < 0 ? "no slot" : "slot " + slot;
    }

    /**
     * The device keys a rack or an enclosure holds, in its topology tree's order; an enclosure's
     * by slot.
     */
    static Vector getHeldDevices(int containerKey) {
        Vector held = new Vector();
        NodeAssociations na = getNodeAssociations(containerKey);
        DefaultMutableTreeNode tree = na == null ? null : na.getContainerDeviceTree();
        // Without associations or a tree, the list is empty and prints as "holds: nothing".
        if (tree == null) {
            return held;
        }
        Enumeration children = tree.children();
        while (children.hasMoreElements()) {
            Object userObject = ((DefaultMutableTreeNode) children.nextElement()).getUserObject();
            // Only Integer user objects (device keys) are kept, each once.
            if (userObject instanceof Integer && !held.contains(userObject)) {
                held.add(userObject);
            }
        }
        MxNode container = getNode(containerKey);
        if (container != null && "Enclosure".equals(container.getDeviceType())) {
            Collections.sort(held, new Comparator() {
                public int compare(Object o1, Object o2) {
                    // Ascending slot order, so devices without a slot (-1) come first.
                    return getSlot(((Integer) o1).intValue()) - getSlot(((Integer) o2).intValue());
                }
            });
        }
        return held;
    }

    private static int getSlot(int deviceKey) {
        NodeAssociations na = getNodeAssociations(deviceKey);
        // -1 when the device has no associations.
        return na == null ? -1 : na.getSlotNumber();
    }

    private static NodeAssociations getNodeAssociations(int deviceKey) {
        try {
            return NodeAssociationsManager.getDefaultManager().getNodeAssociations(new Integer(deviceKey));
        } catch (Exception e) {
            BaseNodeRelationshipHandler.containerDeviceDebug.exception(e);
            // Errors are logged and give null, which getSlot turns into -1.
            return null;
        }
    }

    private static MxNode getNode(int deviceKey) {
        try {
            // Any failure gives null, and the device is then printed by its key.
            return MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(deviceKey);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The stored associations of the device: rows of devicekey1, devicekey2, type.
     */
    static Vector getStoredAssociations(int deviceKey) {
        Vector rows = new Vector();
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            con = DatabaseManager.getDefaultDatabase().getConnection("NodeRelationshipRunner.printAssociations");
            // The device may be on either side. Ordering by type, then keys, keeps the printout
            // stable.
            ps = con.prepareStatement("select devicekey1, devicekey2, associationtype from device_associations"
                    + " where devicekey1 = ? or devicekey2 = ? order by associationtype, devicekey1, devicekey2");
            ps.setInt(1, deviceKey);
            ps.setInt(2, deviceKey);
            rs = ps.executeQuery();
            while (rs.next()) {
                String type = rs.getString(3);
                rows.add(new String[] {String.valueOf(rs.getInt(1)), String.valueOf(rs.getInt(2)),
                        type == null ? "" : type.trim()});
            }
        } catch (SQLException e) {
            // On an SQL error, the rows read so far are returned.
            DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 5, "Cannot read the associations of " + deviceKey + ": " + e);
        } finally {
            try {
                if (rs != null) rs.close();
                if (ps != null) ps.close();
            } catch (SQLException e) {
            }
            // The connection is released on every path.
            DatabaseManager.getDefaultDatabase().releaseConnectionQuietly(con);
        }
        return rows;
    }
}
