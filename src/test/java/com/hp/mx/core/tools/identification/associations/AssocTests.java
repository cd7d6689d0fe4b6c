package com.hp.mx.core.tools.identification.associations;

import com.hp.mx.core.controllers.DiscoveryController;
import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.DeviceAssociationObject;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import standin.DeviceStandIn;

/** What the association tests share: stand-ins, the identification start, stored links. */
public final class AssocTests {

    private AssocTests() {
    }

    /**
     * Starts one device per file under src/test/resources/devices, relative to the working
     * directory. The list keeps start order for stop().
     */
    public static List<DeviceStandIn> start(String... files) throws Exception {
        List<DeviceStandIn> devices = new ArrayList<>();
        for (String f : files) {
            devices.add(DeviceStandIn.start(new File("src/test/resources/devices/" + f)));
        }
        return devices;
    }

    public static void stop(List<DeviceStandIn> devices) {
        for (DeviceStandIn d : devices) {
            d.stop();
        }
    }

    /** Discovers and identifies the address as bin/identify does, the handlers included. */
    public static MxNode discover(String address) throws Exception {
        MxNode node = new MxNode();
        node.setWorkingAddress(address);
        return DiscoveryController.getDefaultController().discoverASystem(new MxCoreTransaction(), node, false, "test", true);
    }

    /**
     * Enclosures and racks created during identification are reached by name this way.
     */
    public static MxNode byName(String name) {
        return MxNodeController.getDefaultControllerNoEx().getDeviceByName(name);
    }

    public static MxNode byKey(int key) throws Exception {
        return MxNodeController.getDefaultControllerNoEx().getNodeByKey(key);
    }

    public static NodeAssociationsManager store() throws Exception {
        return NodeAssociationsManager.getDefaultManager();
    }

    /** Whether another thread could take the association write lock now (it gives it back at once). */
    public static boolean writeLockFreeForOtherThreads() throws Exception {
        // A one-element array is used because the lambda cannot assign a local. join() makes the
        // other thread's write visible before it is read here.
        boolean[] free = new boolean[1];
        Thread other = new Thread(() -> {
            free[0] = NodeAssociationsManager.isWriteLockForAssociationsAvailable();
            // Gives the lock back only if the probe took it, so probing never changes who holds
            // it.
            if (free[0]) {
                NodeAssociationsManager.releaseWriteLock();
            }
        });
        other.start();
        other.join();
        return free[0];
    }

    /** A new stored node of this type (an enclosure as a p-Class power enclosure). */
    static MxNode node(String name, String type, String uuid) throws Exception {
        MxNode n = new MxNode();
        n.setDeviceName(name);
        n.setDeviceType(type);
        // Any type other than "Enclosure" gets no subtype.
        n.setDeviceSubType(type.equals("Enclosure") ? "PowerEnc" : null);
        n.setAgentUUID(uuid);
        MxNodeController.getDefaultControllerNoEx().addNode(new MxCoreTransaction(), n);
        return n;
    }

    /** The stored links of the device, as "key1 type key2", sorted. */
    static List<String> links(MxNode dev) {
        List<String> out = new ArrayList<>();
        // Each row is {key1, key2, type}. The output reorders it to "key1 type key2" to match
        // link().
        Vector rows = NodeRelationshipRunner.getStoredAssociations(dev.getDeviceKey());
        for (Object o : rows) {
            String[] r = (String[]) o;
            out.add(r[0] + " " + r[2] + " " + r[1]);
        }
        // Natural String order, so keys sort as text: "10 ..." comes before "9 ...".
        out.sort(null);
        return out;
    }

    public static String link(MxNode first, String type, MxNode second) {
        return first.getDeviceKey() + " " + type + " " + second.getDeviceKey();
    }

    /** The links held by loaded associations, as "key1 type key2". */
    public static List<String> links(NodeAssociations na) {
        List<String> out = new ArrayList<>();
        for (Object o : na.getAssociations()) {
            DeviceAssociationObject dao = (DeviceAssociationObject) o;
            out.add(dao.getDeviceKey() + " " + dao.getAssociationType() + " " + dao.getAssociatedDeviceKey());
        }
        return out;
    }

    /** The names of what a rack or enclosure holds, in order. */
    static List<String> held(MxNode container) throws Exception {
        List<String> names = new ArrayList<>();
        // Each held entry is an Integer device key, resolved to its name in the order the runner
        // returns it.
        for (Object key : NodeRelationshipRunner.getHeldDevices(container.getDeviceKey())) {
            names.add(byKey(((Integer) key).intValue()).getDeviceName());
        }
        return names;
    }

    static int slot(MxNode dev) throws Exception {
        // Slot read from the associations store; a blade pushed out of its slot reads -1.
        return store().getNodeAssociations(dev.getDeviceKey()).getSlotNumber();
    }

    /** The device keys in a container's topology tree, in order. */
    static List<Integer> children(NodeAssociations na) {
        List<Integer> keys = new ArrayList<>();
        // Lists only the direct children of the tree root.
        Enumeration e = na.getContainerDeviceTree().children();
        while (e.hasMoreElements()) {
            keys.add((Integer) ((DefaultMutableTreeNode) e.nextElement()).getUserObject());
        }
        return keys;
    }
}
