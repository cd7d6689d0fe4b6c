/*
 * Finds, for a server node reachable over SNMP, the management processor and enclosure it belongs
 * to and records those links in the shared node-association store. getAssociationData first checks
 * the global SNMP setting, the node's SNMP support and its device type, then reads one MIB value;
 * when that is 0 or -1 it walks a two-column table with GetNext until it finds a row typed 3,
 * whose serial number leads to the associated device. That device's rack and blade data is read by
 * a PbleClassAssociationDataHandler and handed to doRackEnclosureDeviceProcessing. Afterwards the
 * enclosure and rack names are copied onto the node, or the server is pruned from an enclosure
 * topology it is no longer linked to. loadAssociationDataFromDb rebuilds a server's associations
 * from the database, and cleanUpAssociationData removes them from nodes that are not servers.
 */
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

/*
 * This Class is used to get the associations of a Server/Blade Class.
 * This class inturn extends SnmpRackMibHandler class 
 */

public class EClassServerHandler extends SnmpRackMibHandler {

	/**
	 * Source label written into the blade's relationship record and the dimension type deleted by
	 * cleanUpAssociationData; it stays empty until setAssociationType is called.
	 */
	private String associationType = "";

	/** 
	 Calls its superClass constructor with the mxNode Object.
	*/
	public EClassServerHandler(MxNode d) {
		super(d);
	}
	/**
	 This method reads the server's SNMP data to find its management processor
	 and enclosure associations and stores them.
	 @param d This parameter accepts the information about the device 
	           	 on which the SNMP Get commands are issued.
	 @param idInfo This parameter accepts the identification data of the device.
	*/
	public void getAssociationData(MxNode d, DeviceIdentificationData idInfo) {
	    // Only a value of 0 or -1 read into this leads to the table walk; any other value goes
	    // straight to the container-name step.
	    int ribLoc = 0;
		// Stays 0 when no stored device matches the serial number found in the table.
		int associatedDeviceKey = 0;
		if(BaseNodeRelationshipHandler.containerDeviceDebug.check(10))
		    DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10,
					"IN The EClassServerHandler.... for device " + d.getDeviceName() + " And product type " + d.getDeviceType());		

      // make sure SNMP is supported 
	    String snmpEnabled = GlobalSettings.getProperty("snmp_check_state", "checked");
	    // The setting defaults to "checked" when absent, so only an explicit other value stops the
	    // search; this return and the next two happen before the write lock is taken, so nothing
	    // is written.
	    if (!snmpEnabled.equals("checked")) {
		     DebugOutput.log(IdentificationComponent.identificationDebug, 20, "EClass Server Association skipped (SNMP DISABLED GLOBALLY) on " + d.getDeviceName());		
		     return;
	    }
	    if(!d.getIsProtocolSupported(MgmtProtoType_t.SNMP_PROTO)) { // snmp not supported
		     DebugOutput.log(IdentificationComponent.identificationDebug, 20, "EClass Server Association skipped ; snmp not detected on " + d.getDeviceName());		
		     return;
	    }
	    
		// A node that is not a server has its management-processor and enclosure associations
		// deleted instead of searched.
		if (!d.getDeviceType().equals("Server")) {
			DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10,"IN The EClassServerHandler.... - Cleaning up the associations");								
			cleanUpAssociationData(d);	
			return;
		}
		
		
		DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10,"IN The EClassServerHandler.... - Getting the new associations");
		String workingAddress = d.getWorkingAddress();
		if(workingAddress == null ) {
			if(BaseNodeRelationshipHandler.containerDeviceDebug.check(10))
				DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10,"EClassServerHandler : Working Address is null for device : " + d.getDeviceName());
			return;
		} 
		
        // The value read here chooses the path below: 0 or -1 triggers the table walk.
        ribLoc = snmpPdh.getIntValueFromMib("1.3.6.1.4.1.232.9.2.2.10.0[1]", true);
         if(BaseNodeRelationshipHandler.containerDeviceDebug.check(10))
                    DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10,"EClassServerHandler....After getting rib location  " + ribLoc + " for device " + d.getDeviceName());   
		int doesThisHaveEnclosureMgmt = 0;

        // Everything up to the finally runs after the association write lock is available; the
        // wait below polls every 100 ms with no time limit, and the finally always saves
        // myNodeRelationships and releases the lock, even after a logged exception.
        try { 
          // while the write lock is not available, go to sleep for 100ms and then try again
          while (! NodeAssociationsManager.isWriteLockForAssociationsAvailable())
            Thread.sleep(100);
          if (ribLoc == 0 || ribLoc==-1) { 
            // Two columns are requested together under ids 0 and 1, which the findById calls below
            // use to tell the type value from the serial number.
            snmpPdh.snmpReq.setAsn1Numbers("1.3.6.1.4.1.232.2.2.13.1.1.2[0],1.3.6.1.4.1.232.2.2.13.1.1.6[1]");

            boolean endOfTable = false;
            String typeResponseOID = null;
            String serialNoResponseOID = null;
            String serialNumber = null;
            // The walk ends on a missing or failed varbind, on leaving the type column, or after
            // the first row typed 3; only that first match is used.
            while (!endOfTable) {
              snmpPdh.snmpReq.SnmpGetNext();
              SnmpResponse curResp = snmpPdh.snmpReq.getResponseVarbinds();
              SnmpResponseVarBind vb = curResp.findById(0);
              if (vb == null || vb.isError()) {
                break;
              }
              typeResponseOID = vb.getOid();
              if (BaseNodeRelationshipHandler.containerDeviceDebug.check(45))
                DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 45, " The TYPE RESPONSE OID : "+typeResponseOID);
              SnmpResponseVarBind serialNoVb = curResp.findById(1);
              if (serialNoVb == null || serialNoVb.isError()) {
                break;
              }
              serialNoResponseOID = serialNoVb.getOid();
              if (BaseNodeRelationshipHandler.containerDeviceDebug.check(45))
                DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 45, " The SERIAL no. RESPONSE OID : "+serialNoResponseOID);
              // GetNext past the last row returns an OID outside the type column, which marks the
              // end of the table; for example a response 1.3.6.1.4.1.232.2.2.13.1.1.2.4 continues
              // the walk, one starting 1.3.6.1.4.1.232.2.2.13.1.1.3 stops it.
              if (typeResponseOID.startsWith("1.3.6.1.4.1.232.2.2.13.1.1.2.") == false) {
                break;
              }
              doesThisHaveEnclosureMgmt = vb.getIntValue();
              if(BaseNodeRelationshipHandler.containerDeviceDebug.check(10))
                DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10, "Value returned from type OID : " + doesThisHaveEnclosureMgmt);
              // Rows with any other type value are skipped and the walk moves on to the next row.
              if (doesThisHaveEnclosureMgmt == 3) {
                // Looks up the device whose stored serial matches this row's serial, passing 12
                // through to the manager; a result of 0 means no match, and then only the serial
                // number is stored.
                associatedDeviceKey = myNodeRelationshipManager.getAssociatedDeviceKey(serialNoVb.getValue(), 12);
                if (associatedDeviceKey != 0) {
                    // Set the management processor to server association directly.
                    myNodeRelationships.setTheAssociation(d.getDeviceKey(), associatedDeviceKey, "MgmtProcToServer_Ia", false);
                    MxNode associatedDevice = null;
                    try {
                      // If the key no longer names a node, associatedDevice stays null and the
                      // enclosure processing below is skipped.
                      associatedDevice = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(associatedDeviceKey);
                    } catch (MxUndefinedNodeException ex) {
                    }
                    if (associatedDevice != null) {
                      // These calls fill the topology, enclosure index and blade fields that
                      // doRackEnclosureDeviceProcessing reads, so they must run before it.
                      PbleClassAssociationDataHandler pecadh = new PbleClassAssociationDataHandler(associatedDevice);
                      // ensure SNMP values are cleared out.
                      pecadh.snmpPdh.resetSnmpRequestSettings();
                      pecadh.getRackAttributesFromTheMib();
                      pecadh.getCommonEnclosureAttributesAndTopologyFromTheMib();
                      pecadh.getServerEnclosureAttributesFromTheMib();
                      pecadh.getServerBladeAttributesFromTheMib(true, d.getSerialNumber());
                      doRackEnclosureDeviceProcessing(pecadh, d);
                      // leave SNMP set to none
                      snmpPdh.resetSnmpRequestSettings();
                    }
                }
                // The serial is stored on the server even when no device matched it, as long as it
                // is not blank.
                serialNumber = serialNoVb.getValue(); 
                if (serialNumber != null && serialNumber.trim().length() > 0) {
                      // store the associated serial number on the server.
                      d.setSWAttribute(myNodeRelationshipManager.getAssociatedSerialNumberDevicePropertyString(), serialNoVb.getValue());
                      if(BaseNodeRelationshipHandler.containerDeviceDebug.check(10))
                        DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10, " Value returned from SERIAL NO OID : " + serialNumber);
                }
                break;
              }
              // continue the table walk from the OIDs just returned
              snmpPdh.snmpReq.clearSnmpReqInfo();
              // Clearing first leaves exactly the two OIDs just returned under ids 0 and 1, so the
              // next GetNext returns the following row of both columns.
              snmpPdh.snmpReq.addSnmpGetVarbind(typeResponseOID, "0");
              snmpPdh.snmpReq.addSnmpGetVarbind(serialNoResponseOID, "1");
            }
          }
            
            // Manage the containerDevice relations
            int rackDevKey = 0;
            int enclDevKey = 0;
            String rackName = "";
            String enclName = "";
            DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10,"EClassServerHandler....setting Encl/Rack name in devContainerAndRole");
            try {
                  // Runs whether or not the walk ran, and reads back any ServerToEnclosure link
                  // that may just have been set; a key above 0 means the server is in an
                  // enclosure.
                  enclDevKey = myNodeRelationshipManager.getAssociatedDeviceKey(d.getDeviceKey(), "ServerToEnclosure");
                  if (enclDevKey > 0) {
                    // the Server is in an enclosure -- do what normally happens when we get an ServerToEnclosure association
                    try {
                      enclName = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(enclDevKey).getDeviceName();
                    } catch (MxUndefinedNodeException ex1) {
                      // not an error at this point -- device name ""
                    }
                    // The rack is found through the enclosure, not the server; with no
                    // EnclosureToRack link the rack name stays empty.
                    rackDevKey = myNodeRelationshipManager.getAssociatedDeviceKey(enclDevKey, "EnclosureToRack");
                    if (rackDevKey > 0) {
                      try {
                        rackName = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(rackDevKey).getDeviceName();
                      } catch (MxUndefinedNodeException ex2) {
                        // not an error at this point -- device name ""
                      }
                    }
                    // Both names are written even when a lookup failed, so an old name is replaced
                    // by an empty one before the node goes to modifyNode in a new transaction.
                    d.setRackName(rackName);
                    d.setEnclosureName(enclName);
                    MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(), d, false);
                  } else {
                    // there is no ServerToEnclosure association; if the node still thinks it is in
                    // an enclosure, remove it from that enclosure's topology
                    if(myNodeRelationships.inContainer()) {
		                  if(BaseNodeRelationshipHandler.containerDeviceDebug.check(10))
		                    DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10,"device " + d.getDeviceName() + " thinks it's in an enclosure, but we have nothing for it - fix that");
                      // Only a node the controller still places in an Enclosure container is
                      // pruned; otherwise nothing changes here.
                      MxNode encl = MxNodeController.getDefaultControllerNoEx().getContainerDev(d,"Enclosure");
                      if (encl != null) {
                        NodeAssociations theEnclNodeAssociations = myNodeRelationshipManager.getNodeAssociations(encl.getDeviceKey());
				                if (theEnclNodeAssociations != null) {
					                DefaultMutableTreeNode topologyTree = theEnclNodeAssociations.getContainerDeviceTree();
					                // The server's key is taken out of the enclosure's container
					                // tree and the pruned tree is stored back before the enclosure
					                // record is updated.
					                topologyTree = removeBladeFromTopology(d.getDeviceKey(), topologyTree );
					                theEnclNodeAssociations.setContainerDeviceTree(topologyTree);
					                myNodeRelationshipManager.update(theEnclNodeAssociations);
				                }
				                myNodeRelationshipManager.update(myNodeRelationships);		
				                myNodeRelationshipManager.update(theEnclNodeAssociations);		
                      }
	                  }
                  }
            } catch (Exception e) {
                  // A failure in the container step is logged here so the outer finally still
                  // saves and releases the lock.
                  BaseNodeRelationshipHandler.containerDeviceDebug.exception(e);
            }          
          if(BaseNodeRelationshipHandler.containerDeviceDebug.check(10)) 
    	      DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10,"Done trying to find associations for SERVER : " + d.getDeviceName());
        } catch (Exception e) {
			BaseNodeRelationshipHandler.containerDeviceDebug.exception(e);				
        } finally {
          // Saving here keeps any association set during the walk even when a later step threw.
          myNodeRelationshipManager.update(myNodeRelationships);
          NodeAssociationsManager.releaseWriteLock();
        }
    }

	

	/**
	 * Builds a fresh NodeAssociations from the device_associations rows whose first key is this
	 * device, keeping only ServerToEnclosure and MgmtProcToServer_Ia rows and only when the device
	 * is a server; a ServerToEnclosure row also marks the device as contained, with the second key
	 * as its parent. Dimension data is then added and the result is stored through update and
	 * returned; a SQL failure returns null and stores nothing.
	 */
	public NodeAssociations loadAssociationDataFromDb(MxNode device) {
	
		Statement myStatement = null;
		Connection myConnection = null;
		ResultSet myResultSet = null;
		
		int deviceDbKey = device.getDeviceKey();
		NodeAssociations na = new NodeAssociations(deviceDbKey);
		
		try {
			DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 5,"In Loading Device Associations for " + deviceDbKey);
			myConnection = DatabaseManager.getDefaultDatabase().getConnection("DeviceAssociation.loadDeviceAssociations");
			myStatement = myConnection.createStatement();
			myResultSet = myStatement.executeQuery("select * from device_associations where devicekey1=" + deviceDbKey);

			int deviceKey1 = -1;
			int deviceKey2 = -1;
			String associationTypeNumber = null;

			// Rows are read by position: columns 1 and 2 are the two device keys, column 3 the
			// association type name, compared without regard to case.
			while (myResultSet.next()) {
				deviceKey1 = myResultSet.getInt(1);
				deviceKey2 = myResultSet.getInt(2);
				associationTypeNumber = myResultSet.getString(3).trim();
				if((device != null) && device.getDeviceType().equals("Server")) {
					if (associationTypeNumber.equalsIgnoreCase("ServerToEnclosure")) {
					    if(deviceKey1 == deviceDbKey) {
						na.setInContainer(true);
						na.setParent(deviceKey2);
						na.setTheAssociation(deviceKey1, deviceKey2, associationTypeNumber,false);
					    }
					} else if (associationTypeNumber.equalsIgnoreCase("MgmtProcToServer_Ia") && deviceKey1 == deviceDbKey) {
						na.setTheAssociation(deviceKey1, deviceKey2, associationTypeNumber, false);		    
					}
				}	
			}
			
			// Setting both to null after closing them means the finally hands releaseConnections
			// only the connection still open.
			myResultSet.close();
			myStatement.close();
			myResultSet = null;
			myStatement = null;
			if( BaseNodeRelationshipHandler.containerDeviceDebug.check(10) )
			    DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10,"loaded, In container flag is now " + na.inContainer() + " parent " + na.getParent());

		} catch (SQLException myException) {
			// On a SQL failure nothing is loaded or stored.
			DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 5,"Failed to get the vector of devices that have associations " + myException);
			return null;
		} finally {
			myNodeRelationshipManager.releaseConnections(myConnection, myStatement, myResultSet);
		}
		// Runs only after a successful query; the object returned replaces na and is what gets
		// stored and returned.
		na = myNodeRelationshipManager.loadDeviceDimensionInfo(deviceDbKey,na);
		// store the loaded associations
		myNodeRelationshipManager.update(na);
		return na;
	}	

    
    
    /**
     * Uses the data pecadh has already read to place server d in its enclosure: when this server's
     * topology row gives a non-empty enclosure serial, the blade's slot, size and slot counts are
     * copied to myNodeRelationships and the enclosure's NodeAssociations comes from
     * getEnclosureInformation; if the slot is known, old slot links are removed and a
     * ServerToEnclosure link and tree entry are added. Otherwise the server is pruned from any
     * enclosure topology it was in before. Exceptions are logged, not thrown.
     */
    public void doRackEnclosureDeviceProcessing(PbleClassAssociationDataHandler pecadh, MxNode d) {
      try {
        String enclSerNo = null;
				// The enclosure serial number is taken from entry 8 of this server's enclosure row
				// in the topology; no such row (index -1) or an empty or missing value means the
				// server is not in an enclosure.
				if (pecadh.getTopology().size() > 0 && pecadh.getServerEnclosureIndex() != -1) {
		 		  Vector enclosureInfo = (Vector)(pecadh.getTopology()).elementAt(pecadh.getServerEnclosureIndex());
	        if (enclosureInfo != null) { 
           enclSerNo = (String)(enclosureInfo).elementAt(8);
          } 
        }
        if ((enclSerNo != null ) && (enclSerNo.equals("") == false)) {
          // if this is a blade server and it is in an enclosure
          
          //Set the MmNodeRelationship for the disovered serverblade
			    DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 35,"ServerADH : In rackEnclosure Device Processing");			
			    //	Store the blade attributes in MmNodeRelationship
  		    myNodeRelationships.setSlotNumber(pecadh.getBladeSlot());
		      myNodeRelationships.setMmHeight(pecadh.getBladeHeight());
		      myNodeRelationships.setMmWidth(pecadh.getBladeWidth());
		      myNodeRelationships.setMmDepth(pecadh.getBladeDepth());
		      myNodeRelationships.setNumBladeSlotsUsed(pecadh.getBladeSlotsUsed());
		      myNodeRelationships.setNumBladeSlotsUsedXDir(pecadh.getBladeSlotsUsedXDir());
		      myNodeRelationships.setNumBladeSlotsUsedYDir(pecadh.getBladeSlotsUsedYDir());
		      myNodeRelationships.setSource(associationType);
		      myNodeRelationships.setSwitchApis(pecadh.getSwitchesPresent());
		      DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 35,"ServerADH : Finished storing blade attributes");
            DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 35,"ServerADH : Before storing enclosure information");    					
            // The same topology row is passed with the rack name and ruid; a null result skips
            // every enclosure update below.
            NodeAssociations theEnclNodeAssociations = getEnclosureInformation((Vector)(pecadh.getTopology()).elementAt(pecadh.getServerEnclosureIndex()), getRackName(), getRuid());
            if (theEnclNodeAssociations != null) {
              int myDeviceKey = device.getDeviceKey();
              int theEnclDeviceKey = theEnclNodeAssociations.getDeviceKey();
              DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10, "The encl device is " + theEnclDeviceKey);
              DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10, "Slot number for myNodeRelationships in storeenclosureinformation is " + myNodeRelationships.getSlotNumber());            					                
							// A slot of -1 means the blade's slot is unknown; then no link or tree
							// entry is made, yet the enclosure's capacity fields below are still
							// updated and saved.
							if (myNodeRelationships.getSlotNumber() != -1) {
							  // remove existing associations
                removeOldAssociationsFromThisSlot(myDeviceKey, theEnclDeviceKey);
								// set the dim info - need this to add to the tree
								myNodeRelationships.setTheAssociation(myDeviceKey, theEnclDeviceKey, "ServerToEnclosure", false);
								// put the Mx device into the tree
								addDeviceToTopologyTree(theEnclNodeAssociations, myDeviceKey);
								// Set the blade to be in an enclosure
				        myNodeRelationships.setInContainer(true);
                // Parent and in-container flag match what loadAssociationDataFromDb sets from a
                // ServerToEnclosure row.
                myNodeRelationships.setParent(theEnclDeviceKey);
							}
              // Now process the enclosure container device.
              theEnclNodeAssociations.setMaxNumItems(pecadh.getMaxNumBlades());
			      	theEnclNodeAssociations.setSwitchApis(pecadh.getSwitchesPresent());	
			      	theEnclNodeAssociations.setMaxNumItemsXDir(pecadh.getMaxNumBladesXDir());
			      	theEnclNodeAssociations.setMaxNumItemsYDir(pecadh.getMaxNumBladesYDir());
							// The enclosure record always gets the fixed source "Enclosure", while
							// the blade record gets associationType.
							theEnclNodeAssociations.setSource("Enclosure");
							myNodeRelationshipManager.update(theEnclNodeAssociations);	
							myNodeRelationshipManager.update(myNodeRelationships);	
            }
            DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 35,"ServerADH : after storing enclosure and rack information");
        } else { 
           // did an enclosure previously contain this blade?   Not in blade enclosure
   	      MxNode dTmp = MxNodeController.getDefaultControllerNoEx().getContainerDev(d, "Enclosure");
		  
          if (dTmp != null) {    // if not in an enclosure previously, then dTmp is null.
	        if(BaseNodeRelationshipHandler.containerDeviceDebug.check(10))
	          DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10, "MIB shows server " + d.getDeviceKey() + " was not in enclosure - removing it from topology");
            // Enclosure records with no stored associations are left as they are.
            NodeAssociations dTmpNodeAssociations = myNodeRelationshipManager.getNodeAssociations(dTmp.getDeviceKey());
			      if (dTmpNodeAssociations != null) {
					    DefaultMutableTreeNode topologyTree = dTmpNodeAssociations.getContainerDeviceTree();
					    topologyTree = removeBladeFromTopology(d.getDeviceKey(), topologyTree );
					    dTmpNodeAssociations.setContainerDeviceTree(topologyTree);
					    myNodeRelationshipManager.update(dTmpNodeAssociations);	
					}
          }
        }
      } catch (Exception e) {
				BaseNodeRelationshipHandler.containerDeviceDebug.exception(e);
	    }
    }
       
	/**
	 * Sets the source label and dimension type used by doRackEnclosureDeviceProcessing and
	 * cleanUpAssociationData.
	 */
	public void setAssociationType(String associationType) {
		this.associationType = associationType;
	}

	/**
	 * Removes the device's MgmtProcToServer_Ia and ServerToEnclosure links in both directions and
	 * its dimension data of type associationType, then resets the associations of every entry
	 * listed beforehand; a persistence failure is logged and ends the cleanup.
	 */
	public void cleanUpAssociationData(MxNode d) {
		try {
					// The field is replaced with the default manager before any use here.
					myNodeRelationshipManager = NodeAssociationsManager.getDefaultManager();
					// now delete existing associations
					myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(d.getDeviceKey(), "MgmtProcToServer_Ia"); 
					// Taken before the deletion below, so the list still reflects this device's
					// enclosure link; each entry is later cast to Integer and reset.
					Vector v = myNodeRelationshipManager.getAssociatedDevicesUsingATNs("ServerToEnclosure");

					myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(d.getDeviceKey(), "ServerToEnclosure");
					myNodeRelationshipManager.deleteDimensionInformation(d.getDeviceKey(), associationType);


					// now delete the enclosure topology 
					for (int i = 0 ; i < v.size() ; i++ ) {
						// restore device topology Associations to device associations
						myNodeRelationshipManager.resetDeviceAssociations((Integer)v.elementAt(i));
					}
		} catch (NodeAssociationsPersistenceException nape) {
			BaseNodeRelationshipHandler.containerDeviceDebug.exception(nape);
		}

	}
}
