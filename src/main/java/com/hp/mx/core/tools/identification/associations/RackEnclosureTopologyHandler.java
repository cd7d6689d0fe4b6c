/*
 * Maintains rack and enclosure topology in two forms: rows in the device_associations and
 * rackTopology tables, and in-memory NodeAssociations objects whose container trees hold Integer
 * device keys. getRackInformation and getEnclosureInformation find or create rack and enclosure
 * MxNodes, and getEnclosureDevice does the enclosure lookup or creation. storeTopologyInformation
 * walks discovered enclosure records, writes each enclosure's top and bottom neighbors through
 * storeNeighborInfoInDb, repairs empty and stale neighbors, and orders the rack's tree with
 * addTreeNodeToTopologyTree. loadAssociationDataFromDb and loadContainerTree rebuild the objects
 * from the tables. Instances share the hasTopologyChanged, theRackDevice and naming-suffix fields,
 * and two static monitors serialize enclosure creation and rack moves across instances.
 */
package com.hp.mx.core.tools.identification.associations;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.daemon.MxInvalidTransactionException;
import com.hp.mx.core.nodemanager.DeviceAssociationObject;
import com.hp.mx.core.nodemanager.MxDuplicateNodeException;
import com.hp.mx.core.nodemanager.MxInvalidIPAddressException;
import com.hp.mx.core.nodemanager.MxInvalidNodeNameException;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.objectmodel.MxObjectPersistenceException;
import com.hp.mx.core.querymanager.TableModelHandler;
import com.hp.mx.core.querymanager.criteria.DeviceByRackDataObject;
import com.hp.mx.core.querymanager.criteria.RackEnclosureObject;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.database.DatabaseManager;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * This class handles the rack and enclosure topology: the enclosure to rack
 * associations and the order of the enclosures within a rack.
 */
public class RackEnclosureTopologyHandler extends BaseNodeRelationshipHandler {

	/**
	 * Rack used for this handler's work. getRackInformation stores the rack it found, reused or
	 * created, and getEnclosureInformation passes it to getEnclosureDevice so that a new enclosure
	 * can take that rack's name and parent link. It stays null until getRackInformation has run on
	 * this instance.
	 */
	private MxNode theRackDevice = null;
	// values for the neighborEmpty argument of storeNeighborInfoInDb
	private static final int BOGUS_DEVKEY = -1;
	/**
	 * BOGUS_DEVKEY (-1) stands for no neighbor or no parent. These modes choose what an update in
	 * storeNeighborInfoInDb writes: NEITHER_NEIGHBOR_EMPTY sets both neighbor columns,
	 * BOTTOM_NEIGHBOR_EMPTY sets only Left_Neighbor_DeviceKey (the top neighbor), and
	 * TOP_NEIGHBOR_EMPTY sets only Right_Neighbor_DeviceKey (the bottom neighbor). Inserting a new
	 * row ignores the mode.
	 */
	private static final int NEITHER_NEIGHBOR_EMPTY = 1;
	private static final int BOTTOM_NEIGHBOR_EMPTY = 2;
	private static final int TOP_NEIGHBOR_EMPTY = 3;
	// variable used to determine if rack topology has changed so rack
	// association table can be updated
	private boolean hasTopologyChanged = false;
	/**
	 * Suffix appended after an underscore when an enclosure name already belongs to another
	 * device, so "Encl_C" with id U9 becomes "Encl_C_U9". getEnclosureInformation sets it to an
	 * existing enclosure's agent UUID. getEnclosureDevice sets it to the UUID, or to the serial
	 * number when the UUID is blank.
	 */
	private String useThisIdForNamingEnclosures = "";
	/**
	 * Both Integer objects serve only as monitors, and being static each is shared by every
	 * instance. syncEnclAdds guards the look-up-then-add step in getEnclosureDevice. syncRackMoves
	 * guards the whole find, create and attach sequence in getRackInformation, so two threads
	 * running those methods cannot both decide a device is missing and add it twice.
	 */
	private static Integer syncEnclAdds = new Integer(0);
	private static Integer syncRackMoves = new Integer(1);

	private static final DebugSubsystem debugOutput = new DebugSubsystem(RackEnclosureTopologyHandler.class);
	/**
	 * Separate debug channel for the tree-ordering code in addTreeNodeToTopologyTree and the move
	 * helpers. Level 20 traces each placement decision by its numbered step, and level 40 adds the
	 * index and vector dumps in moveNodeAndOtherNeighborsToAfterAnotherNode.
	 */
	public static DebugSubsystem rackTopologyDebug = DebugOutput.getDebugSubsystem("ServerSideRackTopology",
			"Turn this on to 20 to see simple container information - level 40 or more to see more detailed container information");

	/**
	 * Left empty: this handler takes nothing from identification data here. Rack and enclosure
	 * data come in through getRackInformation, getEnclosureInformation and
	 * storeTopologyInformation.
	 */
	public void getAssociationData(MxNode device, DeviceIdentificationData idInfo) {
	}

	/**
	 * Does nothing for a device here. Topology links are undone by cutOldNeighborLink,
	 * removeBladeFromTopology and the rack-move steps in getRackInformation.
	 */
	public void cleanUpAssociationData(MxNode device) {
	}

	/**
	 * Ignores its argument; no association type is kept by this handler.
	 */
	public void setAssociationType(String associationType) {
	}

	/**
	 * Rebuilds a device's NodeAssociations from device_associations, reading the columns by
	 * position as key1, key2 and type. Only EnclosureToRack rows whose key1 is an Enclosure count.
	 * If the device is that enclosure, it becomes in-container with key2 as its parent; if the
	 * device is key2 (the rack), only its topology tree is initialized. For example, loading
	 * enclosure 12 with row (12, 40, EnclosureToRack) gives parent 40. loadContainerTree and
	 * loadDeviceDimensionInfo then add neighbors, children and dimensions.
	 */
	public NodeAssociations loadAssociationDataFromDb(MxNode theDevice) {
		Statement myStatement = null;
		Connection myConnection = null;
		ResultSet myResultSet = null;
		int deviceDbKey = theDevice.getDeviceKey();

		// Start with an empty NodeAssociations object so that one is
		// returned even if loading fails
		NodeAssociations tempNodeAssociations = new NodeAssociations(deviceDbKey);
		try {
			DebugOutput.log(containerDeviceDebug, 5, "In Loading Device Associations for " + deviceDbKey);
			// Obtain connections
			myConnection = DatabaseManager.getDefaultDatabase().getConnection("DeviceAssociation.loadDeviceAssociations");
			myStatement = myConnection.createStatement();
			// deviceDbKey is an int, so concatenating it gives a bare number in the SQL. The OR
			// picks up rows where the device is on either side of an association.
			myResultSet = myStatement.executeQuery("select * from " + "device_associations" + " where " + "devicekey1"
					+ "=" + deviceDbKey + " or " + "devicekey2" + "=" + deviceDbKey);
			int deviceKey1 = -1, deviceKey2 = -1;
			String associationTypeNumber = null;
			while (myResultSet.next()) {
				// Grab the device keys
				deviceKey1 = myResultSet.getInt(1);
				deviceKey2 = myResultSet.getInt(2);
				// After trimming, type names are compared without regard to case, so a padded
				// column value still matches.
				associationTypeNumber = myResultSet.getString(3).trim();

				if (associationTypeNumber.equalsIgnoreCase("EnclosureToRack")) {
					MxNode dev1 = null;
					// When key1 is the device being loaded, the passed node is used as is.
					// Otherwise a read-only lookup is made, and an undefined key leaves dev1 null
					// so the row is ignored.
					if (deviceKey1 == deviceDbKey) {
						dev1 = theDevice;
					} else {
						try {
							dev1 = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(deviceKey1);
						} catch (MxUndefinedNodeException ex) {
							dev1 = null;
						}
					}
					DebugOutput.log(containerDeviceDebug, 5,
							"load assn for " + deviceDbKey + " k1 " + deviceKey1 + " k2 " + deviceKey2 + " dev1 " + dev1);
					// A row counts only when its first key is an Enclosure; an EnclosureToRack row
					// with any other device type in that position is skipped.
					if (dev1 != null && dev1.getDeviceType().equals("Enclosure")) {
						if (deviceKey1 == deviceDbKey) {
							// mark this device as in a container
							tempNodeAssociations.setInContainer(true);
							// make a parent node so we can know who it belongs under
							tempNodeAssociations.initializeTopologyTree();
							tempNodeAssociations.setParent(deviceKey2);
							tempNodeAssociations.setTheAssociation(deviceKey1, deviceKey2, "EnclosureToRack", false);
						} else {
							// The device is the rack side of the pair, so only its tree is
							// prepared here; the rack's enclosures are added by loadContainerTree.
							if (deviceKey2 == deviceDbKey) {
								tempNodeAssociations.initializeTopologyTree();
							}
						}
					}
				}
			} // end while (myResultSet.next())
			// The result set and statement are closed and nulled before the follow-up loads, so
			// the finally call receives nulls for them rather than already closed objects.
			myResultSet.close();
			myStatement.close();
			myResultSet = null;
			myStatement = null;
			if (containerDeviceDebug.check(10)) {
				DebugOutput.log(containerDeviceDebug, 10, "loaded, In container flag is now " + tempNodeAssociations.inContainer() + " parent " + tempNodeAssociations.getParent());
			}
			// Each call returns the object the next one works on, so the neighbor keys and
			// children from loadContainerTree are already on the object passed to
			// loadDeviceDimensionInfo.
			tempNodeAssociations = loadContainerTree(deviceDbKey, tempNodeAssociations);
			tempNodeAssociations = myNodeRelationshipManager.loadDeviceDimensionInfo(deviceDbKey, tempNodeAssociations);
		} catch (SQLException myException) {
			DebugOutput.log(containerDeviceDebug, 5, "Failed to get the vector of devices that have associations " + myException);
		} catch (Exception e) {
			containerDeviceDebug.exception(e);
		} finally {
			myNodeRelationshipManager.releaseConnections(myConnection, myStatement, myResultSet);
			// Runs on success and on any failure, so the manager gets at least the empty
			// NodeAssociations created above for this key.
			myNodeRelationshipManager.update(tempNodeAssociations);
		}
		return tempNodeAssociations;
	}

	/**
	 * Fills na with what the tables hold for one container. For an Enclosure it reads the
	 * rackTopology row for neighbors and adds each associated device except MgmtProc as a child.
	 * For a Rack it adds each associated enclosure, with its neighbors, in neighbor order through
	 * addTreeNodeToTopologyTree. Any other type, or a key with no defined node, returns na
	 * unchanged. Errors are logged, and na is returned as far as it was filled.
	 */
	public NodeAssociations loadContainerTree(int theDeviceKey, NodeAssociations na) {
		Statement myStatement = null;
		Connection myConnection = null;
		ResultSet myResultSet = null;
		debugOutput.log(5, "In Loading Container Tree for " + theDeviceKey);

		MxNode theDevice = null;
		String deviceName = null;
		try {
			theDevice = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(theDeviceKey);
			deviceName = theDevice.getDeviceNameStandard();
		} catch (MxUndefinedNodeException ex) {
			// the device may be undefined; it stays null and is handled below
		}

		// Reached when the lookup threw MxUndefinedNodeException; na comes back untouched.
		if (theDevice == null) {
			debugOutput.log(5, "Device association error, could not load on delete!! " + theDeviceKey);
			return na;
		}

		try {
			// The Enclosure and Rack blocks are separate ifs, but a device has one type, so at
			// most one of them runs.
			if (theDevice.getDeviceType().equals("Enclosure")) {
				debugOutput.log(5, "Loading container Tree for ENCLOSURE : " + deviceName);
				myConnection = DatabaseManager.getDefaultDatabase().getConnection("DeviceAssociation.loadDeviceAssociations");
				myStatement = myConnection.createStatement();
				myResultSet = myStatement.executeQuery("select * from " + "rackTopology" + " where " + "Encl_DeviceKey"
						+ "=" + theDeviceKey);

				// Only the first row is read. With no row, the neighbor keys and the top-most and
				// bottom-most flags stay as they were on na.
				if (myResultSet.next()) {
					// Right_Neighbor_DeviceKey holds the bottom neighbor and
					// Left_Neighbor_DeviceKey the top one, matching the column order
					// storeNeighborInfoInDb inserts. A stored -1 on the Right marks the enclosure
					// bottom-most, and -1 on the Left marks it top-most.
					Integer bottomDeviceKey = new Integer(myResultSet.getInt("Right_Neighbor_DeviceKey"));
					if (bottomDeviceKey.intValue() != BOGUS_DEVKEY) {
						//Add the bottom neighbor enclosure to the
						// nodeassociations object of this enclosure
						na.setBottomNeighborDeviceKey(bottomDeviceKey);
						debugOutput.log(5, "Setting the enclosure's bottom neighbor to " + bottomDeviceKey);
					} else {
						na.setBottomMostItem(true);
						debugOutput.log(5, "Bottom Neighboring Enclosure for Enclosure " + deviceName + " in the RACK  : is null");
					}
					Integer topDeviceKey = new Integer(myResultSet.getInt("Left_Neighbor_DeviceKey"));
					if (topDeviceKey.intValue() != BOGUS_DEVKEY) {
						//Add the top neighbor enclosure to the
						// nodeassociations object of this enclosure
						na.setTopNeighborDeviceKey(topDeviceKey);
						debugOutput.log(5, "Setting the enclosure's top neighbor to " + topDeviceKey);
					} else {
						na.setTopMostItem(true);
						debugOutput.log(5, "Top Enclosure for Enclosure " + deviceName + " in the RACK  : is null");
					}
				}

				// Add the devices contained in this enclosure, except management
				// processors, to its topology tree
				Vector containedDevices = myNodeRelationshipManager.getDevicesThatHaveAssociations(theDeviceKey, true);
				debugOutput.log(5, "Vector contained Devices : " + containedDevices.size());
				for (int i = 0; i < containedDevices.size(); i++) {
					DeviceAssociationObject dao = (DeviceAssociationObject) containedDevices.elementAt(i);
					debugOutput.log(5, "Adding device key is " + dao.getDeviceKey());
					MxNode daoDev = null;
					try {
						daoDev = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(dao.getDeviceKey());
					} catch (MxUndefinedNodeException ex) {
					}

					// Undefined devices and management processors are left out. Each device kept
					// becomes a child of the enclosure's tree and gets an association recorded
					// with the enclosure as its second key and its stored association type.
					if (daoDev != null && !daoDev.getDeviceType().equals("MgmtProc")) {
						addDeviceToTopologyTree(na, dao.getDeviceKey());
						na.setTheAssociation(dao.getDeviceKey(), theDeviceKey, dao.getAssociationType(), false);
					}
				}
			}

			if (theDevice.getDeviceType().equals("Rack")) {

				debugOutput.log(5, "Loading container Tree for RACK : " + theDevice);
				// For a rack, the associated devices are taken to be its enclosures. Each one's
				// neighbor keys come from the NodeAssociations the manager holds for it, not
				// directly from rackTopology.
				Vector containedDevices = myNodeRelationshipManager.getDevicesThatHaveAssociations(theDeviceKey, true);
				int topDeviceKey = -1;
				int bottomDeviceKey = -1;
				MxNode bottomDev = null;
				MxNode topDev = null;

				debugOutput.log(5, "Vector contained Devices : " + containedDevices.size());
				for (int i = 0; i < containedDevices.size(); i++) {
					DeviceAssociationObject dao = (DeviceAssociationObject) containedDevices.elementAt(i);
					Integer theEnclDeviceKey = new Integer(dao.getDeviceKey());
					MxNode theEnclDev = null;
					// Reset on every pass so that a failed lookup cannot leave one enclosure's
					// neighbors in use for the next.
					topDeviceKey = -1;
					bottomDeviceKey = -1;
					topDev = null;
					bottomDev = null;
					debugOutput.log(5, "Enclosure " + i + " in the RACK  : device Key: " + dao.getDeviceKey());
					try {
						theEnclDev = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(theEnclDeviceKey.intValue());
						NodeAssociations tmpEnclNA = myNodeRelationshipManager.getNodeAssociations(theEnclDeviceKey);
						topDeviceKey = tmpEnclNA.getTopNeighborDeviceKey();
						bottomDeviceKey = tmpEnclNA.getBottomNeighborDeviceKey();

						// A -1 key means no neighbor on that side, so its node stays null.
						// addTreeNodeToTopologyTree then treats that side as missing, which
						// decides the enclosure's position.
						if (topDeviceKey != BOGUS_DEVKEY) {
							topDev = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(topDeviceKey);
						}
						if (bottomDeviceKey != BOGUS_DEVKEY) {
							bottomDev = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(bottomDeviceKey);
						}
						addTreeNodeToTopologyTree(na, theEnclDev, topDev, bottomDev);
					} catch (MxUndefinedNodeException ex4) {
						// An undefined enclosure or neighbor skips only that enclosure; the rest
						// of the rack is still placed.
						containerDeviceDebug.exception(ex4);
					}
				}
				// Returning from inside try still runs the finally release. The rack path never
				// opened a connection, so it passes nulls.
				return na;
			}
		} catch (SQLException myException) {
			DebugOutput.log(containerDeviceDebug, 5, "Failed to get the vector of devices that have associations " + myException);
		} catch (Exception e) {
			containerDeviceDebug.exception(e);
		} finally {
			myNodeRelationshipManager.releaseConnections(myConnection, myStatement, myResultSet);
		}
		return na;
	}

	/**
	 * Constructor for RackEnclosureTopologyHandler.
	 *
	 * @param device
	 */
	public RackEnclosureTopologyHandler(MxNode device) {
		// Passes the device on to BaseNodeRelationshipHandler. The device,
		// myNodeRelationshipManager, myNodeRelationships and containerDeviceDebug members used in
		// this class are inherited from it.
		super(device);
	}

	/**
	 * Default Constructor for RackEnclosureTopologyHandler
	 */
	public RackEnclosureTopologyHandler() {
		super();
	}

	/*
	 * This method finds or creates the rack device for the given rack name and
	 * rack id and associates the given enclosure with that rack.
	 */
	public NodeAssociations getRackInformation(String theRackName, String theRuid, int theEnclDeviceKey) {
		// Stays null unless a new rack is created below, so callers get a NodeAssociations back
		// only in that case.
		NodeAssociations theRackNodeAssociations = null;
		DebugOutput.log(containerDeviceDebug, 40, "Storing Rack Information from Device " + device.getDeviceName());
		// Both arguments must be non-null, since they are trimmed before any lookup or comparison.
		String rackName = theRackName.trim();
		String rUid = theRuid.trim();

		try {
			// The static lock is held for the whole lookup, rename, create and attach sequence. No
			// other instance can run this sequence at the same time, so the same rack is not
			// created twice and an enclosure is not moved between racks concurrently.
			synchronized (syncRackMoves) {
				// This local variable shadows the field of the same name; the field is set
				// explicitly through this.theRackDevice further down.
				MxNode theRackDevice = null;
				try {
					// Rack devices are stored with agent UUID "Rack_" plus the rack id. An id
					// without "Rack" in it gets the prefix, so "A1" is looked up as "Rack_A1". An
					// id that already contains it, such as "Rack_A1" passed back from
					// storeTopologyInformation, is used as is.
					if (rUid.indexOf("Rack") == -1)
						theRackDevice = MxNodeController.getDefaultControllerNoEx().getNodeByAgentUUID("Rack_" + rUid);
					else
						theRackDevice = MxNodeController.getDefaultControllerNoEx().getNodeByAgentUUID(rUid);
				} catch (MxUndefinedNodeException ex) {
				}

				if (rackName != null) {
					// Spaces become underscores, so "Rack 7" is compared and stored as "Rack_7".
					rackName = validateName(rackName);
				}

				// An existing device is renamed, set never to snooze and stored again only when
				// its type is Rack.
				if (theRackDevice != null && theRackDevice.getDeviceType().equals("Rack")) {
					DebugOutput.log(containerDeviceDebug, 20, "Rack Device : " + theRackDevice.getDeviceName() + " is not null");
					// The rack is renamed only when its current name matches neither the reported
					// name nor its suffixed form, both compared without regard to case, so a rack
					// that already took the suffix is not renamed again. For example, with name
					// "Rack_7" and id "A1", a current name of "Rack_7_A1" is left alone.
					if (theRackDevice.getDeviceName() != null && rackName != null
							&& !theRackDevice.getDeviceName().equalsIgnoreCase(rackName) && !theRackDevice.getDeviceName().equalsIgnoreCase(rackName + "_" + rUid)) {
						MxNode otherRackDevice = MxNodeController.getDefaultControllerNoEx().getDeviceByName(rackName);
						// The clone keeps the old name, so renameNode receives the node both
						// before and after the change.
						MxNode origNode = (MxNode) theRackDevice.clone();
						if (otherRackDevice != null) {
							// Another device already has the wanted name, so the rack id is
							// appended to keep names distinct.
							theRackDevice.setDeviceName(rackName + "_" + rUid);
						} else
							theRackDevice.setDeviceName(rackName);
						MxNodeController.getDefaultControllerNoEx().renameNode(new MxCoreTransaction(), origNode, theRackDevice);
						DebugOutput.log(containerDeviceDebug, 20, "Just updated the rack device name to " + theRackDevice.getDeviceName());
					}
					// -2 is the snooze value this class gives every rack and enclosure. modifyNode
					// then stores the rack whether or not anything changed.
					if (theRackDevice.getSnoozeTime() != -2)
						theRackDevice.setSnoozeTime(-2); // never snooze the rack
					MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(), theRackDevice, false);
					DebugOutput.log(containerDeviceDebug, 20, "Just updated the rack device name to " + theRackDevice.getDeviceName());
				} else {
					if (theRackDevice == null) {
						DebugOutput.log(containerDeviceDebug, 20, "Rack device is null");
						boolean foundRackInDb = false;
						// A new rack needs a usable id. A blank or "unknown" id leaves
						// theRackDevice null, so no rack is created and the enclosure below is not
						// attached.
						if (rUid != null && rUid.trim().length() > 0 && !rUid.equalsIgnoreCase("unknown")) {
							theRackDevice = new MxNode();
							if (rackName != null && rackName.trim().length() > 0 && !rackName.equalsIgnoreCase("unknown")) {
								// If the name clashes with a device whose agent UUID equals the
								// rack id, that device is taken as the rack itself and reused
								// without adding anything. A clash with any other device gives the
								// suffixed name "name_id".
								MxNode otherRackDevice = MxNodeController.getDefaultControllerNoEx().getDeviceByName(rackName);
								if (otherRackDevice != null) {
									if (!otherRackDevice.getAgentUUID().equalsIgnoreCase(rUid))
										theRackDevice.setDeviceName(rackName + "_" + rUid);
									else {
										foundRackInDb = true;
										theRackDevice = otherRackDevice;
										this.theRackDevice = otherRackDevice;
									}
								} else
									theRackDevice.setDeviceName(rackName);
							} else {
								// With no usable rack name, the rack is named from its id, for
								// example "Rack_A1" for id A1.
								theRackDevice.setDeviceName("Rack" + "_" + rUid);
							}

							if (!foundRackInDb) { // make sure we didn't find one already	
								// The stored UUID carries the "Rack_" prefix, matching the lookup
								// at the top of this method.
								theRackDevice.setAgentUUID("Rack_" + rUid);
								theRackDevice.setDeviceType("Rack");
								theRackDevice.setSnoozeTime(-2);
								// The device key read after addNode is used to fetch the rack's
								// NodeAssociations and start an empty topology tree for its
								// enclosures.
								MxNodeController.getDefaultControllerNoEx().addNode( new MxCoreTransaction(), theRackDevice );
								theRackNodeAssociations = myNodeRelationshipManager.getNodeAssociations(theRackDevice.getDeviceKey());
								theRackNodeAssociations.initializeTopologyTree();
								this.theRackDevice = theRackDevice;
								DebugOutput.log(containerDeviceDebug, 20, "Created the new rack device " + theRackDevice.getDeviceName());
							}
						}
					}
				}

				MxNode theEnclDevice = null;
				try {
					theEnclDevice = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(theEnclDeviceKey);
				} catch (Exception ex2) {
					// that's OK, leave as null
				}
				
				// Attaching happens only when the key names a defined Enclosure; for other devices
				// the associations are left untouched.
				if (theEnclDevice != null && theEnclDevice.getDeviceType().equals("Enclosure")) {
					NodeAssociations theEnclNodeAssociations = myNodeRelationshipManager.getNodeAssociations(theEnclDevice.getDeviceKey());
					// this enclosure has been added, so attach this rack to it
					// the rack already exists, need to make an association
					// between the rack and the enclosure
					if (theRackDevice != null) {
						// Compared with -1 below, which is taken as the enclosure having no rack
						// yet.
						int parentRackDeviceKey = theEnclNodeAssociations.getParentDeviceKey();
						// If the rack Device key in the enclosure devicerelationship object is different
						// from what it is supposed to be, then replace the nodeAssociations for that
						// rack device and remove this enclosure from there and then
						// add it into the rack device node associations
						if (parentRackDeviceKey != theRackDevice.getDeviceKey() && parentRackDeviceKey != BOGUS_DEVKEY) {
							NodeAssociations tempRackNodeAssociations = myNodeRelationshipManager.getNodeAssociations(parentRackDeviceKey);
							tempRackNodeAssociations.removeDeviceFromTopologyTree(new Integer(theEnclDevice.getDeviceKey()));
							myNodeRelationshipManager.update(tempRackNodeAssociations);
							myNodeRelationshipManager.resetDeviceAssociations(parentRackDeviceKey);
						}

						// make the associated object
						theEnclNodeAssociations.setTheAssociation(theEnclDevice.getDeviceKey(), theRackDevice.getDeviceKey(), "EnclosureToRack", false);
						// The association, in-container flag and parent are all set before the
						// single update that stores them.
						theEnclNodeAssociations.setInContainer(true);
						theEnclNodeAssociations.setParent(theRackDevice.getDeviceKey());
						myNodeRelationshipManager.update(theEnclNodeAssociations);
					}
					// The field is set even when no rack was found or created, in which case it
					// becomes null.
					this.theRackDevice = theRackDevice;
					myNodeRelationshipManager.update(theRackNodeAssociations);
				}
			}
		} catch (Exception ex) {
			// Any failure is only logged; the caller still gets theRackNodeAssociations as it
			// stood.
			DebugOutput.log(containerDeviceDebug, 5, "Exception in storing rack information for device" + device.getDeviceName() + " " + ex);
			containerDeviceDebug.exception(ex);
		}
		return theRackNodeAssociations;
	}

	/**
	 * Resolves the enclosure described by one discovery record, but only when the record says it
	 * has server blades. The positions used are 0 agent UUID, 1 name, 4 server-blade flag, 5
	 * power-blade flag and 8 serial number. The enclosure is found by agent UUID, else by a
	 * serial-number association, else created through getEnclosureDevice with this handler's rack.
	 * A found enclosure is renamed when the reported name differs. Returns the enclosure's
	 * NodeAssociations, or null when no enclosure was resolved.
	 */
	public NodeAssociations getEnclosureInformation(Vector enclosureInfo, String rackName, String rUid) {
		NodeAssociations theEnclNodeAssociations = null;
		MxNode theEnclDevice = null;
		try {
			String tmpStr = null;
			String enclUUID = null;
			String enclName = null;
			String enclSerialNumber = null;
			String hasServerBlades = null;
			String hasPowerBlades = null;
			// A null record leaves every field null, so the server-blade test below fails and
			// nothing is resolved.
			if (enclosureInfo != null) {
				tmpStr = (String) enclosureInfo.elementAt(0);
				if (tmpStr != null)
					enclUUID = tmpStr.trim();
				tmpStr = (String) enclosureInfo.elementAt(1);
				if (tmpStr != null)
					enclName = tmpStr.trim();
				tmpStr = (String) enclosureInfo.elementAt(8);
				if (tmpStr != null)
					enclSerialNumber = tmpStr.trim();
				// The blade flags are kept untrimmed here. The server flag is trimmed only in the
				// test below, and getEnclosureDevice compares the flags as given.
				hasServerBlades = (String) enclosureInfo.elementAt(4);
				hasPowerBlades = (String) enclosureInfo.elementAt(5);
			}

			DebugOutput.log(containerDeviceDebug, 35, "Encl Serial num : '" + enclUUID + "'");
			DebugOutput.log(containerDeviceDebug, 35, "ENclosure Name : '" + enclName + "'");
			DebugOutput.log(containerDeviceDebug, 35, "Has Server Blades  : " + hasServerBlades);
			if (enclName != null) {
				enclName = validateName(enclName);
			}
			if (hasServerBlades != null && hasServerBlades.trim().equalsIgnoreCase("true")) {
				// Read before the UUID lookup. A result of 0 is treated as no device having this
				// serial number.
				int theEnclDeviceKey = myNodeRelationshipManager.getAssociatedDeviceKey(enclSerialNumber, 14);
				try {
					theEnclDevice = MxNodeController.getDefaultControllerNoEx().getNodeByAgentUUID(enclUUID);
				} catch (MxUndefinedNodeException ex1) {
				}

				// First path: the UUID already names an Enclosure. Its UUID becomes the naming
				// suffix, and the enclosure is renamed through modifyNode only when the reported
				// name is non-blank and differs from both the current name and name_UUID.
				if (theEnclDevice != null && theEnclDevice.getDeviceType().equals("Enclosure")) {
					DebugOutput.log(containerDeviceDebug, 20, "Enclosure Device is already there in the dB " + theEnclDevice.getDeviceName());
					useThisIdForNamingEnclosures = enclUUID;
					// For example, with current name "Encl_B", reported name "Encl_C" and UUID U9:
					// if some device is already named "Encl_C", the enclosure becomes "Encl_C_U9";
					// otherwise it becomes "Encl_C".
					if (theEnclDevice.getDeviceName() != null && enclName != null && !theEnclDevice.getDeviceName().equalsIgnoreCase(enclName) && enclName.trim().length() > 0
							&& !theEnclDevice.getDeviceName().equalsIgnoreCase(enclName + "_" + useThisIdForNamingEnclosures)) {
						MxNode otherDevice = MxNodeController.getDefaultControllerNoEx().getDeviceByName(enclName);
						if (otherDevice != null)
							theEnclDevice.setDeviceName(enclName + "_" + useThisIdForNamingEnclosures);
						else
							theEnclDevice.setDeviceName(enclName);
						// The enclosure name is kept equal to the device name after the change.
						theEnclDevice.setEnclosureName(theEnclDevice.getDeviceName());
						MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(), theEnclDevice, false);
					}
				} else if (theEnclDeviceKey != 0) {
					// Second path: there is no UUID match, but the serial number maps to a device
					// key, so that device is used. Here the serial number, not the UUID, is the
					// suffix for clashes.
					theEnclDevice = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(theEnclDeviceKey);
					DebugOutput.log(containerDeviceDebug, 20, "Enclosure Device is already there in the dB " + theEnclDevice.getDeviceName());
					if (theEnclDevice.getDeviceName() != null && enclName != null && !theEnclDevice.getDeviceName().equalsIgnoreCase(enclName) && enclName.trim().length() > 0
							&& !theEnclDevice.getDeviceName().equalsIgnoreCase(enclName + "_" + enclSerialNumber)) {
						// The clone holds the old name for renameNode, which gets both versions.
						MxNode origEnclNode = (MxNode) theEnclDevice.clone();
						MxNode otherDevice = null;
						try {
							// This clash check also matches host names; an undefined or invalid
							// name just means no clash.
							otherDevice = MxNodeController.getDefaultControllerNoEx().getNodeByNodeOrHostName(enclName, false);
						} catch (MxUndefinedNodeException e) {
						} catch (MxInvalidNodeNameException e) {
						}
						if (otherDevice != null)
							theEnclDevice.setDeviceName(enclName + "_" + enclSerialNumber);
						else
							theEnclDevice.setDeviceName(enclName);
						// Renaming on this path also clears the enclosure's rack name.
						theEnclDevice.setRackName("");
						theEnclDevice.setEnclosureName(theEnclDevice.getDeviceName());
						MxNodeController.getDefaultControllerNoEx().renameNode(new MxCoreTransaction(), origEnclNode, theEnclDevice);
					}
				} else {
					if (enclSerialNumber != null && enclSerialNumber.trim().length() > 0) {
						// Third path: nothing matched, so the enclosure is created, passing the
						// rack this handler found earlier. Without a serial number nothing is
						// created and the result stays null.
						theEnclDevice = getEnclosureDevice(enclUUID, enclSerialNumber, enclName, hasServerBlades, hasPowerBlades, theRackDevice);
					}
				}
				// The extra modifyNode runs only when the snooze value is not yet -2.
				if (theEnclDevice != null && theEnclDevice.getSnoozeTime() != -2) {
					theEnclDevice.setSnoozeTime(-2); // never snooze the enclosure
					MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(), theEnclDevice, false);
				}
			}
		} catch (Exception ex) {
			DebugOutput.log(containerDeviceDebug, 5, "Exception in storing enclosure information for device" + device.getDeviceName() + " " + ex);
			containerDeviceDebug.exception(ex);
		} finally {
			// Done in finally so that an enclosure resolved before a later failure still yields
			// its NodeAssociations.
			if (theEnclDevice != null)
				theEnclNodeAssociations = myNodeRelationshipManager.getNodeAssociations(theEnclDevice.getDeviceKey());
		}
		return theEnclNodeAssociations;
	}

	/**
	 * Applies one rack's discovered order. Each element of topology is a Vector of strings: 0
	 * UUID, 1 name, 2 top neighbor name, 3 bottom neighbor name, 4 server flag, 5 power flag, 6
	 * and 7 top and bottom neighbor UUIDs, 8 serial number, and 9 and 10 top and bottom neighbor
	 * serials. Throughout, left means top and right means bottom. For each element, the enclosure
	 * and its two neighbors are resolved, attached to the rack, written to rackTopology and placed
	 * in the rack's tree. Any exception ends the whole pass and is only logged.
	 */
	public void storeTopologyInformation(Vector topology, MxNode theRackDevice) {
		try {
			String enclUUID = null;
			String enclName = null;
			String enclSerialNumber = null;
			String leftNeighborName = null;
			String leftNeighborUUID = null;
			String leftNeighborSerNo = null;
			String rghtNeighborName = null;
			String rghtNeighborUUID = null;
			String rghtNeighborSerNo = null;
			String hasServerBlades = null;
			String hasPowerBlades = null;
			Vector topologyElement = null;
			DebugOutput.log(containerDeviceDebug, 20, "CREATING AND STORING TOPOLOGY INFORMATION");
			DebugOutput.log(containerDeviceDebug, 20,
					"\n*******************************************************************************************************************\n");
			DebugOutput.log(containerDeviceDebug, 20, "TOPOLOGY Vector Size : " + topology.size());
			NodeAssociations theEnclNodeAssociations = null;
			for (int i = 0; i < topology.size(); i++) {
				topologyElement = (Vector) topology.elementAt(i);
				// Positions 0, 1 and 6 to 10 are trimmed and so must be non-null; positions 2 to 5
				// may be null.
				enclUUID = ((String) topologyElement.elementAt(0)).trim();
				enclName = ((String) topologyElement.elementAt(1)).trim();
				if (enclName != null) {
					enclName = validateName(enclName);
				}
				leftNeighborName = (String) topologyElement.elementAt(2);
				rghtNeighborName = (String) topologyElement.elementAt(3);
				hasServerBlades = (String) topologyElement.elementAt(4);
				hasPowerBlades = (String) topologyElement.elementAt(5);
				leftNeighborUUID = ((String) topologyElement.elementAt(6)).trim();
				rghtNeighborUUID = ((String) topologyElement.elementAt(7)).trim();
				enclSerialNumber = ((String) topologyElement.elementAt(8)).trim();
				leftNeighborSerNo = ((String) topologyElement.elementAt(9)).trim();
				rghtNeighborSerNo = ((String) topologyElement.elementAt(10)).trim();
				DebugOutput.log(containerDeviceDebug, 20, "Enclosure UUID. [" + i + "] is " + enclUUID);
				DebugOutput.log(containerDeviceDebug, 20, "Enclosure Name [" + i + "] is " + enclName);
				DebugOutput.log(containerDeviceDebug, 20, "Top Neighbor Name [" + i + "] is " + leftNeighborName);
				DebugOutput.log(containerDeviceDebug, 20, "Bottom Neighbor Name [" + i + "] is " + rghtNeighborName);
				DebugOutput.log(containerDeviceDebug, 20, "Has Server Blades [" + i + "] is " + hasServerBlades);
				DebugOutput.log(containerDeviceDebug, 20, "Has Power Blades [" + i + "] is " + hasPowerBlades);
				DebugOutput.log(containerDeviceDebug, 20, "Top Neighbor serial No. : [" + i + "] is " + leftNeighborUUID);
				DebugOutput.log(containerDeviceDebug, 20, "Bottom neighbor serial no. [" + i + "] is " + rghtNeighborUUID);

				// Neighbors are resolved with null blade flags, so a neighbor created here gets
				// subtype ServerEnc by default. A neighbor name of "unknown" gives null, and that
				// side counts as having no neighbor.
				MxNode theEnclosure = getEnclosureDevice(enclUUID, enclSerialNumber, enclName, hasServerBlades, hasPowerBlades, theRackDevice);
				MxNode itsTopNeighbor = getEnclosureDevice(leftNeighborUUID, leftNeighborSerNo, leftNeighborName, null, null, theRackDevice);
				MxNode itsBottomNeighbor = getEnclosureDevice(rghtNeighborUUID, rghtNeighborSerNo, rghtNeighborName, null, null, theRackDevice);
				if (theEnclosure != null) {
					theEnclNodeAssociations = myNodeRelationshipManager.getNodeAssociations(theEnclosure.getDeviceKey());
					Vector children = new Vector(1);
					// When the rack was created by getRackInformation, its agent UUID already
					// starts with "Rack_", so the lookup there uses it unchanged. This call
					// attaches the enclosure to this rack before any neighbor data is written.
					if (theRackDevice != null)
						getRackInformation(theRackDevice.getNameString(), theRackDevice.getAgentUUID(), theEnclosure.getDeviceKey());
					// Check to make sure that the neighbors exist before attempting
					// to store the neighbor information in the database
					if ((itsTopNeighbor == null) && (itsBottomNeighbor == null)) {
						// No neighbors, so both columns become -1. The old links are cut
						// afterwards because cutOldNeighborLink reads the previous neighbor keys
						// from the in-memory NodeAssociations, which still hold them at this
						// point.
						storeNeighborInfoInDb(theEnclosure.getDeviceKey(), BOGUS_DEVKEY, BOGUS_DEVKEY, NEITHER_NEIGHBOR_EMPTY);
						// try to cut old neighbor links (non-empty)
						cutOldNeighborLink(theEnclosure, true);
						cutOldNeighborLink(theEnclosure, false);
					} else if ((itsTopNeighbor == null) && (itsBottomNeighbor != null)) {
						// Only a bottom neighbor, so the enclosure is the top one in the rack. If
						// that neighbor holds no devices, it gets the reverse link and this rack
						// through fixEmptyNeighbor. Then any old top link of this enclosure is
						// cut.
						storeNeighborInfoInDb(theEnclosure.getDeviceKey(), BOGUS_DEVKEY, itsBottomNeighbor.getDeviceKey(), NEITHER_NEIGHBOR_EMPTY);
						theEnclNodeAssociations.setTopMostItem(true);
						// check to see if the neighbor enclosure is empty
						children = myNodeRelationshipManager.getAllDevsInContainer(itsBottomNeighbor.getDeviceKey());
						// An enclosure with no devices in its container is taken as empty, and
						// only then is its side of the link written from here.
						if (children.size() == 0) {
							if (containerDeviceDebug.check(40)) {
								DebugOutput.log(containerDeviceDebug, 40,
										"in storeTopologyInformation - bottom enclosure empty (top null): " + itsBottomNeighbor.getDeviceName());
							}
							fixEmptyNeighbor(theEnclosure, itsBottomNeighbor, true);
						}
						cutOldNeighborLink(theEnclosure, true);
					} else if ((itsBottomNeighbor == null) && (itsTopNeighbor != null)) {
						// Mirror of the case above: only a top neighbor, so the enclosure is the
						// bottom one, and its old bottom link is cut.
						storeNeighborInfoInDb(theEnclosure.getDeviceKey(), itsTopNeighbor.getDeviceKey(), BOGUS_DEVKEY, NEITHER_NEIGHBOR_EMPTY);
						theEnclNodeAssociations.setBottomMostItem(true);
						// check to see if the neighbor enclosure is empty
						children = myNodeRelationshipManager.getAllDevsInContainer(itsTopNeighbor.getDeviceKey());
						if (children.size() == 0) {
							if (containerDeviceDebug.check(40)) {
								DebugOutput.log(containerDeviceDebug, 40,
										"in storeTopologyInformation - top enclosure empty (bottom null): " + itsTopNeighbor.getDeviceName());
							}
							fixEmptyNeighbor(theEnclosure, itsTopNeighbor, false);
						}
						cutOldNeighborLink(theEnclosure, false);
					} else {
						// both not null
						storeNeighborInfoInDb(theEnclosure.getDeviceKey(), itsTopNeighbor.getDeviceKey(), itsBottomNeighbor.getDeviceKey(), NEITHER_NEIGHBOR_EMPTY);
						// check to see if top neighbor is empty
						children = myNodeRelationshipManager.getAllDevsInContainer(itsTopNeighbor.getDeviceKey());
						// Both neighbors known, so each empty one gets its reverse link. No old
						// links are cut in this case, because both of this enclosure's columns
						// were just overwritten.
						if (children.size() == 0) {
							if (containerDeviceDebug.check(40)) {
								DebugOutput.log(containerDeviceDebug, 40,
										"in storeTopologyInformation - top enclosure empty: " + itsTopNeighbor.getDeviceName());
							}
							fixEmptyNeighbor(theEnclosure, itsTopNeighbor, false);
						}
						// check to see if bottom neighbor is empty
						children = myNodeRelationshipManager.getAllDevsInContainer(itsBottomNeighbor.getDeviceKey());
						if (children.size() == 0) {
							if (containerDeviceDebug.check(40)) {
								DebugOutput.log(containerDeviceDebug, 40,
										"in storeTopologyInformation - bottom enclosure empty: " + itsBottomNeighbor.getDeviceName());
							}
							fixEmptyNeighbor(theEnclosure, itsBottomNeighbor, true);
						}
					}
					DebugOutput.log(containerDeviceDebug, 20, "Getting ready to store the neighbor info in dB");
					// Now set the top and bottom neighbor keys:

					if (itsTopNeighbor != null) {
						// The in-memory keys are set only after the table writes and cuts above.
						// Each neighbor is also attached to the rack, so all three share the same
						// parent.
						theEnclNodeAssociations.setTopNeighborDeviceKey(itsTopNeighbor.getDeviceKey());
						if (theRackDevice != null)
							getRackInformation(theRackDevice.getNameString(), theRackDevice.getAgentUUID(), itsTopNeighbor.getDeviceKey());
					}
					if (itsBottomNeighbor != null) {
						theEnclNodeAssociations.setBottomNeighborDeviceKey(itsBottomNeighbor.getDeviceKey());
						if (theRackDevice != null)
							getRackInformation(theRackDevice.getNameString(), theRackDevice.getAgentUUID(), itsBottomNeighbor.getDeviceKey());
					}

					if (theRackDevice != null) {
						// Placing the trio in the rack's tree keeps the tree order in step with
						// the neighbor keys just stored.
						NodeAssociations theRackNodeAssociations = myNodeRelationshipManager.getNodeAssociations(theRackDevice.getDeviceKey());
						if (theRackNodeAssociations != null)
							addTreeNodeToTopologyTree(theRackNodeAssociations, theEnclosure, itsTopNeighbor, itsBottomNeighbor);
					}
				} else {
					DebugOutput.log(containerDeviceDebug, 20, "The middle enclosure is null : ");
				}
			}

			// hasTopologyChanged is set when storeNeighborInfoInDb changes an existing row or when
			// fixEmptyNeighbor moves an enclosure to another rack. In that case the rack's
			// associations are reloaded and the stored rack and enclosure names refreshed. New
			// rows alone do not set it.
			if (hasTopologyChanged && theRackDevice != null) {

				// refresh data in node relationship manager
				NodeAssociationsManager.getDefaultManager().reLoadDeviceAssociations(theRackDevice.getDeviceKey());
				updateDevContainerAndRoleNames(theRackDevice);
			}
		} catch (Exception e) {
			containerDeviceDebug.exception(e);
		}
	}

	/**
	 * Null until getRackInformation has run on this instance; after that, the last rack it
	 * resolved, which may also be null.
	 */
	public MxNode getTheRackDevice() {
		return theRackDevice;
	}

	/**
	 * Clears the way for a device taking a run of slots in an enclosure. The slot number and slot
	 * count come from myNodeRelationships. If the first slot holds a different device, every
	 * device found in slots slotNumber to slotNumber+count-1 is removed from the manager's
	 * topology and from the enclosure's tree; for example, slot 3 with 2 slots checks slots 3 and
	 * 4. If the first slot is empty or already holds newDeviceKey, nothing is removed.
	 */
	public void removeOldAssociationsFromThisSlot(int newDeviceKey, int theEnclDeviceKey) {
		int numSlotsUsed = myNodeRelationships.getNumBladeSlotsUsed();
		int slotNumber = myNodeRelationships.getSlotNumber();
		MxNode tmpDevice = null;
		NodeAssociations theEnclDeviceNodeAssociations = myNodeRelationshipManager.getNodeAssociations(theEnclDeviceKey);
		if (theEnclDeviceNodeAssociations != null) {
			tmpDevice = theEnclDeviceNodeAssociations.getDeviceBySlotNumber(slotNumber);

			containerDeviceDebug.log(10, "IN REMOVE OLD ASSOCIATIONS for " + theEnclDeviceKey);
			containerDeviceDebug.log(10, "Slot number - " + slotNumber);
			containerDeviceDebug.log(10, "Number of slots used - " + numSlotsUsed);
			containerDeviceDebug.log(10, "Current device over there - " + tmpDevice);
			containerDeviceDebug.log(10, "New device wanting to be in that slot - " + newDeviceKey);
			// Already allocated, remove whats existing in the slots the new device uses
			if (tmpDevice != null && tmpDevice.getDeviceKey() != newDeviceKey) {
				for (int i = slotNumber; i < slotNumber + numSlotsUsed; i++) {
					tmpDevice = theEnclDeviceNodeAssociations.getDeviceBySlotNumber(i);
					if (tmpDevice != null) {
						// Removal is done twice: once in the manager's records and once in the
						// enclosure's own tree, which is then stored back on its NodeAssociations.
						myNodeRelationshipManager.removeBladeFromTopology(tmpDevice.getDeviceKey());
						theEnclDeviceNodeAssociations.setContainerDeviceTree(removeBladeFromTopology(tmpDevice.getDeviceKey(), theEnclDeviceNodeAssociations.getContainerDeviceTree()));
					}
				}
			}
		}
	}

	/*
	 * Set this empty neighbor to the enclosure with the correct rack device key.
	 * Pass in whether the empty enclosure is the bottom or top one.
	 */
	private void fixEmptyNeighbor(MxNode theEnclosure, MxNode emptyNeighbor, boolean emptyNeighborOnBottom) {
		// Writes the reverse link into the empty neighbor's row and pulls that neighbor into the
		// enclosure's rack. When a row exists, only the column facing the enclosure is updated.
		// For example, enclosure 20 with empty bottom neighbor 21 updates only 21's top column to
		// 20; with no row for 21 yet, the insert writes (21, bottom -1, top 20).
		NodeAssociations theEnclosureNodeAssociations = myNodeRelationshipManager.getNodeAssociations(theEnclosure.getDeviceKey());
		NodeAssociations emptyNeighborNodeAssociations = myNodeRelationshipManager.getNodeAssociations(emptyNeighbor.getDeviceKey());
		if (containerDeviceDebug.check(35)) {
			DebugOutput.log(containerDeviceDebug, 35,
					"in fixEmptyNeighbor - enclosure: " + theEnclosure.getDeviceName() + " emptyNeighbor: " + emptyNeighbor.getDeviceName() + " bottom: " + emptyNeighborOnBottom);
		}
		if (emptyNeighborOnBottom)
			storeNeighborInfoInDb(emptyNeighbor.getDeviceKey(), theEnclosure.getDeviceKey(), BOGUS_DEVKEY, BOTTOM_NEIGHBOR_EMPTY);
		else
			storeNeighborInfoInDb(emptyNeighbor.getDeviceKey(), BOGUS_DEVKEY, theEnclosure.getDeviceKey(), TOP_NEIGHBOR_EMPTY);

		// change rack association 
		MxNode theEnclRack = theEnclosureNodeAssociations.getParent();
		MxNode theEmptyRack = emptyNeighborNodeAssociations.getParent();
		// The rack move happens only when both enclosures have a parent and the two parents
		// differ; an empty neighbor with no parent keeps none.
		if (theEnclRack != null && theEmptyRack != null) {
			if (theEnclRack.getDeviceKey() != theEmptyRack.getDeviceKey()) {
				MxNode rackDev = theEnclRack;
				if (rackDev != null) {
					if (containerDeviceDebug.check(35)) {
						DebugOutput.log(containerDeviceDebug, 35,
								"in fixEmptyNeighbor - setting new rack association for enclosure: " + emptyNeighbor.getDeviceName());
					}
					// The empty enclosure is moved to the enclosure's rack both in the manager and
					// in its own NodeAssociations. The change flag makes storeTopologyInformation
					// refresh the rack afterwards.
					myNodeRelationshipManager.setNewRack(emptyNeighbor.getDeviceKey(), rackDev.getDeviceKey());
					emptyNeighborNodeAssociations.setParent(rackDev.getDeviceKey());
					myNodeRelationshipManager.update(emptyNeighborNodeAssociations);
					hasTopologyChanged = true;
				}
			} else {
				if (containerDeviceDebug.check(35) && theEnclosureNodeAssociations.getParent() != null && emptyNeighborNodeAssociations.getParent() != null) {
					DebugOutput.log(containerDeviceDebug, 35,
							"in fixEmptyNeighbor - both enclosures have same rack - enclosure: " + theEnclosure.getDeviceName() + " (" + theEnclosureNodeAssociations.getParent().getDeviceKey()
									+ ")" + " empty encl.: " + emptyNeighbor.getDeviceName() + " (" + emptyNeighborNodeAssociations.getParent().getDeviceKey() + ")");
				}
			}
		}
	}

	/**
	 * Breaks the link between an enclosure and its previous top neighbor (topNeighbor true) or
	 * bottom neighbor, using the keys in its in-memory NodeAssociations. This enclosure's column
	 * facing that side is set to -1. The neighbor's facing column is cleared only when the
	 * neighbor still points back at this enclosure. Only rackTopology rows change here, not the
	 * NodeAssociations objects.
	 */
	private void cutOldNeighborLink(MxNode enclDev, boolean topNeighbor) {
		int neighborKey = -1;
		MxNode neighborDev = null;
		NodeAssociations theEnclDevNodeAssociations = myNodeRelationshipManager.getNodeAssociations(enclDev.getDeviceKey());

		if (topNeighbor) {
			neighborKey = theEnclDevNodeAssociations.getTopNeighborDeviceKey();
			try {
				// Looked up before the -1 check; a -1 key or an undefined device leaves
				// neighborDev null.
				neighborDev = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(neighborKey);
			} catch (MxUndefinedNodeException ex) {
			}
			if (neighborKey != BOGUS_DEVKEY) {
				NodeAssociations theNeighborNodeAssociations = myNodeRelationshipManager.getNodeAssociations(neighborKey);
				// BOTTOM_NEIGHBOR_EMPTY makes the update touch only the top column, so the bottom
				// link stays.
				storeNeighborInfoInDb(enclDev.getDeviceKey(), BOGUS_DEVKEY, BOGUS_DEVKEY, BOTTOM_NEIGHBOR_EMPTY);
				if (neighborDev != null) {
					// make sure this neighbor isn't neighbors with some other enclosure
					if (theNeighborNodeAssociations.getBottomNeighborDeviceKey() == enclDev.getDeviceKey()) {
						// For example, enclosure 20 had top neighbor 19. If 19's bottom key is
						// still 20, 19's bottom column becomes -1; if 19 now points to 25, it is
						// left alone.
						storeNeighborInfoInDb(neighborKey, BOGUS_DEVKEY, BOGUS_DEVKEY, TOP_NEIGHBOR_EMPTY);
					}
				}
			}
		} else {
			neighborKey = theEnclDevNodeAssociations.getBottomNeighborDeviceKey();
			try {
				neighborDev = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(neighborKey);
			} catch (MxUndefinedNodeException ex) {
			}
			if (neighborKey != BOGUS_DEVKEY) {
				NodeAssociations theNeighborNodeAssociations = myNodeRelationshipManager.getNodeAssociations(neighborKey);
				// TOP_NEIGHBOR_EMPTY limits the update to the bottom column, so the top link
				// stays.
				storeNeighborInfoInDb(enclDev.getDeviceKey(), BOGUS_DEVKEY, BOGUS_DEVKEY, TOP_NEIGHBOR_EMPTY);
				if (containerDeviceDebug.check(35)) {
					DebugOutput.log(containerDeviceDebug, 35,
							"in cutOldNeighborLink - bottom neighbor: " + neighborDev + " neighbor's top neighbor: " + theNeighborNodeAssociations.getTopNeighborDeviceKey());
				}

				if (neighborDev != null) {
					// make sure this neighbor isn't neighbors with some other enclosure
					if (theNeighborNodeAssociations.getTopNeighborDeviceKey() == enclDev.getDeviceKey()) {
						storeNeighborInfoInDb(neighborKey, BOGUS_DEVKEY, BOGUS_DEVKEY, BOTTOM_NEIGHBOR_EMPTY);
					}
				}
			}
		}
	}

	/*
	 * Update the rack name and the enclosure names in the devContainerAndRole table
	 */
	public void updateDevContainerAndRoleNames(MxNode rackDev) {
		// Pushes the rack's current name, and each of its enclosures' names, into
		// devContainerAndRole. Each UPDATE's WHERE clause is built by
		// DeviceByRackDataObject.buildSQLQuery from a RackEnclosureObject describing the rack or
		// enclosure. All statements share one connection, and an SQL error stops the remaining
		// updates and is logged.
		String rackName = rackDev.getDeviceName();

		StringBuffer sqlStr = new StringBuffer(250);
		Statement myStatement = null;
		Connection myConnection = null;
		sqlStr.append("update ");
		sqlStr.append("devContainerAndRole");
		sqlStr.append(" set ");
		sqlStr.append("RackName='");
		// Names are quoted through escapeSqlLiteral, so a name such as Lab's Rack goes in as
		// 'Lab''s Rack'.
		sqlStr.append(escapeSqlLiteral(rackName));
		sqlStr.append("'");
		sqlStr.append(" where ");
		RackEnclosureObject reObj = new RackEnclosureObject(new Integer(rackDev.getDeviceKey()), rackDev.getDeviceName(), rackDev.getAgentUUID(), new Integer(RackEnclosureObject.RACK_TYPE), null, null);
		if (reObj != null) {
			DeviceByRackDataObject.buildSQLQuery(sqlStr, reObj, 0, false);
		} else {
			return;
		}
		if (containerDeviceDebug.check(35)) {
			DebugOutput.log(containerDeviceDebug, 35, "in updateDevContainerAndRoleNames - sqlStr: " + sqlStr.toString());
		}

		try {
			myConnection = DatabaseManager.getDefaultDatabase().getConnection("rackEnclosureTopologyHandler:updateDevContainerAndRoleNames");
			myStatement = myConnection.createStatement();
			myStatement.executeUpdate(sqlStr.toString());
			myStatement.close();
			myStatement = null;

			// Container members are Integer keys. Only those that resolve to Enclosure devices get
			// an EnclosureName update; other members are skipped.
			Vector devsInRack = myNodeRelationshipManager.getAllDevsInContainer(rackDev.getDeviceKey());
			for (int i = 0; i < devsInRack.size(); i++) {
				Integer tmpDevKey = (Integer) devsInRack.elementAt(i);
				MxNode tmpDev = null;
				try {
					tmpDev = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(tmpDevKey.intValue());
				} catch (MxUndefinedNodeException ex) {
				}

				if (tmpDev != null && tmpDev.getDeviceType().equals("Enclosure")) {
					reObj = new RackEnclosureObject(new Integer(tmpDev.getDeviceKey()), tmpDev.getDeviceName(), tmpDev.getAgentUUID(), new Integer(RackEnclosureObject.ENCLOSURE_TYPE), null, null);
					if (reObj != null) {
						// The buffer is cleared and rebuilt for each enclosure.
						sqlStr.setLength(0);
						sqlStr.append("update ");
						sqlStr.append("devContainerAndRole");
						sqlStr.append(" set ");
						sqlStr.append("EnclosureName='");
						sqlStr.append(escapeSqlLiteral(tmpDev.getDeviceName()));
						sqlStr.append("'");
						sqlStr.append(" where ");
						DeviceByRackDataObject.buildSQLQuery(sqlStr, reObj, 0, false);
						myStatement = myConnection.createStatement();
						if (containerDeviceDebug.check(35)) {
							DebugOutput.log(containerDeviceDebug, 35, "in updateDevContainerAndRoleNames - sqlStr: " + sqlStr);
						}
						myStatement.executeUpdate(sqlStr.toString());
						// Each enclosure's statement is closed after its update, and the
						// connection is given back in finally.
						myStatement.close();
					}
				} // end tmpDev != null
			} // end for devsInRack.size()
		} catch (SQLException e) {
			containerDeviceDebug.exception(e);
		} finally {
			myNodeRelationshipManager.releaseConnections(myConnection, myStatement, null);
		}
	}

	/*
	 * Doubles single quotes so a value can be placed inside a quoted SQL literal.
	 */
	private static String escapeSqlLiteral(String value) {
		// For example, it's becomes it''s; null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	/*
	 * This method is used to update the rack topology within the database.
	 */
	public void storeNeighborInfoInDb(int theEnclDeviceKey, int topNeighbor, int bottomNeighbor, int neighborEmpty) {
		// Writes one enclosure's neighbor keys to rackTopology. With an existing row, nothing is
		// written unless the stored top or bottom differs from the arguments; a write then updates
		// the columns chosen by neighborEmpty and sets hasTopologyChanged. Without a row, all
		// three values are inserted whatever the mode, and the flag is not set. Errors are logged
		// and resources are closed in finally.
		Statement myStatement = null;
		Connection myConnection = null;
		ResultSet myResultSet = null;
		try {
			// store the top and the bottom neighbors in the DB
			myConnection = DatabaseManager.getDefaultDatabase().getConnection("rackEnclosureTopologyHandler:storeNeighborInfoInDb");
			myStatement = myConnection.createStatement();
			myResultSet = myStatement.executeQuery(
					"select * from " + "rackTopology" + " where " + "Encl_DeviceKey" + "=" + theEnclDeviceKey);
			String sqlStr = null;
			if (myResultSet.next()) {
				// Columns are read by position: 2 is the bottom neighbor (Right) and 3 the top
				// neighbor (Left), the same order the insert below uses.
				int tNeighbor = myResultSet.getInt(3);
				int bNeighbor = myResultSet.getInt(2);
				// The comparison covers both columns even when the mode updates only one. For
				// example, with stored (bottom 21, top 19) and a call of (-1, -1,
				// BOTTOM_NEIGHBOR_EMPTY), the values differ, so Left becomes -1 while Right stays
				// 21.
				if (tNeighbor != topNeighbor || bNeighbor != bottomNeighbor) {
					// The result set and statement are closed before a fresh statement runs the
					// update.
					myResultSet.close();
					myResultSet = null;
					myStatement.close();
					myStatement = null;
					myStatement = myConnection.createStatement();
					sqlStr = null;
					if (neighborEmpty == TOP_NEIGHBOR_EMPTY)
						sqlStr = "update rackTopology set Right_Neighbor_DeviceKey=" + bottomNeighbor + "  where Encl_DeviceKey=" + theEnclDeviceKey;
					else if (neighborEmpty == BOTTOM_NEIGHBOR_EMPTY)
						sqlStr = "update rackTopology set Left_Neighbor_DeviceKey=" + topNeighbor + "  where Encl_DeviceKey=" + theEnclDeviceKey;
					else
						sqlStr = "update rackTopology set Right_Neighbor_DeviceKey=" + bottomNeighbor + ", " + "Left_Neighbor_DeviceKey=" + topNeighbor + "  where Encl_DeviceKey="
								+ theEnclDeviceKey;
					if (containerDeviceDebug.check(35)) {
						DebugOutput.log(containerDeviceDebug, 35, "in storeNeighborInfoInDb - query: " + sqlStr);
					}
					myStatement.executeUpdate(sqlStr);
					hasTopologyChanged = true;
				}
			} else {
				myResultSet.close();
				myResultSet = null;
				myStatement.close();
				myStatement = null;
				myStatement = myConnection.createStatement();
				myStatement.executeUpdate("insert into rackTopology values(" + theEnclDeviceKey + "," + bottomNeighbor + "," + topNeighbor + ")");
			}
		} catch (SQLException myException) {
			containerDeviceDebug.exception(myException);
		} finally {
			if (myResultSet != null)
				try {
					myResultSet.close();
					myResultSet = null;
				} catch (SQLException myException) {
				}
			if (myStatement != null)
				try {
					myStatement.close();
					myStatement = null;
				} catch (SQLException myException) {
				}
			if (myConnection != null)
				try {
					// The connection goes straight back to the default database here. Each close
					// has its own catch, so one failure does not skip the rest.
					DatabaseManager.getDefaultDatabase().releaseConnection(myConnection);
					myConnection = null;
				} catch (SQLException myException) {
				}
		}
	}

	/*
	 * This method finds an enclosure device based on the hp_uuid, name, and serial number and returns
	 * that enclosure device.  If the enclosure device does not exist in the database, it is created,
	 * stored in the database, and returned.
	 */
	public MxNode getEnclosureDevice(String enclUUID, String enclSerialNumber, String enclName, String hasServerBlades, String hasPowerBlades, MxNode theRackDevice) {
		// Finds or creates the Enclosure for the given identifiers. A name of "unknown" returns
		// null at once, so the name must be non-null. The agent UUID is tried first. Failing that,
		// a non-zero serial-number association key picks an existing device. Failing both, a new
		// Enclosure is added when a serial number is given. Found devices get their subtype
		// refreshed from the blade flags and are stored again. Errors are logged and whatever was
		// resolved is returned, possibly null.
		MxNode theEnclDevice = null;

		if (enclName.trim().equalsIgnoreCase("unknown"))
			return theEnclDevice;

		// Read outside the lock; 0 means no device is associated with this serial number.
		int theEnclDeviceKey = myNodeRelationshipManager.getAssociatedDeviceKey(enclSerialNumber, 14);

		try {
			// only allow one thread at a time to look up and add enclosures
			synchronized (syncEnclAdds) {
				// Inside the lock, the UUID check and any add run as one step across all
				// instances, so two callers of this method cannot both add the same enclosure.
				try {
					theEnclDevice = MxNodeController.getDefaultControllerNoEx().getNodeByAgentUUID(enclUUID);
				} catch (MxUndefinedNodeException ex) {
				}
				// theEnclDeviceKey is non-zero only if the serial number already has
				// an association; otherwise a new enclosure device is created
				if (theEnclDevice == null) {
					if (theEnclDeviceKey == 0) {
						// Without a serial number nothing is created, and null is returned.
						if (enclSerialNumber != null && enclSerialNumber.trim().length() > 0) {
							theEnclDevice = new MxNode();
							if (containerDeviceDebug.check(10))
								containerDeviceDebug.log(10, "New ENclosure Device Created: ");
							theEnclDevice.setSerialNumber(enclSerialNumber);
							// When the UUID is blank, the serial number serves as both agent UUID
							// and naming suffix.
							if (enclUUID != null && enclUUID.trim().length() > 0) {
								useThisIdForNamingEnclosures = enclUUID;
								theEnclDevice.setAgentUUID(enclUUID);
							} else {
								useThisIdForNamingEnclosures = enclSerialNumber;
								theEnclDevice.setAgentUUID(enclSerialNumber);
							}
							if (enclName != null && enclName.trim().length() > 0) {
								MxNode otherDevice = null;
								try {
									// This clash check also matches host names. An undefined name
									// means no clash; an invalid one is logged and likewise
									// treated as no clash.
									otherDevice = MxNodeController.getDefaultControllerNoEx().getNodeByNodeOrHostName(enclName, false);
								} catch (MxUndefinedNodeException ex2) {
								} catch (MxInvalidNodeNameException ex2) {
									containerDeviceDebug.exception(ex2);
								}
								if (otherDevice != null) {
									// A device with this name and the same UUID and serial is
									// taken as the enclosure itself, so it is returned without
									// adding anything. Otherwise the suffix is appended, for
									// example "Encl_C_S1" for serial S1 and a blank UUID.
									if (otherDevice.getAgentUUID().equalsIgnoreCase(theEnclDevice.getAgentUUID()) && otherDevice.getSerialNumber().equalsIgnoreCase(theEnclDevice.getSerialNumber()))
										return otherDevice;
									else
										theEnclDevice.setDeviceName(enclName + "_" + useThisIdForNamingEnclosures);
								} else
									theEnclDevice.setDeviceName(enclName);
							} else
								theEnclDevice.setDeviceName("Encl" + "_" + useThisIdForNamingEnclosures);
							// Subtype rule: if both flags are null, the subtype is ServerEnc.
							// Otherwise a "true" server flag gives ServerEnc, else a "true" power
							// flag gives PowerEnc, and any other values leave the subtype unset.
							theEnclDevice.setDeviceType("Enclosure");
							// there may be a mix of server and power blades, but we'll consider it a server enclosure
							if (hasServerBlades == null && hasPowerBlades == null)
								theEnclDevice.setDeviceSubType("ServerEnc"); // default it
							else {
								if (hasServerBlades != null && hasServerBlades.equalsIgnoreCase("true"))
									theEnclDevice.setDeviceSubType("ServerEnc"); // it's a server blade enc
								else if (hasPowerBlades != null && hasPowerBlades.equalsIgnoreCase("true"))
									theEnclDevice.setDeviceSubType("PowerEnc"); // it's a power blade enc
							}
							// set the rack name for the device if a rack was provided
							if (theRackDevice != null)
								theEnclDevice.setRackName(theRackDevice.getDeviceName());
							// snooze this device forever
							theEnclDevice.setSnoozeTime(-2);
							try {
								// On MxDuplicateNodeException the method calls itself to look the
								// device up again. Java monitors are re-entrant, so the nested
								// call can take syncEnclAdds, which this thread already holds. The
								// other add failures are logged and return null.
								MxNodeController.getDefaultControllerNoEx().addNode(new MxCoreTransaction(), theEnclDevice);
							} catch (MxInvalidIPAddressException ex3) {
								containerDeviceDebug.exception(ex3);
								return null;
							} catch (MxInvalidNodeNameException ex3) {
								containerDeviceDebug.exception(ex3);
								return null;
							} catch (MxDuplicateNodeException ex3) {
								// the same node was added in the meantime, so look it up again
								theEnclDevice = getEnclosureDevice(enclUUID, enclSerialNumber, enclName, hasServerBlades, hasPowerBlades, theRackDevice);
							} catch (MxObjectPersistenceException ex3) {
								containerDeviceDebug.exception(ex3);
								return null;
							} catch (MxInvalidTransactionException ex3) {
								containerDeviceDebug.exception(ex3);
								return null;
							}
							// Only a newly added enclosure has its NodeAssociations set up here:
							// an empty tree, the in-container flag, source Enclosure and, when a
							// rack is known, its parent and EnclosureToRack association.
							theEnclDeviceKey = theEnclDevice.getDeviceKey();
							NodeAssociations theEnclNodeAssociations = myNodeRelationshipManager.getNodeAssociations(theEnclDeviceKey);
							theEnclNodeAssociations.initializeTopologyTree();
							theEnclNodeAssociations.setInContainer(true);
							theEnclNodeAssociations.setSource("Enclosure");
							if (theRackDevice != null) // the rack may be unknown for this enclosure
							{
								theEnclNodeAssociations.setParent(theRackDevice.getDeviceKey());
								theEnclNodeAssociations.setTheAssociation(theEnclDeviceKey, theRackDevice.getDeviceKey(), "EnclosureToRack", false);
								if (containerDeviceDebug.check(40)) {
									DebugOutput.log(containerDeviceDebug, 40,
											"in RackEnclosureTopologyHandler.getEnclosureDevice - setting RackName for enclosure: " + theRackDevice.getDeviceName());
								}
							}
							DebugOutput.log(containerDeviceDebug, 10, "Device key for enclosure : " + theEnclDeviceKey);
							myNodeRelationshipManager.update(theEnclNodeAssociations);
						}
					} else {
						// Serial-number path: the existing device gets its subtype refreshed from
						// the flags and is stored again; its name and snooze value are not touched
						// here.
						try {
							theEnclDevice = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(theEnclDeviceKey);
						} catch (MxUndefinedNodeException ex1) {
						}
						if (hasServerBlades != null && hasServerBlades.equalsIgnoreCase("true")) {
							theEnclDevice.setDeviceSubType("ServerEnc");
						} else if (hasPowerBlades != null && hasPowerBlades.equalsIgnoreCase("true")) {
							theEnclDevice.setDeviceSubType("PowerEnc");
						}
						MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(), theEnclDevice, false);
					}
				} else // Already in the dB in the nodes table
				{
					// may need to update device sub type if fully discovered
					if (hasServerBlades != null && hasServerBlades.equalsIgnoreCase("true")) {
						// Found by UUID: the subtype is refreshed the same way, the snooze value
						// is forced to -2, and the node is stored again with modifyNode.
						theEnclDevice.setDeviceSubType("ServerEnc");
					} else if (hasPowerBlades != null && hasPowerBlades.equalsIgnoreCase("true")) {
						theEnclDevice.setDeviceSubType("PowerEnc");
					}
					// snooze this device forever
					if (theEnclDevice.getSnoozeTime() != -2)
						theEnclDevice.setSnoozeTime(-2);
					MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(), theEnclDevice, false);
				}
			}
		} catch (Exception e) {
			containerDeviceDebug.exception(e);
		}
		return theEnclDevice;
	}

	/**
	 * Appends deviceKey as a direct child of the container tree unless a child already holds that
	 * key; a missing tree is created first. For example, children [5, 7] plus 7 leaves the tree
	 * unchanged, while plus 9 gives [5, 7, 9]. Errors are only logged.
	 */
	public void addDeviceToTopologyTree(NodeAssociations theNodeAssociations, int deviceKey) {
		try {
			DefaultMutableTreeNode topologyTree = theNodeAssociations.getContainerDeviceTree();
			DebugOutput.log(containerDeviceDebug, 20, "Trying to add device " + deviceKey + " into the topology tree");
			int treeCount = -1;

			if (topologyTree != null) {
				treeCount = topologyTree.getChildCount();

				int treeChildDeviceKey = -1;
				for (int i = 0; i < treeCount; i++) {
					// Children are compared by their Integer user objects, so each child must hold
					// an Integer key.
					treeChildDeviceKey = ((Integer) ((DefaultMutableTreeNode) topologyTree.getChildAt(i)).getUserObject()).intValue();
					if (treeChildDeviceKey == deviceKey)
						return;
				}
			} else {
				theNodeAssociations.initializeTopologyTree();
				topologyTree = theNodeAssociations.getContainerDeviceTree();
			}

			DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(new Integer(deviceKey));
			topologyTree.add(childNode);
			theNodeAssociations.setContainerDeviceTree(topologyTree);
			printDebugTreeInformation(NodeAssociationsManager.getDefaultManager(), topologyTree, deviceKey);
		} catch (Exception ex) {
			containerDeviceDebug.exception(ex);
		}
	}

	/*
	 * Adds the enclosure with the given device key, together with its top and
	 * bottom neighbors, to the given topology tree.
	 */
	public void addTreeNodeToTopologyTree(NodeAssociations theNodeAssociations, int theEnclosureDeviceKey, MxNode topEnclosure, MxNode bottomEnclosure) {
		// An unknown key gives a null enclosure, on which the overload below returns without
		// changes.
		MxNode theEnclosure = MxNodeController.getDefaultControllerNoEx().getNodeByKey(new Integer(theEnclosureDeviceKey));
		addTreeNodeToTopologyTree(theNodeAssociations, theEnclosure, topEnclosure, bottomEnclosure);
	}

	/*
	 * Adds the enclosure, together with its top and bottom neighbors, to the
	 * given topology tree, keeping the enclosures in neighbor order.
	 */
	public void addTreeNodeToTopologyTree(NodeAssociations theNodeAssociations, MxNode theEnclosure, MxNode topEnclosure, MxNode bottomEnclosure) {

		// Places one enclosure and its neighbors among the rack tree's children so that the child
		// order runs top to bottom. The nodes inserted are each enclosure's own container-tree
		// root from the manager. DefaultMutableTreeNode.insert and add first take a node out of
		// any parent it has, so inserting an existing child moves it. Presence is tested by key
		// through doesTreeNodeExist. Only the three-enclosure branch reaches the neighbor-key
		// updates at the end, and the finally step stores the tree back on every exit.
		DefaultMutableTreeNode topologyTree = theNodeAssociations.getContainerDeviceTree();
		try {
			if (rackTopologyDebug.check(20)) {
				rackTopologyDebug.log(20, "\n\n\n%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
				rackTopologyDebug.log(20, "                Adding Tree Nodes to Topology Tree        ");
				rackTopologyDebug.log(20, "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
				rackTopologyDebug.log(20, "ROOT OF THE TOPOLOGY TREE : " + ((DefaultMutableTreeNode) topologyTree.getRoot()).toString());
			}

			// nothing to add without an enclosure
			if (theEnclosure == null) {
				// Returning here still runs finally, which writes the unchanged tree back.
				return;
			}

			NodeAssociationsManager myNodeAssociationsManager = NodeAssociationsManager.getDefaultManager();
			NodeAssociations theEnclDA = myNodeAssociationsManager.getNodeAssociations(theEnclosure.getDeviceKey());

			// take each parent found and start building the tree structure
			DefaultMutableTreeNode childNode = theEnclDA.getContainerDeviceTree();
			DefaultMutableTreeNode top = null;
			DefaultMutableTreeNode bottom = null;
			NodeAssociations topDA = null;
			NodeAssociations bottomDA = null;
			int index = 0;

			// An enclosure without its own container tree cannot be placed, so nothing changes.
			if (childNode == null) {
				rackTopologyDebug.log(20, "Container Tree for Child Node is null " + theEnclosure.toString());
				return;
			}

			if (topEnclosure != null) {
				topDA = myNodeAssociationsManager.getNodeAssociations(topEnclosure.getDeviceKey());
				top = topDA.getContainerDeviceTree();
				rackTopologyDebug.log(20, "GOING TO ADD enclosures 1: " + topEnclosure.getDeviceName() + " and '" + top + "'");
			}

			rackTopologyDebug.log(20, "GOING TO ADD enclosures 2: " + theEnclosure.getDeviceName() + " and '" + childNode + "'");

			if (bottomEnclosure != null) {
				bottomDA = myNodeAssociationsManager.getNodeAssociations(bottomEnclosure.getDeviceKey());
				bottom = bottomDA.getContainerDeviceTree();
				rackTopologyDebug.log(20, "GOING TO ADD enclosures 3: " + bottomEnclosure.getDeviceName() + " and '" + bottom + "'");
			}
			rackTopologyDebug.log(20, "Tree Nodes : Top is " + top + " and middle " + childNode + " and bottom " + bottom);

			// Only a bottom neighbor, so this enclosure belongs at the top of the rack.
			if ((top == null) && (bottom != null)) {
				rackTopologyDebug.log(20, "1 Top node is null so middle must be the first one in the rack");
				// insert this enclosure if it does not already exist
				if (!doesTreeNodeExist(childNode, topologyTree)) {

					// The enclosure is new to the tree, so it goes to index 0 and is flagged
					// top-most with top key -1, since nothing sits above it.
					topologyTree.insert(childNode, 0);
					theEnclDA.setTopMostItem(true);
					// when top-most need to set top neighbor to -1
					theEnclDA.setTopNeighborDeviceKey(BOGUS_DEVKEY);
					rackTopologyDebug.log(20, "2 Middle node did not exist in the rack tree so added it and set topmost property to true and top neighbor to -1");

					// insert the bottom enclosure if it does not already exist
					// if its top neighbor has changed then move it and its neighbors around
					if (!doesTreeNodeExist(bottom, topologyTree) && (bottom != null)) {
						// The bottom neighbor is new, so it goes straight after the enclosure, at
						// index 1 when the enclosure is at 0.
						topologyTree.insert(bottom, topologyTree.getIndex(childNode) + 1);
						rackTopologyDebug.log(20, "3 Bottom neighbor does not exist and so inserted it at index 1");
					} else {
						// get the top neighbor of the bottom enclosure and
						// attach the middle enclosure to be the parent of the bottom enclosure.
						int topNeighborDK = bottomDA.getTopNeighborDeviceKey();
						rackTopologyDebug.log(20, "4 Bottom node does exist and its top neighbor device key is " + topNeighborDK);
						// The bottom neighbor is already placed. If it does not yet point up to
						// this enclosure, its key is corrected, and it is moved with the
						// enclosures chained below it to just after this one when the two are not
						// adjacent.
						if (topNeighborDK != theEnclosure.getDeviceKey() && bottom != null) {
							bottomDA.setTopNeighborDeviceKey(theEnclosure.getDeviceKey());
							// Up here first make sure that the bottom enclosure is right after the middle
							// enclosure.
							int middleIndex = topologyTree.getIndex(childNode);
							if (topologyTree.getIndex(bottom) != (middleIndex + 1)) {
								rackTopologyDebug.log(20, "5a Bottom exists in the tree but is out of place so moving it and neighbors to after middle");
								moveNodeAndOtherNeighborsToAfterAnotherNode(topologyTree, bottom, childNode, myNodeAssociationsManager);
							}
							rackTopologyDebug.log(20, "5 Made the bottom encl to be next to the middle encl");
						} else {
							// do nothing , they both got inserted correctly from before
							rackTopologyDebug.log(20, "6 Bottom node was the neighbor of middle so do nothing");
						}
					}
					// Set on either sub-path, so the enclosure records its bottom neighbor here.
					theEnclDA.setBottomNeighborDeviceKey(bottomEnclosure.getDeviceKey());
				} else {
					// middle node exists better make sure it is correctly placed
					if (theEnclDA.isTopMostItem()) {
						// middle node exists and is topmost item so do nothing
					} else {
						rackTopologyDebug.log(20, "7 Middle node exists and is not the topmost item");
						// The enclosure is already in the tree but not flagged top-most, so it and
						// the run of enclosures linked below it are moved to the top.
						topologyTree = moveNodeAndOtherNeighborsToTopOfTree(topologyTree, childNode, myNodeAssociationsManager);
					}
				} // middle enclosure exists in tree
				return;
			} // top is null and bottom is not null

			else if ((bottom == null) && (top != null)) {
				// Only a top neighbor, so this enclosure belongs at the bottom. A new node is
				// appended and flagged bottom-most with bottom key -1.
				rackTopologyDebug.log(20, "9 The bottom node is null so middle node must be the last one in the rack");
				if (!doesTreeNodeExist(childNode, topologyTree)) {
					rackTopologyDebug.log(20, "10 Middle node does not exist in the tree");
					topologyTree.add(childNode);
					theEnclDA.setBottomMostItem(true);
					// when bottom-most need to set bottom neighbor to -1
					theEnclDA.setBottomNeighborDeviceKey(BOGUS_DEVKEY);
					rackTopologyDebug.log(20, "11 Added middle node to the end of the rack tree and set bottomMost property to true and bottom neighbor DK to -1");

					// make sure top node is not the topmost item when middle node is bottommost item
					// need to move top node before middle node if it doesn't exist or if its
					// bottom neighbor is not enclosure

					if (!doesTreeNodeExist(top, topologyTree)) {
						// A new top node is inserted at the enclosure's index, pushing the
						// enclosure down one. For example, children [A, B] with the enclosure
						// appended at index 2 give [A, B, T, M]. If the enclosure sits at index 0,
						// the top node is not added.
						index = topologyTree.getIndex(childNode);
						if (index - 1 >= 0) {
							topologyTree.insert(top, index);
							rackTopologyDebug.log(20, "12 Top node did not exist and so added it to before middle node");
						} else {
							rackTopologyDebug.log(20, "12a Top node did not exist but middle node was at index " + index);
						}
					} else {
						int bottomNeighborDK = topDA.getBottomNeighborDeviceKey();
						rackTopologyDebug.log(20, "13 Top node does exist and its bottom neighbor DK : " + bottomNeighborDK);
						if (bottomNeighborDK != theEnclosure.getDeviceKey()) {
							topDA.setBottomNeighborDeviceKey(theEnclosure.getDeviceKey());
							// The top node is taken out first, so getIndex(top) below is -1 and
							// differs from middleIndex - 1 whenever that value is 0 or more. The
							// move helper then inserts the top node alone right before the
							// enclosure. For example, [T, X, M] becomes [X, M], then [X, T, M].
							topologyTree.remove(top);
							int middleIndex = topologyTree.getIndex(childNode);
							if (middleIndex - 1 >= 0) {
								if (topologyTree.getIndex(top) != (middleIndex - 1)) {
									rackTopologyDebug.log(20, "13a Top exists in the tree but is out of place so moving it and neighbors to before middle");
									topologyTree = moveNodeAndOtherNeighborsToBeforeAnotherNode(topologyTree, top, childNode, myNodeAssociationsManager);
								}
								rackTopologyDebug.log(20, "14 Top node's bottom neighbor was not the middle encl so moved things around to make that happen");
							} else {
								rackTopologyDebug.log(20, "14a Top node's bottom neighbor was not the middle encl but index was " + middleIndex);
							}
						} else
							rackTopologyDebug.log(20, "15 Top node's bottom neighbor was the middle node so do nothing");
					}
					// The top key is recorded on either sub-path.
					theEnclDA.setTopNeighborDeviceKey(topEnclosure.getDeviceKey());
				} else {
					// middle node exists.  better make sure it is placed correctly
					if (theEnclDA.isBottomMostItem()) {
						// do nothing - middle node exists and is bottom most item
					} else {
						rackTopologyDebug.log(20, "16 Yes, the middle node exists in the tree and it is not the bottom most");
						// The enclosure is already in the tree but not flagged bottom-most, so it
						// and the run linked above it are moved to the bottom.
						topologyTree = moveNodeAndOtherNeighborsToBottomOfTree(topologyTree, childNode, myNodeAssociationsManager);
					}
				} // middle node exists
				return;
			} // bottom node is null and top node is not null
			else if (top == null && bottom == null) {
				// No neighbor trees. A ServerEnc enclosure with no children of its own is dropped
				// from rack topology and marked as not in a container; any other enclosure is
				// appended if absent.
				if (theEnclosure.getDeviceSubType().equals("ServerEnc") && childNode.getChildCount() == 0) {
					// only middle node is not null and it is of type ServerEnc and it
					// is empty
					// if it exists in the tree, remove it now as an enclosure in a rack association
					myNodeAssociationsManager.removeEnclosureFromTopology((Integer) childNode.getUserObject());
					theEnclDA.setInContainer(false);
					rackTopologyDebug.log(20, "17 Only middle node is not null, doesn't exist in tree and is empty so remove the enclosure to rack association");
				} else {
					// only middle node is not null and at this point , it is not a server Enclosure with no
					// children, so it must exist in the tree so it will be like the middle node exists.
					// better make sure it is placed correctly
					rackTopologyDebug.log(20, "17a Before adding the middle node, checking to see if it exists");
					if (!doesTreeNodeExist(childNode, topologyTree)) {
						topologyTree.add(childNode);
						rackTopologyDebug.log(20, "17 Only middle node is not null, doesn't exist in tree and is not empty so add to the tree");
					} else
						rackTopologyDebug.log(20, "17b Only middle node is not null, but it exists in tree so do nothing");
				}
				return;
			} // top and bottom nodes are null
			else {
				// All three trees exist; placement depends on which of them are already children
				// of the rack tree.
				rackTopologyDebug.log(20, "18 This means that all three enclosures exist.  But, do they exist in the tree?");
				// This means that all the tree nodes exist - check the placements
				if (!doesTreeNodeExist(top, topologyTree)) {
					rackTopologyDebug.log(20, "19 Top node does not exist");
					if (!doesTreeNodeExist(childNode, topologyTree)) {
						rackTopologyDebug.log(20, "20 Middle node does not exist");
						if (!doesTreeNodeExist(bottom, topologyTree)) {
							rackTopologyDebug.log(20, "21 Bottom node does not exist");
							rackTopologyDebug.log("The topology Tree count : " + topologyTree.getChildCount());
							// None of the three is placed yet. If the tree is non-empty and its
							// first child is flagged top-most, the three are appended unless the
							// last child is flagged bottom-most, in which case nothing is added.
							// Otherwise they are appended if any of the three is PowerEnc, and put
							// at indices 0, 1 and 2 if none is. For example, [P, Q] with P
							// top-most and Q not bottom-most becomes [P, Q, T, M, B].
							if (topologyTree.getChildCount() > 0) {
								// tmp.toString() is the child's key as text, which is parsed back
								// to an Integer for the lookup.
								DefaultMutableTreeNode tmp = (DefaultMutableTreeNode) topologyTree.getFirstChild();
								// This check makes sure that the tree is proper and all the nodes are in order.
								// this is done by checking a top or bottom most flag.  If this is set,
								// this means that this enclosure must be at top or bottom.
								if (myNodeAssociationsManager.getNodeAssociations(new Integer(tmp.toString())).isTopMostItem()) {
									rackTopologyDebug.log(20, "21a Tree already has a topmost item that should be at the top");
									tmp = (DefaultMutableTreeNode) topologyTree.getLastChild();
									if (myNodeAssociationsManager.getNodeAssociations(new Integer(tmp.toString())).isBottomMostItem())
										rackTopologyDebug.log(20, "21b Tree already has a bottommost item that should be at the bottom");
									else {
										topologyTree.add(top);
										topologyTree.add(childNode);
										topologyTree.add(bottom);
										rackTopologyDebug.log(20, "22 Inserted top, middle and bottom at end of the tree");
									}
								} else if ((topEnclosure.getDeviceSubType().equals("PowerEnc")) || (theEnclosure.getDeviceSubType().equals("PowerEnc"))
										|| (bottomEnclosure.getDeviceSubType().equals("PowerEnc"))) {
									topologyTree.add(top);
									topologyTree.add(childNode);
									topologyTree.add(bottom);
								} else {
									topologyTree.insert(top, 0);
									topologyTree.insert(childNode, topologyTree.getIndex(top) + 1);
									topologyTree.insert(bottom, topologyTree.getIndex(childNode) + 1);
									rackTopologyDebug.log(20, "22 Inserted top at 0, middle at 1 and bottom at 2");
								}
							} else {
								// This means that the tree is empty and we are adding the first node.
								topologyTree.add(top);
								topologyTree.add(childNode);
								topologyTree.add(bottom);
								rackTopologyDebug.log(20, "22 Inserted top, middle and bottom at end of the tree");
							} // This else is when the tree is empty
						} else {
							rackTopologyDebug.log(20, "23 Bottom node exists");
							// bottom node exists, middle node does not exist, top node does not exist
							topologyTree.insert(childNode, topologyTree.getIndex(bottom));
							// Only the bottom node is placed, so the enclosure goes in at the
							// bottom node's index and then the top node at the enclosure's index.
							// For example, [X, B] becomes [X, M, B], then [X, T, M, B].
							topologyTree.insert(top, topologyTree.getIndex(childNode));
							rackTopologyDebug.log(20, "24 Inserted middle before bottom and top before middle");
						}
					} // middle enclosure does not exist
					else {
						rackTopologyDebug.log(20, "25 Middle node exists");
						// top node does not exist, middle node does exist
						index = topologyTree.getIndex(childNode);
						// Only the enclosure is placed, so the top node is inserted at its index,
						// index 0 included, and the enclosure shifts down one.
						if (index > 0)
							topologyTree.insert(top, index);
						else
							topologyTree.insert(top, 0);
						rackTopologyDebug.log(20, "26 Inserted top node before middle");
						if (!doesTreeNodeExist(bottom, topologyTree)) {
							rackTopologyDebug.log(20, "27 bottom does not exist");
							topologyTree.insert(bottom, topologyTree.getIndex(childNode) + 1);
							rackTopologyDebug.log(20, "28 Inserted bottom after middle");
						} else {
							// bottom already exists; make sure it follows the middle node
							rackTopologyDebug.log(20, "29 bottom already exists in the tree at index " + getIndex(bottom, topologyTree));
							rackTopologyDebug.log(20, "29 Index for child node (middle) in the tree : " + getIndex(childNode, topologyTree));
							// The bottom node was already placed elsewhere; unless it directly
							// follows the enclosure, it and its chain below are moved there.
							if (getIndex(bottom, topologyTree) != (getIndex(childNode, topologyTree) + 1)) {
								rackTopologyDebug.log(20, "29a Bottom exists in the tree but is out of place so moving it and neighbors to after middle");
								moveNodeAndOtherNeighborsToAfterAnotherNode(topologyTree, bottom, childNode, myNodeAssociationsManager);
							}
						}
					} // else middle does exist but top does not.
				} // top node does not exist
				else {
					rackTopologyDebug.log(20, "30 Top node exists");
					// top node exists
					if (!doesTreeNodeExist(childNode, topologyTree)) {
						rackTopologyDebug.log(20, "31 Middle node does not exist");
						// child node does not exist
						int topIndex = topologyTree.getIndex(top);
						rackTopologyDebug.log(20, "31a Index of Top Node : " + topIndex + " And no. of children-1 : " + (topologyTree.getChildCount() - 1));
						// The top node is placed but the enclosure is not, so the enclosure goes
						// right after it, appended when the top node is the last child.
						if (topIndex == (topologyTree.getChildCount() - 1))
							topologyTree.add(childNode);
						else
							topologyTree.insert(childNode, topIndex + 1);
						rackTopologyDebug.log(20, "32 Added middle node after the top");
						if (!doesTreeNodeExist(bottom, topologyTree)) {
							rackTopologyDebug.log(20, "33 Bottom does not exist");
							// The same rule puts the bottom node after the enclosure, appended
							// when the enclosure is last.
							int middleIndex = topologyTree.getIndex(childNode);
							if (middleIndex == (topologyTree.getChildCount() - 1))
								topologyTree.add(bottom); // child is already last one, add bottom node to end
							else
								topologyTree.insert(bottom, middleIndex + 1); // insert bottom after child node
							rackTopologyDebug.log(20, "34 Inserted bottom after middle");
						} // bottom does not exist
						else {
							// bottom already exists; make sure it is in proper order after middle
							rackTopologyDebug.log(20, "34a bottom already exists in the tree");
							if (topologyTree.getIndex(bottom) != (topologyTree.getIndex(childNode) + 1)) {
								rackTopologyDebug.log(20, "34a Bottom exists in the tree but is out of place so moving it and neighbors to after middle");
								moveNodeAndOtherNeighborsToAfterAnotherNode(topologyTree, bottom, childNode, myNodeAssociationsManager);
							}
						}
					} // middle node does not exist
					else { // top and middle exist
						rackTopologyDebug.log(20, "35 Middle node exists");
						// child node exists
						// need to make sure they are in correct position
						int tempTopIndex = topologyTree.getIndex(top);
						int tempMiddleIndex = topologyTree.getIndex(childNode);

						// Both are placed; the top node and its chain above are moved before the
						// enclosure unless the top node already sits directly before it.
						if (tempTopIndex != -1 && tempMiddleIndex != -1) {
							if (tempTopIndex != tempMiddleIndex - 1) {
								rackTopologyDebug.log(20, "35a Top exists in the tree but is out of place so moving it and neighbors to before middle");
								topologyTree = moveNodeAndOtherNeighborsToBeforeAnotherNode(topologyTree, top, childNode, myNodeAssociationsManager);
							}
						}
						// check bottom to make sure it exists
						if (!doesTreeNodeExist(bottom, topologyTree)) {
							rackTopologyDebug.log(20, "36 Bottom node does not exist");
							// The bottom node is new and is inserted right after the enclosure.
							topologyTree.insert(bottom, topologyTree.getIndex(childNode) + 1);
							rackTopologyDebug.log(20, "37 Inserted bottom after middle");
						} // bottom does not exist
						else {
							// top, middle, bottom all exist - just need to make sure they are in the
							// correct order
							rackTopologyDebug.log(20, "37a bottom already exists in the tree");
							rackTopologyDebug.log(20, "37a PRINTING THE INDICES bottom " + topologyTree.getIndex(bottom) + " and childNode (MIDDLE) : " + topologyTree.getIndex(childNode));
							// All three are placed; the bottom node and its chain are moved to
							// after the enclosure when it is not directly after it.
							int tempBottomIndex = topologyTree.getIndex(bottom);
							if (tempBottomIndex != -1 && tempMiddleIndex != -1) {
								if (tempBottomIndex != tempMiddleIndex + 1) {
									rackTopologyDebug.log(20, "37b Bottom exists in the tree but is out of place so moving it and neighbors to after middle");
									moveNodeAndOtherNeighborsToAfterAnotherNode(topologyTree, bottom, childNode, myNodeAssociationsManager);
								}
							}
						}
					} // child node does exist - better make sure it is positioned correctly
				} // top node does exist - better make sure it is positioned correctly
			}
			//now store the information in their topology member variable
			topDA.setBottomNeighborDeviceKey(theEnclosure.getDeviceKey());
			// Reached only from the three-enclosure branch, where topDA and bottomDA are set. All
			// four keys are written so that the in-memory links match the tree order just made.
			theEnclDA.setTopNeighborDeviceKey(topEnclosure.getDeviceKey());
			theEnclDA.setBottomNeighborDeviceKey(bottomEnclosure.getDeviceKey());
			bottomDA.setTopNeighborDeviceKey(theEnclosure.getDeviceKey());
		} catch (Exception e) {
			rackTopologyDebug.log(20, "Exception in adding node to the tree " + e.getMessage());
			containerDeviceDebug.exception(e);
		} finally {
			// Runs on every exit, including the early returns and exceptions, so the rack's
			// NodeAssociations keeps the tree that was worked on.
			theNodeAssociations.setContainerDeviceTree(topologyTree);
		}
	}

	/**
	 * Moves childNode, plus each following sibling that its predecessor names as bottom neighbor,
	 * to the front of the tree in the same order. Collection stops at the first break in the chain
	 * or at an unknown device. For example, [A, B, C, D] with C's bottom neighbor D gives [C, D,
	 * A, B].
	 */
	private DefaultMutableTreeNode moveNodeAndOtherNeighborsToTopOfTree(DefaultMutableTreeNode topologyTree, DefaultMutableTreeNode childNode, NodeAssociationsManager myNodeAssociationsManager) {
		MxNode firstDev, secondDev;
		Vector tmpVector = new Vector();
		tmpVector.insertElementAt(childNode, 0);

		for (int i = topologyTree.getIndex(childNode); i < topologyTree.getChildCount() - 1; i++) {
			DefaultMutableTreeNode first = (DefaultMutableTreeNode) topologyTree.getChildAt(i);
			DefaultMutableTreeNode second = (DefaultMutableTreeNode) topologyTree.getChildAt(i + 1);
			firstDev = MxNodeController.getDefaultControllerNoEx().getNodeByKey((Integer) first.getUserObject());
			secondDev = MxNodeController.getDefaultControllerNoEx().getNodeByKey((Integer) second.getUserObject());
			if (firstDev == null || secondDev == null)
				break;
			// stop collecting once the bottom neighbor is not the next node
			if (myNodeAssociationsManager.getNodeAssociations(firstDev.getDeviceKey()).getBottomNeighborDeviceKey() != secondDev.getDeviceKey())
				break;
			else {
				tmpVector.add(second);
				rackTopologyDebug.log(20, "8 Added node " + second.toString() + " to the tmp tree");
			}
		}

		// Inserting at index i first takes the node out of its old place, so the collected run
		// ends up at indices 0 to n-1.
		for (int i = 0; i < tmpVector.size(); i++) {
			// move the collected nodes to the top, keeping their order
			topologyTree.insert((MutableTreeNode) tmpVector.get(i), i);
		}
		return topologyTree;
	}

	/**
	 * Moves childNode, plus each preceding sibling that its successor names as top neighbor, to
	 * the end of the tree. The run is collected top to bottom by inserting at the front of the
	 * vector, then appended in that order. For example, [A, B, C, D] with B's top neighbor A gives
	 * [C, D, A, B].
	 */
	private DefaultMutableTreeNode moveNodeAndOtherNeighborsToBottomOfTree(DefaultMutableTreeNode topologyTree, DefaultMutableTreeNode childNode, NodeAssociationsManager myNodeAssociationsManager) {
		MxNode firstDev, secondDev;
		Vector tmpVector = new Vector();
		tmpVector.add(childNode);

		for (int i = topologyTree.getIndex(childNode); i > 0; i--) {
			DefaultMutableTreeNode first = (DefaultMutableTreeNode) topologyTree.getChildAt(i);
			DefaultMutableTreeNode second = (DefaultMutableTreeNode) topologyTree.getChildAt(i - 1);

			firstDev = MxNodeController.getDefaultControllerNoEx().getNodeByKey((Integer) first.getUserObject());
			secondDev = MxNodeController.getDefaultControllerNoEx().getNodeByKey((Integer) second.getUserObject());
			if (firstDev == null || secondDev == null)
				break;

			// if this top neighbor is different than what we expect (the one before the middle), then this node must
			// not be the neighor's neighbor.
			if (myNodeAssociationsManager.getNodeAssociations(firstDev.getDeviceKey()).getTopNeighborDeviceKey() != secondDev.getDeviceKey())
				break;
			else {
				tmpVector.insertElementAt(second, 0);
				rackTopologyDebug.log(20, "17 Added node " + second.toString() + " to the tmp tree");
			}
		}

		// Calling add on a node already in this tree moves it to the end, so appending the run in
		// order keeps it together.
		for (int j = 0; j < tmpVector.size(); j++) {
			// move the collected nodes to the bottom, keeping their order
			topologyTree.add((MutableTreeNode) tmpVector.get(j));
		}
		return topologyTree;
	}

	/**
	 * Moves bottom, plus the siblings chained below it by bottom-neighbor keys, to just after
	 * childNode. A failed device lookup skips that pair and scanning goes on. indexOnceTakenOut
	 * adjusts the target index for nodes that sit before it, and once childNode is the last child
	 * the rest are appended. For example, [M, X, B] with no chain below B gives [M, B, X].
	 */
	private DefaultMutableTreeNode moveNodeAndOtherNeighborsToAfterAnotherNode(DefaultMutableTreeNode topologyTree, DefaultMutableTreeNode bottom, DefaultMutableTreeNode childNode,
			NodeAssociationsManager myNodeAssociationsManager) {
		Vector tmpVector = new Vector();
		tmpVector.insertElementAt(bottom, 0);
		MxNode firstDev = null;
		MxNode secondDev = null;
		rackTopologyDebug.log(40, " PRINTING THE Indices : Bottom : " + topologyTree.getIndex(bottom) + " and Middle " + topologyTree.getIndex(childNode));
		for (int i = topologyTree.getIndex(bottom); i < topologyTree.getChildCount() - 1; i++) {
			DefaultMutableTreeNode first = (DefaultMutableTreeNode) topologyTree.getChildAt(i);
			DefaultMutableTreeNode second = (DefaultMutableTreeNode) topologyTree.getChildAt(i + 1);
			try {
				firstDev = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(((Integer) first.getUserObject()).intValue());
				secondDev = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(((Integer) second.getUserObject()).intValue());
			} catch (MxUndefinedNodeException ex) {
				containerDeviceDebug.exception(ex);
				continue;
			}
			rackTopologyDebug.log(40, " i " + i + " comparison between " + myNodeAssociationsManager.getNodeAssociations(firstDev.getDeviceKey()).getBottomNeighborDeviceKey() + " and "
					+ secondDev.getDeviceKey());
			// stop collecting once the bottom neighbor is not the next node
			if (myNodeAssociationsManager.getNodeAssociations(firstDev.getDeviceKey()).getBottomNeighborDeviceKey() != secondDev.getDeviceKey())
				break;
			else {
				tmpVector.add(second);
				rackTopologyDebug.log(40, " Added node " + second.toString() + " to the tmp tree");
			}
		}
		DebugOutput.log(containerDeviceDebug, 40, "Going to print the list of nodes in the vector");
		for (int i = 0; i < tmpVector.size(); i++) {
			rackTopologyDebug.log(40, " Contents of vector at " + i + " is " + tmpVector.get(i));
		}
		boolean addToEndOfTree = false;
		int i = topologyTree.getIndex(childNode) + 1;

		for (int j = 0; j < tmpVector.size(); j++) {
			// For example, with target i = 1 and the node at index 2, the index stays 1; with the
			// node at index 0, it becomes 0.
			i = indexOnceTakenOut(topologyTree, (MutableTreeNode) tmpVector.get(j), i);
			// insert after the middle node, or append once the middle node is last
			if (topologyTree.getIndex(childNode) == (topologyTree.getChildCount() - 1) || addToEndOfTree == true) {
				// Once appending starts, the flag keeps the later nodes of the run appended too,
				// so they stay in order at the end.
				addToEndOfTree = true;
				topologyTree.add((MutableTreeNode) tmpVector.get(j));
			} else
				topologyTree.insert((MutableTreeNode) tmpVector.get(j), i);
			rackTopologyDebug.log(40, " Inserted " + tmpVector.get(j) + " from vector into position " + i);
			i++;
		}
		return topologyTree;
	}

	/**
	 * Moves top, plus the siblings chained above it by top-neighbor keys, to just before
	 * childNode. The run is collected in top-to-bottom order, then each node is inserted at a
	 * running index that starts at childNode's index and is adjusted by indexOnceTakenOut. For
	 * example, [T, X, M] gives [X, T, M]. A lookup failure ends collection, and a failing insert
	 * is logged while the next node still goes in.
	 */
	private DefaultMutableTreeNode moveNodeAndOtherNeighborsToBeforeAnotherNode(DefaultMutableTreeNode topologyTree, DefaultMutableTreeNode top, DefaultMutableTreeNode childNode,
			NodeAssociationsManager myNodeAssociationsManager) {
		Vector tmpVector = new Vector();
		tmpVector.insertElementAt(top, 0);
		MxNode firstDev = null;
		MxNode secondDev = null;

		for (int i = topologyTree.getIndex(top); i > 0; i--) {
			DefaultMutableTreeNode first = (DefaultMutableTreeNode) topologyTree.getChildAt(i);
			DefaultMutableTreeNode second = (DefaultMutableTreeNode) topologyTree.getChildAt(i - 1);
			try {
				firstDev = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(((Integer) first.getUserObject()).intValue());
				secondDev = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(((Integer) second.getUserObject()).intValue());
			} catch (MxUndefinedNodeException ex) {
				break;
			}
			// stop collecting once the top neighbor is not the previous node
			if (myNodeAssociationsManager.getNodeAssociations(firstDev.getDeviceKey()).getTopNeighborDeviceKey() != secondDev.getDeviceKey())
				break;
			else {
				tmpVector.insertElementAt(second, 0);
				rackTopologyDebug.log(20, "17 Added node " + second.toString() + " to the tmp vector");
			}
		}
		int i = topologyTree.getIndex(childNode);

		for (int j = 0; j < tmpVector.size(); j++) {
			try {
				i = indexOnceTakenOut(topologyTree, (MutableTreeNode) tmpVector.get(j), i);
				topologyTree.insert((MutableTreeNode) tmpVector.get(j), i);
			} catch (Exception e) {
				containerDeviceDebug.exception(e);
			}
			i++;
		}
		return topologyTree;
	}

	/* insert takes the node out first, which moves index i back by one when the node was before it */
	private static int indexOnceTakenOut(DefaultMutableTreeNode topologyTree, MutableTreeNode node, int i) {
		// For example, a node at index 0 with i = 3 gives 2, since taking it out shifts later
		// nodes left; a node at index 5, or an absent node (-1), leaves 3.
		int at = topologyTree.getIndex(node);
		return (at >= 0 && at < i) ? i - 1 : i;
	}

	/*
	 * This method finds out if the child node exists in the topology tree or not.  This
	 * is done by taking the String representation of the childNode and comparing it
	 * with the String representation of all the tree nodes.  If none match, then
	 * this child node is indeed not in the tree yet and must be added in.
	 */
	public boolean doesTreeNodeExist(DefaultMutableTreeNode childNode, DefaultMutableTreeNode topologyTree) {
		// A DefaultMutableTreeNode prints its user object, so two different node objects holding
		// the same key count as the same node, and a null childNode is never found. Only direct
		// children are checked.
		int treeCount = topologyTree.getChildCount();
		for (int i = 0; i < treeCount; i++) {
			DefaultMutableTreeNode tmp = (DefaultMutableTreeNode) topologyTree.getChildAt(i);
			if (tmp != null && childNode != null) {
				if ((tmp.toString()).equals(childNode.toString())) {
					rackTopologyDebug.log(20, "DOES TREE NODE Exist : Yes, and the tree node at " + i + " is " + tmp.toString());
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * This method gets the index of the child node into the topology tree.
	 */
	public int getIndex(DefaultMutableTreeNode childNode, DefaultMutableTreeNode topologyTree) {
		// Matching is by key text, as in doesTreeNodeExist, unlike
		// DefaultMutableTreeNode.getIndex, which looks for the same node object. Returns the first
		// match, or -1 if there is none.
		int treeCount = topologyTree.getChildCount();
		for (int i = 0; i < treeCount; i++) {
			DefaultMutableTreeNode tmp = (DefaultMutableTreeNode) topologyTree.getChildAt(i);
			if (tmp != null && childNode != null) {
				if ((tmp.toString()).equals(childNode.toString())) {
					rackTopologyDebug.log(20, "INDEX of childNode " + childNode.toString() + " is " + i);
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Removes the first direct child holding deviceKey and reloads that device's associations. The
	 * view is notified of a topology change even when nothing was removed or the tree is null, and
	 * the same tree is returned.
	 */
	public DefaultMutableTreeNode removeBladeFromTopology(int deviceKey, DefaultMutableTreeNode topologyTree) {
		if (topologyTree != null) {
			int treeCount = topologyTree.getChildCount();

			int treeChildDeviceKey = -1;
			for (int i = 0; i < treeCount; i++) {
				treeChildDeviceKey = ((Integer) ((DefaultMutableTreeNode) topologyTree.getChildAt(i)).getUserObject()).intValue();
				if (treeChildDeviceKey == deviceKey) {
					topologyTree.remove(i);
					// reload the node associations for the node as it has
					// changed
					myNodeRelationshipManager.reLoadDeviceAssociations(deviceKey);
					break;
				}
			}
		}
		TableModelHandler.notifyViewTopoHasChanged();
		return topologyTree;
	}

	/**
	 * Logs the tree only when containerDeviceDebug is at level 5 or above and the tree is
	 * non-null. It shows the root device, each child with its index and in-memory top and bottom
	 * keys, and one level of grandchildren. Entries whose key has no node are skipped, and any
	 * error is logged.
	 */
	public void printDebugTreeInformation(NodeAssociationsManager myNodeAssociationsManager, DefaultMutableTreeNode topologyTree, int deviceKey) {
		MxNode dev1, dev2, dev3;
		if (containerDeviceDebug.check(5) && topologyTree != null) {
			try {
				DebugOutput.log(containerDeviceDebug, 5, "\n\n");
				DebugOutput.log(containerDeviceDebug, 5, "*****************************************");
				DebugOutput.log(containerDeviceDebug, 5, "                TOPOLOGY TREE    - for " + deviceKey);
				DebugOutput.log(containerDeviceDebug, 5, "*****************************************");
				dev3 = MxNodeController.getDefaultControllerNoEx().getNodeByKey((Integer) ((DefaultMutableTreeNode) topologyTree.getRoot()).getUserObject());
				if (dev3 != null) {
					DebugOutput.log(containerDeviceDebug, 5,
							"----- " + dev3.getDeviceName() + "   (" + (Integer) ((DefaultMutableTreeNode) topologyTree.getRoot()).getUserObject() + ")");
					int treeCount = topologyTree.getChildCount();
					for (int i = 0; i < treeCount; i++) {
						DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) topologyTree.getChildAt(i);
						if (childNode != null) {
							dev1 = MxNodeController.getDefaultControllerNoEx().getNodeByKey((Integer) childNode.getUserObject());
							if (dev1 != null) {
								DebugOutput.log(containerDeviceDebug, 5, "  |   ");
								DebugOutput.log(containerDeviceDebug, 5, "   ----- " + dev1.getDeviceName() + "   (" + (Integer) childNode.getUserObject() + ") at Index : " + i);
								DebugOutput.log(containerDeviceDebug, 5,
										"   ----------- Top Neighbor : " + myNodeAssociationsManager.getNodeAssociations(dev1.getDeviceKey()).getTopNeighborDeviceKey());
								DebugOutput.log(containerDeviceDebug, 5,
										"   ----------- Bot Neighbor : " + myNodeAssociationsManager.getNodeAssociations(dev1.getDeviceKey()).getBottomNeighborDeviceKey());
								for (int j = 0; j < childNode.getChildCount(); j++) {
									DefaultMutableTreeNode childNode2 = (DefaultMutableTreeNode) childNode.getChildAt(j);
									if (childNode2 != null) {
										dev2 = MxNodeController.getDefaultControllerNoEx().getNodeByKey((Integer) childNode2.getUserObject());
										if (dev2 != null) {
											DebugOutput.log(containerDeviceDebug, 5, "    |     ");
											DebugOutput.log(containerDeviceDebug, 5,
													"     ----- " + dev2.getDeviceName() + "   (" + (Integer) childNode2.getUserObject() + ")");
										}
									}
								}
							}
						}
					}
				}
				DebugOutput.log(containerDeviceDebug, 5, "\n\n");
				DebugOutput.log(containerDeviceDebug, 5, "*****************************************");
				DebugOutput.log(containerDeviceDebug, 5, "         END  TOPOLOGY TREE              ");
				DebugOutput.log(containerDeviceDebug, 5, "*****************************************");
			} catch (Exception e) {
				containerDeviceDebug.exception(e);
			}
		}
	}

	/**
	 * Replaces every space with an underscore and leaves other characters alone; for example,
	 * "Rack 7 A" becomes "Rack_7_A". The argument must be non-null.
	 */
	public String validateName(String nameToValidate) {
		if (nameToValidate.indexOf(' ') != -1) {
			nameToValidate = nameToValidate.replace(' ', '_');
		}
		return nameToValidate;
	}
}
