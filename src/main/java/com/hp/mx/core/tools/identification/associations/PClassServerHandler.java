package com.hp.mx.core.tools.identification.associations;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.MgmtProtoType_t;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.nodemanager.NodeAssociationsPersistenceException;
import com.hp.mx.core.protocol.snmp.SnmpResponse;
import com.hp.mx.core.protocol.snmp.SnmpResponseVarBind;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.core.tools.identification.IdentificationComponent;
import com.hp.mx.database.DatabaseManager;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.utilities.DebugOutput;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * <code>PClassServerHandler</code> is responsible for looking
 * for the rack and blade relationships between a P class server
 * and the chassis for which it works. it is also responsible for setting and determining
 * the characteristics of each chassis. If a server is found to be in a Rack
 * which supports topology, the topology and relationships of all devices will
 * be stored for this enclosure.
 *
 */
public class PClassServerHandler extends SnmpRackMibHandler {

/**
* Source type used for the blade dimension information
*/
private String associationType = "";

/**
* Creates a handler for the given device
*/
public PClassServerHandler(MxNode d) {
	super(d);
}

/**
* Determines the enclosure and rack associations of a server from its SNMP data,
* or cleans up the associations if the device is not a server.
*/
public void getAssociationData(MxNode d, DeviceIdentificationData idInfo) {
	int ribLoc = 0;

    if (containerDeviceDebug.check(10))
		DebugOutput.log(containerDeviceDebug, 10,
			"IN The PClassServerHandler...." + " for device " + d.getDeviceName()
				+ " And product type " + d.getDeviceType());

	// Any device whose type is not exactly "Server" has its management processor and enclosure
	// associations removed instead of looked up.
	if (!d.getDeviceType().equals("Server")) {
		DebugOutput.log(containerDeviceDebug, 10,
			"IN The PClassServerHandler.... - Cleaning up the associations");
		cleanUpAssociationData(d);
	} else {
		String snmpEnabled = GlobalSettings.getProperty(
			"snmp_check_state",
			"checked");

		// SNMP can be turned off globally; the default "checked" means enabled when the setting is
		// absent.
		if (!snmpEnabled.equals(
			"checked"))
		{
			DebugOutput.log(
				IdentificationComponent.identificationDebug,
				20,
				"PClass Server Association skipped (SNMP DISABLED GLOBALLY) on "
					+ d.getDeviceName());
			return;
		}

		if (!d.getIsProtocolSupported(MgmtProtoType_t.SNMP_PROTO))
		{
			DebugOutput.log(
				IdentificationComponent.identificationDebug,
				20,
				"PClass Server Association skipped ; snmp not detected on "
					+ d.getDeviceName());
			return;
		}

		DebugOutput.log(containerDeviceDebug, 10,
			"IN The PClassServerHandler.... - Getting the new associations");

		String workingAddress = d.getWorkingAddress();
		// No address to query, so no SNMP reads are attempted and the existing associations are
		// left untouched.
		if (workingAddress == null) {
			if (containerDeviceDebug.check(10)) {
				DebugOutput.log(containerDeviceDebug, 10,
					"PClassServerHandler : Working Address is null for device : " +
						d.getDeviceName());
	        }
			return;
		}

 		// The enclosure walk below runs only when this value is 1; any other value skips straight
 		// to reading the stored ServerToEnclosure association.
 		ribLoc = snmpPdh.getIntValueFromMib("1.3.6.1.4.1.232.9.2.2.10.0[1]",
			true);
		if (containerDeviceDebug.check(10)) {
			DebugOutput.log(containerDeviceDebug, 10,
				"PClassServerHandler...." +
					"After getting rib location  " +
					ribLoc + " for device " + d.getDeviceName());
		}
		int doesThisHaveEnclosureMgmt = 0;

		try {
			// wait for the write lock on the associations
			while (myNodeRelationshipManager.isWriteLockForAssociationsAvailable() == false) {
				Thread.sleep( 100L );
			}
			////////////////////////////////////////////////////////
			//Walk the type / serial number table looking for enclosure management
			////////////////////////////////////////////////////////
			if (ribLoc == 1) {
				// Index 0 walks the type column and index 1 the serial number column of the same
				// table, so each GetNext returns one row of both; the ids 0 and 1 are what
				// findById looks up below.
				snmpPdh.snmpReq.setAsn1Numbers("1.3.6.1.4.1.232.2.2.13.1.1.2[0],1.3.6.1.4.1.232.2.2.13.1.1.6[1]");
				boolean endOfTable = false;
				String typeResponseOID = null;
				String serialNoResponseOID = null;

				while (!endOfTable) {
					snmpPdh.snmpReq.SnmpGetNext();

					SnmpResponse curResp = snmpPdh.snmpReq.getResponseVarbinds();

					SnmpResponseVarBind vb = curResp.findById(0);
					if (vb == null || vb.isError()) {endOfTable = true; break;}

					typeResponseOID = vb.getOid();

					if (containerDeviceDebug.check(
						45)) {
						DebugOutput.log(containerDeviceDebug,
								45,
								" The TYPE RESPONSE OID : "+ typeResponseOID);
					}

					SnmpResponseVarBind vb2 = curResp.findById(1);
					if (vb2 == null || vb2.isError()) {endOfTable = true; break;}

					serialNoResponseOID = vb2.getOid();

					if (containerDeviceDebug.check(
						45)) {
						DebugOutput.log(containerDeviceDebug,
							45,
							" The SERIAL no. RESPONSE OID : "+ serialNoResponseOID);
					}

					//Retrieved info - check if under right clause
					if (! typeResponseOID.startsWith("1.3.6.1.4.1.232.2.2.13.1.1.2."))
						{endOfTable = true; break;}

					doesThisHaveEnclosureMgmt = vb.getIntValue();

					if (containerDeviceDebug.check(10)) {
						DebugOutput.log(containerDeviceDebug, 10,
							"Value returned from type OID : " + doesThisHaveEnclosureMgmt);
					}

					// A type value of 2 is the row this walk looks for; any other value keeps
					// walking, and the MIB processing below runs only when the loop stopped on a
					// 2.
					if (doesThisHaveEnclosureMgmt == 2) {
						endOfTable = true;
						break;
					} else {
					 	snmpPdh.snmpReq.clearSnmpReqInfo();
						// Re-seeds the next GetNext with the OIDs just returned, so the walk
						// advances one row per pass instead of restarting at the table head.
						snmpPdh.snmpReq.addSnmpGetVarbind(typeResponseOID, "0");
						snmpPdh.snmpReq.addSnmpGetVarbind(serialNoResponseOID, "1");
					}
				}

				// Order matters: the rack, enclosure, blade and switch attributes must all be read
				// from the MIB before doRackEnclosureDeviceProcessing uses them to build the
				// associations.
				if (doesThisHaveEnclosureMgmt == 2) {
					//Get the rack attributes
					getRackAttributesFromTheMib();

					//Get the common enclosure attributes and topology entry
					getCommonEnclosureAttributesAndTopologyFromTheMib();

					//Get the server enclosure attributes
					getServerEnclosureAttributesFromTheMib();

					//Now the blade related attributes
					getServerBladeAttributesFromTheMib(false, null);

					//Now the switch related attributes
					getSwitchAttributesFromTheMib();

					doRackEnclosureDeviceProcessing(d);
				}
				/////////////////////////////////////////////////////
			} //if RibLoc == 1

			int rackDevKey = 0;
			int enclDevKey = 0;
			String rackName = "";
			String enclName = "";

			DebugOutput.log(containerDeviceDebug,
				10, "PClassServerHandler ....setting Encl/Rack name in devContainerAndRole");
			try
			{
				// Reads the association back from the manager, so it reflects whatever the MIB
				// processing above just stored, or the previous state if that was skipped.
				enclDevKey = myNodeRelationshipManager.getAssociatedDeviceKey(
					d.getDeviceKey(), "ServerToEnclosure");

				// A key of 0 or below means no enclosure association; rack and enclosure names
				// then stay empty only in the else branch's absence, since they are not written
				// there.
				if (enclDevKey > 0)
				{
					//get the name of the enclosure
					try
					{
						enclName = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(
							enclDevKey).getDeviceName();
					}
					catch (MxUndefinedNodeException ex)
					{
					}

					//get the key of the rack
					rackDevKey = myNodeRelationshipManager.getAssociatedDeviceKey(
						enclDevKey, "EnclosureToRack");

					if (rackDevKey > 0)
					{
						//get the rack and its name
						try
						{
							rackName = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(
								rackDevKey).getDeviceName();
						}
						catch (MxUndefinedNodeException ex1)
						{
						}
					}

					//set the attributes
					d.setRackName(rackName);
					d.setEnclosureName(enclName);

					//store the attributes
					MxNodeController.getDefaultControllerNoEx().modifyNode( new MxCoreTransaction(), d, false );
				} else if (myNodeRelationships.inContainer()) {
					if (containerDeviceDebug.check(10))
						DebugOutput.log(containerDeviceDebug, 10, "device " + d.getDeviceName() + " thinks it's in an enclosure, but we have nothing for it - fix that");
					MxNode encl  = MxNodeController.getDefaultControllerNoEx().getContainerDev(d, "Enclosure");
					if (encl != null) {

						//get the working table for the enclosure
						NodeAssociations theEnclNodeAssociations = myNodeRelationshipManager.getNodeAssociations( encl.getDeviceKey() );
						if (theEnclNodeAssociations != null) {
							//remove from working table
							DefaultMutableTreeNode topologyTree = theEnclNodeAssociations.getContainerDeviceTree();
							topologyTree = removeBladeFromTopology( d.getDeviceKey(), topologyTree);
							theEnclNodeAssociations.setContainerDeviceTree(topologyTree);

							//now update the cache
							myNodeRelationshipManager.update(theEnclNodeAssociations);
						}
				        //now update the cache
						myNodeRelationshipManager.update(myNodeRelationships);
					}
				}
		    } catch (Exception e) {
				containerDeviceDebug.exception(e);
			}

			if (containerDeviceDebug.check(10))
				DebugOutput.log(containerDeviceDebug, 10,
					"Done trying to find associations for SERVER : "
						+ d.getDeviceName());

		} catch (Exception e) {
			containerDeviceDebug.exception(e);
			return;
		} finally {
			// make sure to save any changes
			myNodeRelationshipManager.update( myNodeRelationships );
			// The finally block releases the associations write lock on every path out of the try,
			// including the early return after an exception.
			myNodeRelationshipManager.releaseWriteLock();
		}
	}

} //end getAssociationData

/**
 * Setup associations information for this device including
 * the device key for this provided device from
 * the persistent storage device_assoc table
 *
 * @param device  device to load data for
 * @return NodeAssociations from storage, or null when they cannot be read
 */
public NodeAssociations loadAssociationDataFromDb(MxNode device) {

    Statement myStatement = null;
    Connection myConnection = null;
    ResultSet myResultSet = null;
    int deviceDbKey = device.getDeviceKey();


	// created here and filled in below
	NodeAssociations na = new NodeAssociations(deviceDbKey) ;

	try
	{
	    NodeAssociationsManager.getDefaultManager();

		MxNode theDevice = null;
		try
		{
			theDevice = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(deviceDbKey);
		}
		catch (MxUndefinedNodeException ex1)
		{
			theDevice = null;
		}

		DebugOutput.log(containerDeviceDebug, 5,
		    "In Loading Device Associations for " + deviceDbKey);

	    myConnection = DatabaseManager.getDefaultDatabase()
			.getConnection( "DeviceAssociation.loadDeviceAssociations" );
        myStatement = myConnection.createStatement();


		// Selects rows where the device appears on either side of an association, so both the
		// device's own links and links pointing at it are read.
		myResultSet = myStatement.executeQuery(
		    "select * from device_associations where devicekey1=" +
				deviceDbKey + " or devicekey2=" + deviceDbKey);

	   /*Now set the instance variables for this device entry
		*/
		int deviceKey1 = -1;
		int deviceKey2 = -1;
		String associationTypeNumber = null;

		while (myResultSet.next())
		{
			deviceKey1 = myResultSet.getInt(1);
			deviceKey2 = myResultSet.getInt(2);
			associationTypeNumber =
				myResultSet.getString(3).trim();

			MxNode dev1 = null;

			// Reuses the node already fetched for this device rather than looking it up again for
			// every row where it is the first key.
			if ( deviceKey1 == deviceDbKey ) {
				dev1 = theDevice;
			} else {
				try
				{
					dev1 = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(
						deviceKey1);
				}
				catch (MxUndefinedNodeException ex)
				{
					dev1 = null;
				}
			}

			DebugOutput.log(containerDeviceDebug, 5,
				"load assn for " + deviceDbKey
				+ " k1 " + deviceKey1
				+ " k2 " + deviceKey2
				+ " dev1 " + dev1);


			// Rows whose first device can no longer be resolved, or is not a server, are skipped
			// rather than failing the whole load.
			if (dev1 == null)
				continue;

			/* It has to be a server type device */
			if (!dev1.getDeviceType().equals("Server")) {
				continue; // try the next one
			}

			/////////////////////////////////////////
			//Do this for only Server_to_Enclosure assoc
			/////////////////////////////////////////
			if (associationTypeNumber.equalsIgnoreCase(
					"ServerToEnclosure")) {
				// Only a row where this device is the first key makes it the child; the second key
				// then becomes its parent enclosure.
				if (deviceKey1 == deviceDbKey) {
					na.setInContainer(true);
					na.setParent(deviceKey2);
					/* we obviously know it is in association,
					 * so update the association
					 * table in memory with this as well.
					 */
					na.setTheAssociation(deviceKey1, deviceKey2,
						associationTypeNumber, false);
				}
			}
			////////////////////////////////////////
			//Process those that are of type ProcToServer
			/////////////////////////////////////////
			else if (associationTypeNumber.startsWith("MgmtProcToServer")) {
				na.setTheAssociation(deviceKey1, deviceKey2,
					associationTypeNumber, false);
			}
		}

		//Close the objects
		myResultSet.close();
		myStatement.close();
		myResultSet = null;
		myStatement = null;

		if (containerDeviceDebug.check( 10 ))
		{
			DebugOutput.log(containerDeviceDebug,
				10,
				"loaded, In container flag is now " + na.inContainer()
					+ " parent " + na.getParent());
		}

	} catch ( NodeAssociationsPersistenceException nape ) {
		DebugOutput.log(containerDeviceDebug,
			5,
			"A Node Associations Persistence Exception: "
				+ nape);
		return null;
    } catch( SQLException myException ) {
		DebugOutput.log(containerDeviceDebug,
			5,
			"Failed to get the vector of devices that have associations "
				+ myException);
		return null;
    } finally {
		// Runs on success and on both caught failures, so the connection is handed back even when
		// the query fails; the statement and result set are already null here when they were
		// closed above.
		myNodeRelationshipManager.releaseConnections(myConnection,
			myStatement,
			myResultSet);
	}

    /* Load the dimension information for this device */
    // NOTE : this may overwrite na
	na = myNodeRelationshipManager.loadDeviceDimensionInfo( deviceDbKey, na );

	// put it into the NA table
	myNodeRelationshipManager.update( na );

	// return the object.
	return na;
}

/**
 * Stores the blade, enclosure, rack and topology information read from the MIB,
 * or removes the server from its enclosure's topology when no enclosure was found.
 */
public void doRackEnclosureDeviceProcessing(MxNode d) {

	try {
		String enclSerNo = null;
		// Element 8 of the enclosure entry at the server's enclosure index is the enclosure serial
		// number; an index of -1 or a null or empty serial takes the removal path below.
		if (getTopology().size() > 0 && getServerEnclosureIndex() != -1) {
			Vector enclosureInfo = (Vector) getTopology().elementAt(
				getServerEnclosureIndex());
			if (enclosureInfo != null) {
				enclSerNo = (String) enclosureInfo.elementAt(
					8);
			}
		}

		if (enclSerNo != null && !"".equals(enclSerNo)) {
			DebugOutput.log(containerDeviceDebug,
					35,
				"ServerADH : In rackEnclosure Device Processing");

			//Now store the blade attributes
			myNodeRelationships.setSlotNumber(getBladeSlot());
			myNodeRelationships.setMmHeight(getBladeHeight());
			myNodeRelationships.setMmWidth(getBladeWidth());
			myNodeRelationships.setMmDepth(getBladeDepth());
			myNodeRelationships.setNumBladeSlotsUsed(getBladeSlotsUsed());
			myNodeRelationships.setNumBladeSlotsUsedXDir(getBladeSlotsUsedXDir());
			myNodeRelationships.setNumBladeSlotsUsedYDir(getBladeSlotsUsedYDir());
			myNodeRelationships.setSource(this.associationType);
			myNodeRelationships.setSwitchApis(getSwitchesPresent());

			DebugOutput.log(containerDeviceDebug,
					35,
				"ServerADH : Finished storing blade attributes");

			NodeAssociations theEnclNodeAssociations = null;

			//Now store the enclosure information
			DebugOutput.log(containerDeviceDebug,
				35,
				"ServerADH : Before storing enclosure information");
			theEnclNodeAssociations = getEnclosureInformation(
			    (Vector) getTopology().elementAt(getServerEnclosureIndex()), getRackName(), getRuid());

			DebugOutput.log(containerDeviceDebug,
				35,
				"ServerADH : after storing enclosure and rack information");

			//Now use the topology tree to get the association
			if (theEnclNodeAssociations != null) {

				int myDeviceKey = device.getDeviceKey();
				int theEnclDeviceKey = theEnclNodeAssociations.getDeviceKey();

				DebugOutput.log(containerDeviceDebug, 10,
					"The encl device is " + theEnclDeviceKey);

				DebugOutput.log(containerDeviceDebug, 10,
					"Slot number for myNodeRelationships in storeenclosureinformation is "
						+ myNodeRelationships.getSlotNumber());

				//Now set associations for this device
				if (myNodeRelationships.getSlotNumber() != -1) {
					/////////////////////////////////////////////
					//Remove any associations that should not exist for this slot
					/////////////////////////////////////////////
				    removeOldAssociationsFromThisSlot(myDeviceKey, theEnclDeviceKey);

					/////////////////////////////////////////////////
					//Has to be a "Server" type of device for server_to_encl assoc
					//////////////////////////////////////////////
					if (device.getDeviceType().equals("Server")) {
						myNodeRelationships.setTheAssociation(myDeviceKey, theEnclDeviceKey,
								"ServerToEnclosure", false);
					}

					//Now add this device to the enclosure's dev assoc list for that slot combination
					addDeviceToTopologyTree(theEnclNodeAssociations, myDeviceKey);

					//Now set the relationship of that device to have this enclosure as its parent
					myNodeRelationships.setInContainer(true);
					myNodeRelationships.setParent(theEnclDeviceKey);
				}

				//Set the width and height for the enclosure device
				theEnclNodeAssociations.setMaxNumItems(getMaxNumBlades());
				theEnclNodeAssociations.setSwitchApis(getSwitchesPresent());
				theEnclNodeAssociations.setMaxNumItemsXDir(getMaxNumBladesXDir());
				theEnclNodeAssociations.setMaxNumItemsYDir(getMaxNumBladesYDir());
				theEnclNodeAssociations.setSource("Enclosure");

				//Now store information of rack information
				getRackInformation(getRackName(), getRuid(), theEnclDeviceKey);

				//Update the info to cache now
				myNodeRelationshipManager.update(theEnclNodeAssociations);

				// update na in cache
				myNodeRelationshipManager.update(myNodeRelationships);
			}

			//Now store information of topology
			storeTopologyInformation(getTopology(), getTheRackDevice());

		} else {

			//no enclosure found for this server - remove it from the enclosure's topology
			MxNode dTmp = MxNodeController.getDefaultControllerNoEx().getContainerDev(d, "Enclosure");
			//Device object found
			if (dTmp != null) {
				if (containerDeviceDebug.check(10)) {
					DebugOutput.log(containerDeviceDebug, 10,
						"MIB shows server "
							+ d.getDeviceKey()
							+ " was not in enclosure - removing it from topology");
				}

				//get the working table for the enclosure
				NodeAssociations dTmpNodeAssociations = myNodeRelationshipManager.getNodeAssociations( dTmp.getDeviceKey() );
				if (dTmpNodeAssociations != null) {
					//remove from working table
					DefaultMutableTreeNode topologyTree = dTmpNodeAssociations.getContainerDeviceTree();
					topologyTree = removeBladeFromTopology( d.getDeviceKey(), topologyTree);
					dTmpNodeAssociations.setContainerDeviceTree(topologyTree);

					//now update the cache
					myNodeRelationshipManager.update(dTmpNodeAssociations);
				}
			}
		}
	} catch (Exception e) {
		containerDeviceDebug.exception(e);
	}
} //end doRackEnclosureDeviceProcessing

/**
 * Sets the associationType attribute
 * @param associationType
 */
public void setAssociationType(String associationType) {
	this.associationType = associationType;
}

/**
 * Removes the management processor and enclosure associations and the
 * dimension information stored for this device.
 */
public void cleanUpAssociationData(MxNode d) {
	try {
			// Re-fetches the default manager because this method can run before any lookup on this
			// handler has set it.
			myNodeRelationshipManager = NodeAssociationsManager.getDefaultManager();

			myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(d.getDeviceKey(),
				"MgmtProcToServer_Ia");
			myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(d.getDeviceKey(),
				"MgmtProcToServer_Rib");
			myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(d.getDeviceKey(),
				"MgmtProcToServer_Rcc");
			myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(d.getDeviceKey(),
				"MgmtProcToServer_Ilo");
			//Now delete all the associations of type Server_to_enclosure if
			//they exist - IF the current server was the one inserted in it
			Vector v = myNodeRelationshipManager.getAssociatedDevicesUsingATNs("ServerToEnclosure");
			myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(d.getDeviceKey(),
				"ServerToEnclosure");
			// Dimension data is deleted under the current associationType, so the value set
			// through setAssociationType must match the one the data was stored with.
			myNodeRelationshipManager.deleteDimensionInformation(d.getDeviceKey(), associationType);

			/////////////////////////
			//Now for all the enclosures that terminate - just reset their WxH values
			/////////////////////////
			for (int i = 0; i < v.size(); i++) {
				// Each entry is cast to Integer, so the list must hold Integer device keys.
				myNodeRelationshipManager.resetDeviceAssociations((Integer) v.elementAt(i));
			}

	} catch (NodeAssociationsPersistenceException nape) {
		containerDeviceDebug.exception(nape);
	}
}

}
