package com.hp.mx.core.nodemanager;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The associations of one device: its typed links to other devices, whether it
 * sits in a container (enclosure or rack) and which, its slot and dimension
 * data, its top and bottom neighbours in a rack, and, for a container, the
 * topology tree of what it holds (DefaultMutableTreeNode whose user objects are
 * device keys as Integer; a rack's children are its enclosures' own trees).
 * NodeAssociationsManager loads and stores it.
 */
public class NodeAssociations
{
    private static DebugSubsystem myDebug = DebugOutput.getDebugSubsystem("NodeAssociations");

    private int myDeviceKey;

    // DeviceAssociationObject links held, and those set since the last store
    private Vector myAssociations = new Vector();
    /**
     * Holds the same objects as myAssociations; update takes and empties it, and load discards
     * what reading queued.
     */
    private Vector myPendingAssociations = new Vector();

    private boolean myInContainer = false;
    private int myParentDeviceKey = -1;

    private DefaultMutableTreeNode myContainerDeviceTree = null;

    private int myTopNeighborDeviceKey = -1;
    private int myBottomNeighborDeviceKey = -1;
    /**
     * False for both until a rackTopology row is read; only then do they say whether a side has no
     * neighbour.
     */
    private boolean myTopMostItem = false;
    private boolean myBottomMostItem = false;

    // slot and dimension data, stored in deviceDimensions
    private String mySource = "";
    private int mySlotNumber = -1;
    private int myMmHeight = 0;
    private int myMmWidth = 0;
    private int myMmDepth = 0;
    private int myNumBladeSlotsUsed = 0;
    private int myNumBladeSlotsUsedXDir = 0;
    private int myNumBladeSlotsUsedYDir = 0;
    private int myMaxNumItems = 0;
    private int myMaxNumItemsXDir = 0;
    private int myMaxNumItemsYDir = 0;
    private int mySwitchApis = 0;
    private boolean myHasLeftSwitch = false;
    private boolean myHasRightSwitch = false;
    private boolean myHasLeftSwitchSlot = false;
    private boolean myHasRightSwitchSlot = false;
    private boolean myDimensionsChanged = false;

    public NodeAssociations(int deviceKey)
    {
        myDeviceKey = deviceKey;
    }

    public int getDeviceKey()
    {
        return myDeviceKey;
    }

    /**
     * Records the link deviceKey1 -> deviceKey2 of the given type; it is written
     * to the database when the manager stores this object. A device sits in one
     * container of a kind, so a container link (..ToEnclosure, EnclosureToRack)
     * replaces the one of the same type the first device had. The last argument
     * is accepted as the callers pass it (true for links some handlers find
     * during discovery, false when loaded); every link is stored the same way.
     */
    public synchronized void setTheAssociation(int deviceKey1, int deviceKey2, String associationType, boolean discovered)
    {
        // A null type records nothing. A link already held is neither added again nor queued again
        // for writing.
        if (associationType == null) {
            return;
        }
        for (int i = 0; i < myAssociations.size(); i++) {
            if (((DeviceAssociationObject) myAssociations.elementAt(i)).sameLink(deviceKey1, deviceKey2, associationType)) {
                return;
            }
        }
        // This comes after the duplicate check, so only the first device's links of this type to
        // other containers go. That may clear inContainer and the parent, so callers set those
        // after this call.
        if (NodeAssociationsManager.isContainerLink(associationType)) {
            removeLinks(deviceKey1, -1, associationType);
        }
        DeviceAssociationObject dao = new DeviceAssociationObject(deviceKey1, deviceKey2, associationType);
        myAssociations.addElement(dao);
        myPendingAssociations.addElement(dao);
        DebugOutput.log(myDebug, 20, "device " + myDeviceKey + " association " + dao);
    }

    /** The links held (DeviceAssociationObject), a copy. */
    public synchronized Vector getAssociations()
    {
        return new Vector(myAssociations);
    }

    /**
     * The caller owns the returned vector; later links go into a fresh one.
     */
    synchronized Vector takePendingAssociations()
    {
        Vector pending = myPendingAssociations;
        myPendingAssociations = new Vector();
        return pending;
    }

    /**
     * Forgets the links deviceKey1 -> deviceKey2 (any second device when -1) of
     * the type; when it was this device's container, it is no longer in one.
     */
    synchronized void removeLinks(int deviceKey1, int deviceKey2, String associationType)
    {
        // Walks backwards so removing an element does not skip the next one.
        for (int i = myAssociations.size() - 1; i >= 0; i--) {
            DeviceAssociationObject dao = (DeviceAssociationObject) myAssociations.elementAt(i);
            if (dao.getDeviceKey() == deviceKey1 && (deviceKey2 == -1 || dao.getAssociatedDeviceKey() == deviceKey2)
                && dao.getAssociationType().equalsIgnoreCase(associationType)) {
                myAssociations.removeElementAt(i);
                // A dropped link that was still queued is not written by a later update.
                myPendingAssociations.removeElement(dao);
                // Only a container link from this device to its recorded parent clears the
                // container state.
                if (deviceKey1 == myDeviceKey && dao.getAssociatedDeviceKey() == myParentDeviceKey
                    && NodeAssociationsManager.isContainerLink(associationType)) {
                    myInContainer = false;
                    myParentDeviceKey = -1;
                }
            }
        }
    }

    public boolean inContainer()
    {
        return myInContainer;
    }

    public void setInContainer(boolean inContainer)
    {
        myInContainer = inContainer;
    }

    public void setParent(int parentDeviceKey)
    {
        myParentDeviceKey = parentDeviceKey;
    }

    /** The container's key, -1 when there is none. */
    public int getParentDeviceKey()
    {
        return myParentDeviceKey;
    }

    /** The container device, null when there is none or it is not stored. */
    public MxNode getParent()
    {
        // Keys of 0 or less are never stored devices.
        if (myParentDeviceKey <= 0) {
            return null;
        }
        try {
            return MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(myParentDeviceKey);
        } catch (MxUndefinedNodeException e) {
            return null;
        }
    }

    // ---- topology tree

    /** Makes an empty tree whose root is this device. */
    public void initializeTopologyTree()
    {
        // The root's user object is an Integer key, like its children's, so the same lookups work
        // on both.
        myContainerDeviceTree = new DefaultMutableTreeNode(new Integer(myDeviceKey));
    }

    public DefaultMutableTreeNode getContainerDeviceTree()
    {
        return myContainerDeviceTree;
    }

    public void setContainerDeviceTree(DefaultMutableTreeNode tree)
    {
        myContainerDeviceTree = tree;
    }

    /** Takes the device out of this tree's first level; false when it was not there. */
    public boolean removeDeviceFromTopologyTree(Integer deviceKey)
    {
        // Searches only the first level: in a rack's tree the devices of its enclosures sit one
        // level lower and are not found.
        if (myContainerDeviceTree == null || deviceKey == null) {
            return false;
        }
        for (int i = 0; i < myContainerDeviceTree.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) myContainerDeviceTree.getChildAt(i);
            if (deviceKey.equals(child.getUserObject())) {
                myContainerDeviceTree.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * The device of this container's tree that occupies the slot: its slot
     * number, spanning the number of slots it uses (at least one). Null when the
     * slot is free.
     */
    public MxNode getDeviceBySlotNumber(int slotNumber)
    {
        // A slot number of -1 means the child has no slot. A used count of 0 counts as 1, so a
        // blade in slot 3 using 2 slots answers for slots 3 and 4, and one using 0 answers for
        // slot 3 only.
        if (myContainerDeviceTree == null || slotNumber < 0) {
            return null;
        }
        try {
            NodeAssociationsManager manager = NodeAssociationsManager.getDefaultManager();
            for (int i = 0; i < myContainerDeviceTree.getChildCount(); i++) {
                Integer childKey = (Integer) ((DefaultMutableTreeNode) myContainerDeviceTree.getChildAt(i)).getUserObject();
                // May load a child that is not cached yet from the database.
                NodeAssociations child = manager.getNodeAssociations(childKey);
                int first = child.getSlotNumber();
                int used = Math.max(1, child.getNumBladeSlotsUsed());
                if (first != -1 && slotNumber >= first && slotNumber < first + used) {
                    try {
                        return MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(childKey.intValue());
                    } catch (MxUndefinedNodeException e) {
                        // A device in the slot that is not stored is logged, and the search goes
                        // on with the other children.
                        DebugOutput.log(myDebug, 10, "device " + childKey + " in slot " + slotNumber + " is not stored");
                    }
                }
            }
        } catch (NodeAssociationsPersistenceException e) {
            myDebug.exception(e);
        }
        return null;
    }

    // ---- neighbours in a rack

    public int getTopNeighborDeviceKey()
    {
        return myTopNeighborDeviceKey;
    }

    public void setTopNeighborDeviceKey(int deviceKey)
    {
        myTopNeighborDeviceKey = deviceKey;
    }

    public void setTopNeighborDeviceKey(Integer deviceKey)
    {
        // A null key means no neighbour, the same as -1.
        myTopNeighborDeviceKey = deviceKey == null ? -1 : deviceKey.intValue();
    }

    public int getBottomNeighborDeviceKey()
    {
        return myBottomNeighborDeviceKey;
    }

    public void setBottomNeighborDeviceKey(int deviceKey)
    {
        myBottomNeighborDeviceKey = deviceKey;
    }

    public void setBottomNeighborDeviceKey(Integer deviceKey)
    {
        myBottomNeighborDeviceKey = deviceKey == null ? -1 : deviceKey.intValue();
    }

    public boolean isTopMostItem()
    {
        return myTopMostItem;
    }

    public void setTopMostItem(boolean topMost)
    {
        myTopMostItem = topMost;
    }

    public boolean isBottomMostItem()
    {
        return myBottomMostItem;
    }

    public void setBottomMostItem(boolean bottomMost)
    {
        myBottomMostItem = bottomMost;
    }

    // ---- slot and dimension data

    boolean dimensionsChanged()
    {
        // Tells update to rewrite the deviceDimensions row. Every setter below sets it, including
        // the ones readDimensions calls.
        return myDimensionsChanged;
    }

    void setDimensionsChanged(boolean changed)
    {
        myDimensionsChanged = changed;
    }

    /** Back to no slot and no dimensions (after the stored data was deleted). */
    void clearDimensions()
    {
        // Nothing is left to store, so the changed flag is cleared too.
        mySource = "";
        mySlotNumber = -1;
        myMmHeight = myMmWidth = myMmDepth = 0;
        myNumBladeSlotsUsed = myNumBladeSlotsUsedXDir = myNumBladeSlotsUsedYDir = 0;
        myMaxNumItems = myMaxNumItemsXDir = myMaxNumItemsYDir = 0;
        mySwitchApis = 0;
        myHasLeftSwitch = myHasRightSwitch = myHasLeftSwitchSlot = myHasRightSwitchSlot = false;
        myDimensionsChanged = false;
    }

    public String getSource() { return mySource; }
    /**
     * A null source is kept as an empty string, matching what deleteDimensionInformation compares
     * against.
     */
    public void setSource(String source) { mySource = source == null ? "" : source; myDimensionsChanged = true; }
    public int getSlotNumber() { return mySlotNumber; }
    public void setSlotNumber(int slot) { mySlotNumber = slot; myDimensionsChanged = true; }
    public int getMmHeight() { return myMmHeight; }
    public void setMmHeight(int mm) { myMmHeight = mm; myDimensionsChanged = true; }
    public int getMmWidth() { return myMmWidth; }
    public void setMmWidth(int mm) { myMmWidth = mm; myDimensionsChanged = true; }
    public int getMmDepth() { return myMmDepth; }
    public void setMmDepth(int mm) { myMmDepth = mm; myDimensionsChanged = true; }
    public int getNumBladeSlotsUsed() { return myNumBladeSlotsUsed; }
    public void setNumBladeSlotsUsed(int n) { myNumBladeSlotsUsed = n; myDimensionsChanged = true; }
    public int getNumBladeSlotsUsedXDir() { return myNumBladeSlotsUsedXDir; }
    public void setNumBladeSlotsUsedXDir(int n) { myNumBladeSlotsUsedXDir = n; myDimensionsChanged = true; }
    public int getNumBladeSlotsUsedYDir() { return myNumBladeSlotsUsedYDir; }
    public void setNumBladeSlotsUsedYDir(int n) { myNumBladeSlotsUsedYDir = n; myDimensionsChanged = true; }
    public int getMaxNumItems() { return myMaxNumItems; }
    public void setMaxNumItems(int n) { myMaxNumItems = n; myDimensionsChanged = true; }
    public int getMaxNumItemsXDir() { return myMaxNumItemsXDir; }
    public void setMaxNumItemsXDir(int n) { myMaxNumItemsXDir = n; myDimensionsChanged = true; }
    public int getMaxNumItemsYDir() { return myMaxNumItemsYDir; }
    public void setMaxNumItemsYDir(int n) { myMaxNumItemsYDir = n; myDimensionsChanged = true; }
    public int getSwitchApis() { return mySwitchApis; }
    public void setSwitchApis(int apis) { mySwitchApis = apis; myDimensionsChanged = true; }
    public boolean hasLeftSwitch() { return myHasLeftSwitch; }
    public void setHasLeftSwitch(boolean b) { myHasLeftSwitch = b; myDimensionsChanged = true; }
    public boolean hasRightSwitch() { return myHasRightSwitch; }
    public void setHasRightSwitch(boolean b) { myHasRightSwitch = b; myDimensionsChanged = true; }
    public boolean hasLeftSwitchSlot() { return myHasLeftSwitchSlot; }
    public void setHasLeftSwitchSlot(boolean b) { myHasLeftSwitchSlot = b; myDimensionsChanged = true; }
    public boolean hasRightSwitchSlot() { return myHasRightSwitchSlot; }
    public void setHasRightSwitchSlot(boolean b) { myHasRightSwitchSlot = b; myDimensionsChanged = true; }

    public String toString()
    {
        return "NodeAssociations[" + myDeviceKey + " parent " + myParentDeviceKey + " slot " + mySlotNumber + " " + myAssociations + "]";
    }
}
