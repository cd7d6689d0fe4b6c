/*
 * Builds and stores the rack, enclosure and switch associations for a switch device, and loads its
 * stored switch-to-enclosure link. getAssociationData reads rack, enclosure and switch attributes
 * through the inherited SNMP MIB helpers. It then waits for the association write lock and runs
 * doRackEnclosureDeviceProcessing, which links the switch to its enclosure and the enclosure to
 * its rack in the shared manager. After that it copies the found enclosure and rack names onto the
 * device. A device that is not a switch has its SwitchToEnclosure links removed instead.
 * loadAssociationDataFromDb rebuilds a switch's enclosure link from the device_associations table.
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

/**
 * Relies on inherited state: device, myNodeRelationships (this switch's own associations),
 * myNodeRelationshipManager, containerDeviceDebug and the MIB read and getter methods.
 */
public class SwitchAssociationDataHandler extends SnmpRackMibHandler
{
    /**
     * Used as the source value on the switch's associations and as the type given to
     * deleteDimensionInformation; it stays empty until setAssociationType is called.
     */
    private String associationType = "";

    public SwitchAssociationDataHandler(MxNode device)
    {
        super(device);
    }

    /**
     * Does nothing at all unless the global property switch_code_wakeup is "true", compared
     * case-insensitively, with a default of "false".
     */
    public void getAssociationData(MxNode device, DeviceIdentificationData idInfo)
    {
        if(GlobalSettings.getProperty("switch_code_wakeup","false").equalsIgnoreCase("true"))
        {
            boolean haveWriteLock = false;
            if(containerDeviceDebug.check(10))
                DebugOutput.log(containerDeviceDebug, 10, "IN The SWITCHASSOCIATIONDATAHANDLER.... for device " + device.getDeviceName());
            // A device that is not a switch only gets its SwitchToEnclosure data cleared, with no
            // MIB reads or name updates.
            if(!device.getDeviceType().equals("Switch"))
            {
                if(containerDeviceDebug.check(10))
                    DebugOutput.log(containerDeviceDebug, 10, "IN The SWITCHASSOCIATIONDATAHANDLER.... - Cleaning up the associations");
                cleanUpAssociationData(device);
                return;
            }

            // The default "checked" means SNMP counts as enabled unless the setting says
            // otherwise.
            String snmpEnabled = GlobalSettings.getProperty("snmp_check_state", "checked");
            if(!snmpEnabled.equals("checked"))
            {
                DebugOutput.log(IdentificationComponent.identificationDebug, 20, "Switch Association skipped (SNMP DISABLED GLOBALLY) on " + device.getDeviceName());
                return;
            }

            if(!device.getIsProtocolSupported(MgmtProtoType_t.SNMP_PROTO))
            {
                DebugOutput.log(IdentificationComponent.identificationDebug, 20, "Switch Association skipped ; snmp not detected on " + device.getDeviceName());
                return;
            }

            // A null working address stops here, before any MIB read or lock request.
            String workingAddress = device.getWorkingAddress();
            if(workingAddress == null)
            {
                if(containerDeviceDebug.check(10))
                    DebugOutput.log(containerDeviceDebug, 10, "SwitchAssociationDataHandler : Working Address is null for device : " + device.getDeviceName());
                return;
            }
            try
            {
                // The three MIB reads run before the lock is sought, so the write lock is held
                // only while associations are processed.
                getRackAttributesFromTheMib();
                getCommonEnclosureAttributesAndTopologyFromTheMib();
                getSwitchAttributesFromTheMib();
                // Polls every 100 ms with no limit. The loop ends only through break or an
                // exception, and an InterruptedException from sleep is caught below.
                do
                {
                    if(myNodeRelationshipManager.isWriteLockForAssociationsAvailable())
                    {
                        haveWriteLock = true;
                        doRackEnclosureDeviceProcessing(device);
                        break;
                    }
                    Thread.sleep(100L);
                } while(true);
            }
            catch(Exception e)
            {
                DebugOutput.log(containerDeviceDebug, 10, " EXCEPTION : " + e);
                containerDeviceDebug.exception(e);
            }
            finally
            {
                // The finally block always runs, so associations are written even when a MIB read
                // throws; the write lock is released when it was taken.
                myNodeRelationshipManager.update(myNodeRelationships);
                if(haveWriteLock)
                    myNodeRelationshipManager.releaseWriteLock();
            }
            
            // This name-copying phase runs even when the MIB or association step above failed,
            // using whatever links the manager already holds.
            int rackDevKey = 0;
            int enclDevKey = 0;
            String rackName = "";
            String enclName = "";
            
            DebugOutput.log(containerDeviceDebug, 10, "SWITCHASSOCIATIONDATAHANDLER....setting Encl/Rack name in devContainerAndRole");
            try
            {
                // A key of zero or less means the switch has no enclosure, and the device names
                // are then left unchanged.
                enclDevKey = myNodeRelationshipManager.getAssociatedDeviceKey(device.getDeviceKey(), "SwitchToEnclosure");
                if(enclDevKey > 0)
                {
                    try
                    {
                        // If the enclosure node is not defined, its name stays "".
                        enclName = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(enclDevKey).getDeviceName();
                    } catch(MxUndefinedNodeException ex) {}
                    
                    // The rack is found through the enclosure's EnclosureToRack link, not directly
                    // from the switch.
                    rackDevKey = myNodeRelationshipManager.getAssociatedDeviceKey(enclDevKey, "EnclosureToRack");
                    if(rackDevKey > 0)
                        try
                        {
                            rackName = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(rackDevKey).getDeviceName();
                        } catch(MxUndefinedNodeException ex) {}
                    
                    // Both names are written even when empty. For example, with an enclosure found
                    // but a rack key of 0, the device's rack name becomes "".
                    device.setRackName(rackName);
                    device.setEnclosureName(enclName);
                    // Persists the renamed device through the default controller in a new
                    // transaction.
                    MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(),device,false);
                }
            }
            catch(Exception e)
            {
                containerDeviceDebug.exception(e);
            }
            if(containerDeviceDebug.check(10))
                DebugOutput.log(containerDeviceDebug, 10, "Done trying to find associations for SWITCH : " + device.getDeviceName());
        }
    }

    /**
     * Returns a fresh NodeAssociations for the device, or null when the query fails. Only
     * SwitchToEnclosure rows of a Switch device mark it as contained. With several such rows, the
     * last one read sets the parent.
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
            DebugOutput.log(containerDeviceDebug, 5, "In Loading Device Associations for " + deviceDbKey);
            myConnection = DatabaseManager.getDefaultDatabase().getConnection("DeviceAssociation.loadDeviceAssociations");
            myStatement = myConnection.createStatement();
            // Columns are read by position: 1 as devicekey1, 2 as devicekey2, 3 as the association
            // type.
            myResultSet = myStatement.executeQuery("select * from device_associations where devicekey1=" + deviceDbKey);
            int deviceKey1 = -1;
            int deviceKey2 = -1;
            String associationTypeNumber = null;
            while(myResultSet.next())
            {
                deviceKey1 = myResultSet.getInt(1);
                deviceKey2 = myResultSet.getInt(2);
                // Trimmed so that a padded stored value still matches "SwitchToEnclosure".
                associationTypeNumber = myResultSet.getString(3).trim();
                if(device != null && device.getDeviceType().equals("Switch") && associationTypeNumber.equalsIgnoreCase("SwitchToEnclosure") && deviceKey1 == deviceDbKey)
                {
                    na.setInContainer(true);
                    na.setParent(deviceKey2);
                    na.setTheAssociation(deviceKey1, deviceKey2, "SwitchToEnclosure", false);
                }
            }

            // After closing, these are set to null so the finally release gets only the connection
            // on success, and all three objects when an exception skips this point.
            myResultSet.close();
            myStatement.close();
            myResultSet = null;
            myStatement = null;
            if(containerDeviceDebug.check(10))
                DebugOutput.log(containerDeviceDebug, 10, "loaded, In container flag is now " + na.inContainer() + " parent " + na.getParent());
        }
        catch(SQLException myException)
        {
            DebugOutput.log(containerDeviceDebug, 5, "Failed to get the vector of devices that have associations " + myException);
            return null;
        }
        finally
        {
            myNodeRelationshipManager.releaseConnections(myConnection, myStatement, myResultSet);
        }
        // Dimension info is merged and the result published only when the query succeeded.
        na = myNodeRelationshipManager.loadDeviceDimensionInfo(deviceDbKey, na);
        myNodeRelationshipManager.update(na);
        return na;
    }

    /**
     * The switch key comes from the inherited device field. Exceptions are logged and swallowed,
     * so the caller's finally still writes myNodeRelationships.
     */
    public void doRackEnclosureDeviceProcessing(MxNode device)
    {
        try
        {
            DebugOutput.log(containerDeviceDebug, 35, "SwitchADH : In rackEnclosure Device Processing");
            // Slot and source are set on the switch's own associations before the enclosure
            // lookup, so they are stored even when no enclosure is found.
            myNodeRelationships.setSlotNumber(getSwitchSlot());
            myNodeRelationships.setSource(associationType);
            DebugOutput.log(containerDeviceDebug, 35, "SwitchADH : Finished storing switch attributes");
            // Resolves the enclosure from the container information, rack name and ruid. A null
            // result leaves the switch without a container link and skips all enclosure and rack
            // work.
            NodeAssociations theEnclNodeAssociations = getEnclosureInformation(getContainerEnclosureInformation(), getRackName(), getRuid());
            if(theEnclNodeAssociations != null)
            {
                int myDeviceKey = this.device.getDeviceKey();
                int theEnclDeviceKey = theEnclNodeAssociations.getDeviceKey();
                // Records the switch-to-enclosure link on the switch side, and
                // addDeviceToTopologyTree places the switch under the enclosure.
                myNodeRelationships.setTheAssociation(myDeviceKey, theEnclDeviceKey, "SwitchToEnclosure", false);
                addDeviceToTopologyTree(theEnclNodeAssociations, myDeviceKey);
                // Each side that has a switch is flagged on the enclosure.
                if(getLeftSwitchPresent())
                {
                    theEnclNodeAssociations.setHasLeftSwitch(true);
                    theEnclNodeAssociations.setHasLeftSwitchSlot(true);
                }
                if(getRightSwitchPresent())
                {
                    theEnclNodeAssociations.setHasRightSwitch(true);
                    theEnclNodeAssociations.setHasRightSwitchSlot(true);
                }
                // Marks the switch as contained, with the enclosure as its parent.
                myNodeRelationships.setInContainer(true);
                myNodeRelationships.setParent(theEnclDeviceKey);
                // Encodes presence as left = 2 and right = 1, summed. Both present gives 3, left
                // only gives 2, right only gives 1, and neither gives 0.
                int switchesPresent = 0;
                if(getLeftSwitchPresent() && getRightSwitchPresent())
                    switchesPresent = 3;
                else
                if(getLeftSwitchPresent() && !getRightSwitchPresent())
                    switchesPresent = 2;
                else
                if(!getLeftSwitchPresent() && getRightSwitchPresent())
                    switchesPresent = 1;
                else
                if(!getLeftSwitchPresent() && !getRightSwitchPresent())
                    switchesPresent = 0;
                DebugOutput.log(containerDeviceDebug, 5, "LeftSwitchPresent in Rack enclosure topology handler : " + getLeftSwitchPresent());
                DebugOutput.log(containerDeviceDebug, 5, "RightSwitchPresent in rack enclosure topology handler : " + getRightSwitchPresent());
                theEnclNodeAssociations.setSwitchApis(switchesPresent);
                theEnclNodeAssociations.setSource("Enclosure");
                // The rack is resolved with the enclosure's key so the enclosure can be attached
                // beneath it.
                NodeAssociations theRackNodeAssociations = getRackInformation(getRackName(), getRuid(), theEnclDeviceKey);
                if(theRackNodeAssociations != null)
                {
                    addTreeNodeToTopologyTree(theRackNodeAssociations, theEnclDeviceKey, null, null);
                    // Updates go rack first, then enclosure, then the switch's own associations.
                    myNodeRelationshipManager.update(theRackNodeAssociations);
                }
                myNodeRelationshipManager.update(theEnclNodeAssociations);
                myNodeRelationshipManager.update(myNodeRelationships);
            }
        }
        catch(Exception e)
        {
            containerDeviceDebug.exception(e);
        }
    }

    /**
     * Must be called before association processing or cleanup to have any effect, since both read
     * the field.
     */
    public void setAssociationType(String associationType)
    {
        this.associationType = associationType;
    }
    
    /**
     * Removes this device's SwitchToEnclosure links and dimension data, then resets the
     * associations of every device the manager lists under that type. Persistence failures are
     * logged, not thrown.
     */
    public void cleanUpAssociationData(MxNode device)
    {
        try
        {
            // Takes the default manager here because this path runs without the MIB reads that
            // otherwise precede its use.
            myNodeRelationshipManager = NodeAssociationsManager.getDefaultManager();
            
            // Captured before the delete, so devices linked only to this one are still reset
            // afterwards. Elements are cast to Integer.
            Vector v = myNodeRelationshipManager.getAssociatedDevicesUsingATNs("SwitchToEnclosure");
            
            myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(device.getDeviceKey(),"SwitchToEnclosure");
            // Uses the associationType field, which is "" unless setAssociationType was called.
            myNodeRelationshipManager.deleteDimensionInformation(device.getDeviceKey(), associationType);
            
            for(int i=0; i < v.size(); i++)
            {
                myNodeRelationshipManager.resetDeviceAssociations((Integer) v.elementAt(i));
            }
                    
        } catch(NodeAssociationsPersistenceException nape)
         {
             containerDeviceDebug.exception(nape);
         }
    }


}
