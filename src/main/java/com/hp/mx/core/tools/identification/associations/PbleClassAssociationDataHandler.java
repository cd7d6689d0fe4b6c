/*
 * Records, rebuilds and clears the association records that link a management processor device to
 * its enclosure, its rack, and the server or desktop nodes that share its serial number. The
 * values come from SNMP reads made through the inherited MIB handler. getAssociationData is the
 * entry point. For a matching processor it reads a serial number and a location value, loads rack,
 * enclosure and blade data from the MIB, and then, while holding the associations write lock,
 * links the processor to its enclosure and links each matching node to both. For any other device
 * it deletes those links. The methods share the inherited relationship manager, the current
 * device's relationship record and the values left by the MIB loading calls, so those loads must
 * come before the getters that read them.
 */
package com.hp.mx.core.tools.identification.associations;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.MgmtProtoType_t;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.core.tools.identification.IdentificationComponent;
import com.hp.mx.database.DatabaseManager;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.utilities.DebugOutput;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class PbleClassAssociationDataHandler extends SnmpRackMibHandler {

    /**
     * Stored as the source on each associated node's record; it stays empty until
     * setAssociationType is called.
     */
    private String associationType = "";

    public PbleClassAssociationDataHandler(MxNode device) {
        super(device);
    }

    /**
     * Does nothing beyond logging and returns early when the working address is null, when SNMP is
     * switched off globally, or when the device does not support SNMP. Only a device that fails
     * the type and model check reaches cleanUpAssociationData.
     */
    public void getAssociationData(MxNode device, DeviceIdentificationData idInfo)
    {
        int ribLoc = 0;
        String theCpqSiSysSerialNo = null;
        boolean haveWriteLock = false;

        DebugOutput.log(containerDeviceDebug, 10,"IN The PBLECLASSASSOCIATIONDATAHANDLER.... "
        		+ "for device "+device.getDeviceName());

        // The model is lowercased before the substring search, so the match ignores case; a device
        // of type MgmtProc with some other model goes to the cleanup branch.
        if(device.getDeviceType().equals("MgmtProc") &&
        		device.getModel().toLowerCase().indexOf("proliant bl e-class") != -1)
        {
        	DebugOutput.log(containerDeviceDebug, 10, "IN The PblEclassASSOCIATIONDATAHANDLER.... - Getting the new associations");
	
        	String workingAddress = device.getWorkingAddress();
	
        	if (workingAddress == null)
        	{
        		DebugOutput.log(containerDeviceDebug, 10, "PbleclassAssociationDataHandler : Working Address is null " +
        				"for device : " + device.getDeviceName());
        		return;
        	}
        	else
        	{
        		// A missing property defaults to "checked", so SNMP counts as enabled unless the
        		// setting holds some other value.
        		String snmpEnabled = GlobalSettings.getProperty("snmp_check_state","checked");
        		if(!snmpEnabled.equals("checked"))
        		{
        			DebugOutput.log(IdentificationComponent.identificationDebug, 20, "Integrated Administrator Association skipped (SNMP DISABLED GLOBALLY) on " + device.getDeviceName());
        			return;
                }
                else if(!device.getIsProtocolSupported(MgmtProtoType_t.SNMP_PROTO))
                {
                	DebugOutput.log(IdentificationComponent.identificationDebug, 20, "Integrated Administrator Association skipped ; snmp not detected on " + device.getDeviceName());
                	return;
                }
                else
                {
                	// This serial number does two jobs later: it is the agent UUID used to find
                	// the enclosure node, and it is the property value used to find the associated
                	// nodes.
                	theCpqSiSysSerialNo = snmpPdh.getStrValueFromMib(
                			"1.3.6.1.4.1.232.2.2.2.1.0[1]", true);
                	DebugOutput.log(containerDeviceDebug, 10,
                			"PBLECLASSASSOCIATIONDATAHANDLER....After getting server serial no. " +
                			theCpqSiSysSerialNo + " for device "+device.getDeviceName());
	
                	ribLoc = snmpPdh.getIntValueFromMib("1.3.6.1.4.1.232.9.2.2.10.0[1]", true);
                	DebugOutput.log(containerDeviceDebug, 10, "PBLECLASSASSOCIATIONDATAHANDLER....After getting " +
                			"rib location  " + ribLoc + " for device "+device.getDeviceName());
	
                	//If the Rib Location is 4, then this is an integrate Administrator
                	boolean hasARib = device.checkMibStatusArrayForMib(9);
	
                	if (hasARib)
                	{
                		// When hasARib is true but ribLoc is any other value, nothing is stored
                		// and only the log lines below run.
                		if (ribLoc == 4)
                		{
                			try 
                			{
                				// These three loads fill the inherited rack, enclosure and
                				// topology values that doRackEnclosureDeviceProcessing and the
                				// blade getters read, so they must run before the lock is taken.
                				getRackAttributesFromTheMib();
                				getCommonEnclosureAttributesAndTopologyFromTheMib();
                				getServerEnclosureAttributesFromTheMib();
                				// Polls for the write lock every 100 ms with no upper bound. An
                				// InterruptedException from the sleep ends up in the catch below,
                				// and the finally block still runs.
                				while (true)
                				{
                					if (NodeAssociationsManager.isWriteLockForAssociationsAvailable()) 
                					{
                						haveWriteLock = true;
		
                						//Set the device to be in the container
                						//Process the information about the Enclosure and update the enclosures information,
                						// in both cases get the keys and the info about the entries
                						doRackEnclosureDeviceProcessing(device);
			
                						//Set the associations for the list of devices that were found.
                						setAssociationsForTheListOfAssociatedDevices(device, theCpqSiSysSerialNo);
                						break;
                					}
                					// Reached only when the lock was not available; the break
                					// above ends the loop once the work under the lock is done.
                					Thread.sleep(100);
                				}
		
                			}
                			catch (Exception e) {
                				DebugOutput.log(containerDeviceDebug, 10, " EXCEPTION : " + e);
                				containerDeviceDebug.exception(e);
                			} finally 
                			{
                				//  Saving the new information to the database
                				myNodeRelationshipManager.update(myNodeRelationships);
                				// Runs on every path once the write lock was taken, including
                				// exceptions, after the current relationships have been saved.
                				if (haveWriteLock)
                					NodeAssociationsManager.releaseWriteLock();
                			}
                		}
                		DebugOutput.log(containerDeviceDebug, 10, " HASARIB IS TRUE for HALO and SSN : " + theCpqSiSysSerialNo);
                	}
                	DebugOutput.log(containerDeviceDebug, 10, "SnmpDevId " + device.getDeviceName() + " rib " + ribLoc);
                }
        	}
        }
        else
        {
        	DebugOutput.log(containerDeviceDebug, 10, "IN The PBLECLASSASSOCIATIONDATAHANDLER.... - Cleaning up the associations");
        	// Runs for every device that fails the type and model check, whether or not it ever
        	// had these associations.
        	cleanUpAssociationData(device);
        }
    }

    /**
     * Returns null when the query fails with an SQLException, and skips the dimension load and the
     * save in that case. The returned record is keyed by this device's key, and rows only count
     * when the device is a MgmtProc.
     */
    public NodeAssociations loadAssociationDataFromDb(MxNode device)
    {
        Statement myStatement = null;
        Connection myConnection = null;
        ResultSet myResultSet = null;

        int deviceDbKey = device.getDeviceKey();
        NodeAssociations na = new NodeAssociations(deviceDbKey);

        try
        {
            int deviceKey1 = -1;
            int deviceKey2 = -1;

            String associationTypeNumber = null;
            DebugOutput.log(containerDeviceDebug, 5, "In Loading Device Associations for " + deviceDbKey);

            myConnection = DatabaseManager.getDefaultDatabase().getConnection("DeviceAssociation.loadDeviceAssociations");
            myStatement = myConnection.createStatement();
            // Selects the rows where the device appears on either side. Columns 1, 2 and 3 are
            // then read as the first key, the second key and the association type.
            myResultSet = myStatement.executeQuery("select * from device_associations where devicekey1=" +
                               deviceDbKey + " or devicekey2=" + deviceDbKey);
            String mgmtEnclAssocType = "MgmtProcToEnclosure";
            String mgmtServerIaAssocType = "MgmtProcToServer_Ia";
            String mgmtDesktopIaAssocType = "MgmtProcToDesktop_Ia";
            while (myResultSet.next())
            {
                deviceKey1 = myResultSet.getInt(1);
                deviceKey2 = myResultSet.getInt(2);
                // The type is trimmed because it is compared to the literal names below, and
                // padded values would otherwise not match.
                associationTypeNumber = myResultSet.getString(3).trim();

                if (device != null && device.getDeviceType().equals("MgmtProc"))
                {
                    if (associationTypeNumber.equalsIgnoreCase(mgmtEnclAssocType))
                    {
                        // An enclosure link counts only when this device is the first key, which
                        // is the direction doRackEnclosureDeviceProcessing writes. For example, a
                        // row with keys 12 and 40 loaded for device 12 marks the record as in a
                        // container.
                        if (deviceKey1 == deviceDbKey)
                        {
                            na.setInContainer(true);
                            na.setTheAssociation(deviceKey1, deviceKey2, associationTypeNumber, false);
                        }
                    }
                    else if ((associationTypeNumber.equalsIgnoreCase(mgmtServerIaAssocType) ||
                              associationTypeNumber.equalsIgnoreCase(mgmtDesktopIaAssocType)) && (deviceKey2 == deviceDbKey))
                    {
                        // The server and desktop links are kept only when this device is the
                        // second key, which matches the order
                        // setAssociationsForTheListOfAssociatedDevices uses for these links.
                        na.setTheAssociation(deviceKey1, deviceKey2, associationTypeNumber, false);
                    }
                }
            }


            // The closed objects are set to null so that the finally block hands nulls, not
            // already closed objects, to releaseConnections.
            myResultSet.close();
            myStatement.close();
            myResultSet = null;
            myStatement = null;

            if (containerDeviceDebug.check(10))
            {
                DebugOutput.log(containerDeviceDebug, 10, "loaded, In container flag is now " + na.inContainer() +
                            " parent " + na.getParent());
            }
        } catch (SQLException myException)
        {
            DebugOutput.log(containerDeviceDebug, 5, "Failed to get the vector of devices that have associations " + myException);
            return null;
        }
        finally
        {
            myNodeRelationshipManager.releaseConnections(myConnection, myStatement, myResultSet);
        }
        // Runs only when the query succeeded.
        na = myNodeRelationshipManager.loadDeviceDimensionInfo(deviceDbKey, na);
        // Saves the record after the dimension data has been merged into it.
        myNodeRelationshipManager.update(na);
        return na;
    }

    /**
     * Any exception ends the loop, so the nodes after the failing one are not processed in that
     * pass. Nodes of a type other than Server or Desktop get no processor link but still get their
     * blade attributes and source saved.
     */
    public void setAssociationsForTheListOfAssociatedDevices(MxNode device,	String theSerialNumber)
    {
    	MxNode associatedDevice = null;
    	NodeAssociations theAssociatedDeviceNodeAssociations = null;
    	NodeAssociations theEnclosureNodeAssociations = null;

    	//Get the list of associations and insert the list of the devices into the data base
    	try
    	{
    		
    		MxNode theEnclosure = null;
    			// If no node has this agent UUID, the enclosure stays null and no containment is
    			// recorded for any of the nodes.
    			try {
    				theEnclosure = MxNodeController.getDefaultControllerNoEx().getNodeByAgentUUID(theSerialNumber);
    			} catch (MxUndefinedNodeException ex) {
    		}

    		// The list holds the Integer keys of the nodes whose serial number property equals the
    		// serial number read over SNMP. An empty list leaves every relationship record
    		// unchanged.
    		List allDevicesWithThisProperty = MxNodeController.getDefaultControllerNoEx().getListOfNodesThatHaveThisProperty(myNodeRelationshipManager.getAssociatedSerialNumberDevicePropertyString(), theSerialNumber);
    		Iterator iter = allDevicesWithThisProperty.iterator();

    		containerDeviceDebug.log(20,"Size of the associated devices iteration : "+allDevicesWithThisProperty.size());
    		while(iter.hasNext())
    		{
    			Integer associatedDeviceKey =  (Integer) iter.next();

    			DebugOutput.log(containerDeviceDebug, 20," Adding association for device keys : "+associatedDeviceKey+" and "+device.getDeviceKey());
    			try {
    				// A key that no longer resolves to a node is skipped rather than ending the
    				// loop.
    				associatedDevice = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(associatedDeviceKey.intValue());
    			} catch (MxUndefinedNodeException ex) {
    				continue;
    			}

    			if(associatedDevice.getDeviceType().equals("Server"))
    			{
    				myNodeRelationships.setTheAssociation(associatedDeviceKey, device.getDeviceKey(),
    						"MgmtProcToServer_Ia", false);
    			}
    			else if (associatedDevice.getDeviceType().equals("Desktop"))
                {
                    myNodeRelationships.setTheAssociation(associatedDeviceKey, device.getDeviceKey(),
                    		"MgmtProcToDesktop_Ia", false);
                }
    			//Now get the node associations so that the data can be entered into it.
    			theAssociatedDeviceNodeAssociations = myNodeRelationshipManager.getNodeAssociations(associatedDeviceKey);

    			//Now add the attributes for the server class to the records
    			getServerBladeAttributesFromTheMib(true, associatedDevice.getSerialNumber());

    			// These getters return what getServerBladeAttributesFromTheMib just loaded for
    			// this node's serial number, so the call order matters.
    			theAssociatedDeviceNodeAssociations.setMaxNumItems(getMaxNumBlades());
    			theAssociatedDeviceNodeAssociations.setSlotNumber(getBladeSlot());
    			theAssociatedDeviceNodeAssociations.setMmHeight(getBladeHeight());
    			theAssociatedDeviceNodeAssociations.setMmWidth(getBladeWidth());
    			theAssociatedDeviceNodeAssociations.setMmDepth(getBladeDepth());
    			theAssociatedDeviceNodeAssociations.setNumBladeSlotsUsed(getBladeSlotsUsed());
    			theAssociatedDeviceNodeAssociations.setMaxNumItemsXDir(getMaxNumBladesXDir());
    			theAssociatedDeviceNodeAssociations.setMaxNumItemsYDir(getMaxNumBladesYDir());
    			theAssociatedDeviceNodeAssociations.setNumBladeSlotsUsedXDir(getBladeSlotsUsedXDir());
    			theAssociatedDeviceNodeAssociations.setNumBladeSlotsUsedYDir(getBladeSlotsUsedYDir());
    			// Every associated node gets the same source, so a caller must set associationType
    			// before this runs if it wants a non-empty value.
    			theAssociatedDeviceNodeAssociations.setSource(this.associationType);

    			//Determine and set the containment relationships for the server blade.
    			if (theEnclosure != null && theEnclosure.getDeviceType().equals("Enclosure"))
    			{
    				// Fetched again for each node, so every node is added to the enclosure's
    				// current record before that record is saved below.
    				theEnclosureNodeAssociations = myNodeRelationshipManager.getNodeAssociations(theEnclosure.getDeviceKey());

    				// A slot of -1 leaves the node's location, container parent and names
    				// unchanged. Only the node's own record and the processor record are saved for
    				// it.
    				if (theAssociatedDeviceNodeAssociations.getSlotNumber() != -1)
    				{
    					//  Only change the device location if the slot number is not -1.
    					//  Record the Server to Enclosure Association
    					if(associatedDevice.getDeviceType().equals("Server"))
    					{
    						theAssociatedDeviceNodeAssociations.setTheAssociation(associatedDeviceKey, theEnclosure.getDeviceKey(), "ServerToEnclosure", false);
    					}
    					else if (associatedDevice.getDeviceType().equals("Desktop"))
    					{
    						theAssociatedDeviceNodeAssociations.setTheAssociation(associatedDeviceKey, theEnclosure.getDeviceKey(), "DesktopToEnclosure", false);
    					}
    					//Add the node that has been created here to the topology Tree in the enclosure
    					DebugOutput.log(containerDeviceDebug, 20," Just before adding the device "+associatedDeviceKey+" to the topology tree of "+theEnclosure.toString());

    					// Adds the node to the enclosure's topology tree; the enclosure record
    					// holding that tree is saved after modifyNode below.
    					addDeviceToTopologyTree(theEnclosureNodeAssociations, associatedDeviceKey);
    					DebugOutput.log(containerDeviceDebug, 20,"Finished adding the device to the topology tree");

    					//Set the container parent device record for the enclosure
    					theAssociatedDeviceNodeAssociations.setInContainer(true);
    					theAssociatedDeviceNodeAssociations.setParent(theEnclosure.getDeviceKey());

    					//Here we need to set the rack device name and rack name as well
    					getContainerEnclosureInformation();
    					//  Set these values for the device that is provided.
    					associatedDevice.setRackName(getRackName());

    					// The enclosure name comes from the node found by agent UUID, while the
    					// rack name comes from the container data loaded on the line before.
    					associatedDevice.setEnclosureName(theEnclosure.getDeviceName());
    					
    					// write current modifications 
    					MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(), associatedDevice, false);

    					// Now save the node Associations for the node that we are concerned with.
    					myNodeRelationshipManager.update(theEnclosureNodeAssociations);
    				}

    			}
    			
    			// enventually save node associations for the device
    			myNodeRelationshipManager.update(theAssociatedDeviceNodeAssociations);

    			// The processor's shared record is saved once per node, so the links added so far
    			// are stored even if a later node throws.
    			myNodeRelationshipManager.update(myNodeRelationships);
    		}
    	}
    	catch(Exception e)
    	{
    		// The exception is only logged, so getAssociationData goes on to its finally block as
    		// usual.
    		containerDeviceDebug.exception(e);
    	}
    }

    //Do the processing for the entity
    private void doRackEnclosureDeviceProcessing(MxNode device)
    {
    	try 
   	 	{
   			DebugOutput.log(containerDeviceDebug, 35, "PbleClass : In rackEnclosure Device Processing");
		
   			//Now store the information in the new objects
   			DebugOutput.log(containerDeviceDebug, 35, "PbleClass : Before storing enclosure information");
		
   			// Returns null when the container enclosure data does not produce a record. In that
   			// case no links are written, but the name lookup below still runs against what is
   			// already stored.
   			NodeAssociations theEnclNodeAssociations = getEnclosureInformation(getContainerEnclosureInformation(),
   			null, null);
		
   			if (theEnclNodeAssociations != null)
   			{
   				// The key comes from the handler's own device field, not from the parameter,
   				// although the name lookup below uses the parameter.
   				int myDeviceKey = this.device.getDeviceKey();
   				int theEnclDeviceKey = theEnclNodeAssociations.getDeviceKey();
   				DebugOutput.log(containerDeviceDebug, 10, "The encl device is " + theEnclDeviceKey);
   				// Existing MgmtProcToEnclosure entries for the enclosure key are deleted before
   				// this processor's link is added.
   				myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(theEnclDeviceKey, "MgmtProcToEnclosure");
   				myNodeRelationships.setTheAssociation(myDeviceKey, theEnclDeviceKey, "MgmtProcToEnclosure",false);
		
   				// Marks the processor as contained by the enclosure, which matches what
   				// loadAssociationDataFromDb rebuilds from the stored link.
   				myNodeRelationships.setInContainer(true);
   				myNodeRelationships.setParent(theEnclDeviceKey);
		
   				theEnclNodeAssociations.setMaxNumItems(getMaxNumBlades());
   				theEnclNodeAssociations.setSwitchApis(getSwitchesPresent());
   				theEnclNodeAssociations.setMaxNumItemsXDir(getMaxNumBladesXDir());
   				theEnclNodeAssociations.setMaxNumItemsYDir(getMaxNumBladesYDir());
   				theEnclNodeAssociations.setSource("Enclosure");
		
   				// Now save the node associations for the node that we are concerned with. 
   				myNodeRelationshipManager.update(theEnclNodeAssociations);
   				
   				// Also save the associations of the device being processed.
   				myNodeRelationshipManager.update(myNodeRelationships);
   			}
   			DebugOutput.log(containerDeviceDebug, 35, "PbleClass : after storing enclosure and rack information");
   			int rackDevKey = 0, enclDevKey = 0;

   			String rackName = "", enclName = "";

   			DebugOutput.log(containerDeviceDebug, 10, "PBLECLASSASSOCIATIONDATAHANDLER....setting Encl/Rack name in devContainerAndRole");
   			try 
   			{
   				// Reads back the stored link, so the names reflect what is stored even when no new
   				// enclosure record was written above.
   				enclDevKey = myNodeRelationshipManager.getAssociatedDeviceKey(device.getDeviceKey(),"MgmtProcToEnclosure");
   				// A key of 0 or less means no enclosure is linked, and the node is not modified.
   				// An enclosure or rack node that cannot be resolved leaves its name as an empty
   				// string.
   				if (enclDevKey > 0)
   				{
   					try {
   						enclName = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(enclDevKey).getDeviceName();
   					} catch (MxUndefinedNodeException ex) {
   					}
   					 
   					rackDevKey = myNodeRelationshipManager.getAssociatedDeviceKey(enclDevKey,"EnclosureToRack");
   					if (rackDevKey > 0)
   					{
   						try {
   							rackName = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(rackDevKey).getDeviceName();
   						} catch (MxUndefinedNodeException ex) {
   						}
   					}
   					// Both names are written even when empty. For example, an enclosure with no
   					// EnclosureToRack link sets the rack name to "".
   					device.setRackName(rackName);
   					device.setEnclosureName(enclName);
   					MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(), device, false);
   				}
   			}
   			catch (Exception e) 
   				{containerDeviceDebug.exception(e);}
		
    	}
    	catch (Exception e) 
    		{containerDeviceDebug.exception(e);}
    	
    }

    /**
     * @param associationType
     *            The associationType to set.
     */
    public void setAssociationType(String associationType) {
        // Read only when associated nodes are processed, where it becomes the source on each
        // node's record.
        this.associationType = associationType;
    }

    public void cleanUpAssociationData(MxNode device)
    {
    	// Deletes the three processor association types for this device, the inverse of what the
    	// SNMP path creates.
    	myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(device.getDeviceKey(),"MgmtProcToServer_Ia");
    	myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(device.getDeviceKey(),"MgmtProcToDesktop_Ia");
    	myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(device.getDeviceKey(),"MgmtProcToEnclosure");
    	
    	// Taken after the deletions, and every device key it returns has its associations reset.
    	Vector v = myNodeRelationshipManager.getAssociatedDevicesUsingATNs("MgmtProcToEnclosure");
    	for(int i=0;i<v.size();i++)
    	{
    		myNodeRelationshipManager.resetDeviceAssociations((Integer)v.elementAt(i));
    	}
    }

}
