package com.hp.mx.core.tools.identification.associations;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.controllers.MxWMIProxyController;
import com.hp.mx.core.nodemanager.MgmtProtoType_t;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.nodemanager.NodeAssociationsPersistenceException;
import com.hp.mx.core.objectmodel.MxObjectPersistenceException;
import com.hp.mx.core.protocol.snmp.SnmpRequest;
import com.hp.mx.core.tools.datacollection.collectors.wbem.WbemGatherData;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.core.tools.identification.MxWBEMConnect;
import com.hp.mx.core.tools.identification.MxWMIIP;
import com.hp.mx.core.wmiproxymanager.MxUndefinedWMIProxyException;
import com.hp.mx.core.wmiproxymanager.MxWMIProxy;
import com.hp.mx.database.DatabaseManager;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.nodesecurity.MxNodeSecurityHandler;
import com.hp.mx.utilities.DebugOutput;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.snia.wbem.client.CIMClient;

public class DesktopAssociationDataHandler extends RackEnclosureTopologyHandler {
    String associatedDeviceSerialNumber = null;
    private String associationType = "";

    /**
     * Class Constructor for a Desktop device
     * 
     * @param d
     *            the device node information
     */
    public DesktopAssociationDataHandler(MxNode d) {
        super(d);

    }

    /**
     * Reads the enclosure serial number of a desktop over WBEM and builds the associations
     * to the matching device, or cleans up the associations if the device is not a desktop.
     * 
     * @param d
     *            the device computer system information
     * @param idInfo
     *            the device identification data
     */
    public void getAssociationData(MxNode d, DeviceIdentificationData idInfo) {
        long proxyId = 0; // the proxyId
        long startTime = System.currentTimeMillis();
        MxWBEMConnect aWBEMConnection = null;
        MxWMIProxy wmiProxy = null;
        String proxyIp = null;
        String workingAddress = null;
        int associatedDeviceKey = 0;
        boolean haveWriteLock = false;

        String wbemEnabled;

        if (BaseNodeRelationshipHandler.containerDeviceDebug.check(10))
            DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10, "IN The DESKTOPASSOCIATIONDATAHANDLER.... for device " + d.getDeviceName()
                    + " And product type " + d.getDeviceType() + "");

        // Any device type other than exactly "Desktop" (case-sensitive) has its desktop
        // associations removed rather than refreshed.
        if (!d.getDeviceType().equals("Desktop")) {
            // not a desktop, cleanup the associations
            DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10, "IN The DESKTOPASSOCIATIONDATAHANDLER.... - Cleaning up the associations");
            cleanUpAssociationData(d);
            return;
        }

        DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10, "IN The DESKTOPASSOCIATIONDATAHANDLER.... - Getting the new associations");

        // A missing setting counts as "enabled"; any other value skips detection without cleaning
        // up existing associations.
        wbemEnabled = GlobalSettings.getProperty("wbemEnableState", "enabled");
        if (!wbemEnabled.equals("enabled")) {
            BaseNodeRelationshipHandler.containerDeviceDebug.log(20, "WBEM Protocol Detection skipped (WBEM DISABLED GLOBALLY)  ");
            return;
        }

        // get the hostname
        workingAddress = d.getWorkingAddress();
        // Returning here happens before the lock is taken, so no release is needed.
        if (workingAddress == null) {
            if (BaseNodeRelationshipHandler.containerDeviceDebug.check(10))
                DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10, "DesktopAssociationDataHandler : Working Address is null for device : "
                        + d.getDeviceName());
            return;
        }

        proxyId = d.getWmiProxyID();

        // get WBEM data
        aWBEMConnection = new MxWBEMConnect();

        // skip the device if it does not support WBEM
        if (!d.getIsProtocolSupported(MgmtProtoType_t.WBEM_PROTO)) {
            BaseNodeRelationshipHandler.containerDeviceDebug.log(20, "System does not have wbem ");
            return;
        }

        try {
            aWBEMConnection.setUser(MxNodeSecurityHandler.getWbemUserName(d));
            aWBEMConnection.setPasswd(MxNodeSecurityHandler.getWbemPassword(d));
            aWBEMConnection.setManagedSystem(workingAddress);

            // if a proxy id is set, set it up and determine the connection port
            if (proxyId > 0) {
                wmiProxy = getWmiProxy(proxyId);
                if (wmiProxy != null)
                    proxyIp = wmiProxy.getWmiProxyIP();
                else
                    proxyId = 0;
            }

            if (wmiProxy == null)
                aWBEMConnection.determineConnectionPort();
            else {
                String wmiIP;

                // we are using the wmi proxy so the connection to the wmi proxy is the same as
                // the connection to the managed system
                aWBEMConnection.setProxy(wmiProxy.getWmiProxyIP());
                aWBEMConnection.setPort(wmiProxy.getPort(), true);
                wmiIP = MxWMIIP.getWMIIPFormat(workingAddress);
                // The proxy expects the target host in WMI format followed by the namespace, e.g.
                // the formatted host plus "root/cimv2".
                wmiIP = wmiIP + "root/cimv2";
                aWBEMConnection.determineConnectionPort(wmiIP, wmiProxy.getPort());
            }

            // get the connection handle(CIM client)
            CIMClient cimClient = aWBEMConnection.getConnectHandle();

            // get the system data
            WbemGatherData wbgd = new WbemGatherData();
            // May return null when the class or property is absent, which skips the association
            // step below.
            associatedDeviceSerialNumber = wbgd.getPropertySingleValue(cimClient, aWBEMConnection.getNamespace(), "Win32_SystemEnclosure", "SerialNumber");

            // wait until the write lock is available
            while (!NodeAssociationsManager.isWriteLockForAssociationsAvailable()) {
                Thread.sleep(100);
            }
            haveWriteLock = true;

            // we got the serial number, how about if we do the association thing here
            if (associatedDeviceSerialNumber != null && d.getSerialNumber() != null && !associatedDeviceSerialNumber.trim().equalsIgnoreCase(d.getSerialNumber().trim())) {
                // we have a serial number check if we have a device with this info
                associatedDeviceKey = myNodeRelationshipManager.getAssociatedDeviceKey(associatedDeviceSerialNumber, 12);
                if (associatedDeviceKey != 0) {
                    // Build the associations
                    myNodeRelationships.setTheAssociation(d.getDeviceKey(), associatedDeviceKey, "MgmtProcToDesktop_Ia", false);
                    // store our associations here already
                    myNodeRelationshipManager.update(myNodeRelationships);

                    MxNode associatedDevice = null;
                    try {
                        // On an undefined node associatedDevice stays null, and the enclosure
                        // processing below is skipped.
                        associatedDevice = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(associatedDeviceKey);
                    } catch (MxUndefinedNodeException nodeEx) {
                    }

                    if (associatedDevice != null) {
                        // we have a device
                        getSnmpRequest(associatedDevice);

                        // we have a device, do the device container device determination
                        PbleClassAssociationDataHandler pecadh = new PbleClassAssociationDataHandler(associatedDevice);

                        // get the rack info from the associated bladesystem device
                        pecadh.getRackAttributesFromTheMib();

                        // get the enclosure information from the blade enclosure device
                        pecadh.getCommonEnclosureAttributesAndTopologyFromTheMib();

                        // get the PBLE specific enclosure information
                        pecadh.getServerEnclosureAttributesFromTheMib();

                        // Get the blade item info from PBLE device
                        pecadh.getServerBladeAttributesFromTheMib(true, d.getSerialNumber());

                        // prepare the information reported by the PBLE
                        doRackEnclosureDeviceProcessing(pecadh, d);
                    }

                } else {
                    // not a known device
                    // store the value of the serial number, but do not attempt the association
                    if (associatedDeviceSerialNumber != null && associatedDeviceSerialNumber.trim().length() > 0)
                        d.setSWAttribute(myNodeRelationshipManager.getAssociatedSerialNumberDevicePropertyString(), associatedDeviceSerialNumber);
                }
            }

            aWBEMConnection.disconnect();
            BaseNodeRelationshipHandler.containerDeviceDebug.log(10, "Enclosure Serial Number from WMI/WBEM Association : " + associatedDeviceSerialNumber);
            BaseNodeRelationshipHandler.containerDeviceDebug.log(10, "Device d Serial Number from WMI/WBEM Association : " + d.getSerialNumber());
        } catch (Exception e) {
            // cleanup
            if (aWBEMConnection.getProxy() != null) {
                aWBEMConnection.setProxy(null);
            }
            aWBEMConnection.disconnect();
            BaseNodeRelationshipHandler.containerDeviceDebug.exception(e);
        } finally {
            // update the containing information regardless what happend above
            myNodeRelationshipManager.update(myNodeRelationships);

            // release write lock, when it was taken above
            if (haveWriteLock)
                NodeAssociationsManager.releaseWriteLock();
        }

        DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10, "WBEM enabled device=" + workingAddress + "; proxyIP=" + proxyIp + ": Disc+ID = "
                + (System.currentTimeMillis() - startTime));
    }

    /**
     * Get a wmi proxy object based on its ID
     * 
     * @param id
     *            the wmi proxy id
     * @return the wmi proxy object
     */
    public MxWMIProxy getWmiProxy(long id) {
        MxWMIProxyController wmproxyCtlr = null;
        MxWMIProxy proxy = null;

        // Both a persistence failure and an unknown id return null, which callers treat as "no
        // proxy".
        try {
            wmproxyCtlr = MxWMIProxyController.getDefaultController();
            proxy = wmproxyCtlr.getWMIProxy(id);
        } catch (MxObjectPersistenceException p) {
            // failed retrieving the proxy id
        } catch (MxUndefinedWMIProxyException u) {
            // the proxy does not eist
        }

        return proxy;
    }

    /**
     * loadDeviceAssociations
     * 
     * @param device
     *            the device whose associations are loaded
     * @return NodeAssociations
     */
    public NodeAssociations loadAssociationDataFromDb(MxNode device) {
        Statement myStatement = null;
        Connection myConnection = null;
        ResultSet myResultSet = null;
        int deviceDbKey = device.getDeviceKey();
        NodeAssociations na = new NodeAssociations(deviceDbKey);

        try {
            NodeAssociationsManager.getDefaultManager();

            DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 5, "In Loading Device Associations for " + deviceDbKey);

            // connect to the database, via the connection pool
            myConnection = DatabaseManager.getDefaultDatabase().getConnection("DeviceAssociation.loadDeviceAssociations");
            myStatement = myConnection.createStatement();

            // Only rows where this device is the first key are read, so associations where it
            // appears second are not loaded here.
            myResultSet = myStatement.executeQuery("select * from device_associations where devicekey1=" + deviceDbKey);

            int deviceKey1 = -1, deviceKey2 = -1;

            String associationTypeNumber = null;

            while (myResultSet.next()) {
                deviceKey1 = myResultSet.getInt(1);
                deviceKey2 = myResultSet.getInt(2);
                // getString returns null for a SQL NULL, so a null association type column would
                // throw here.
                associationTypeNumber = myResultSet.getString(3).trim();

                // handle the relation of a desktop to an enclosure
                if (device != null) {
                    // Rows are kept only for desktops; for other types the returned object has no
                    // associations, only the dimension info loaded after.
                    if (device.getDeviceType().equals("Desktop")) {

                        if (associationTypeNumber.equalsIgnoreCase("DesktopToEnclosure")) {
                            // we have a desktop to enclosure association lets add it here
                            if (deviceKey1 == deviceDbKey) {
                                // we have a container, this needs to be reported
                                na.setInContainer(true);
                                na.setParent(deviceKey2);
                                na.setTheAssociation(deviceKey1, deviceKey2, associationTypeNumber, false);

                            }
                        } else if (associationTypeNumber.equalsIgnoreCase("MgmtProcToDesktop_Ia")) {
                            if (deviceKey1 == deviceDbKey) {
                                na.setTheAssociation(deviceKey1, deviceKey2, associationTypeNumber, false);
                            }
                        }
                    }
                }
            }

            // ALWAYS close all recordsets, and statements when done with them
            myResultSet.close();
            myStatement.close();
            myResultSet = null;
            myStatement = null;

            if (BaseNodeRelationshipHandler.containerDeviceDebug.check(10)) {
                DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10, "loaded, In container flag is now " + na.inContainer() + " parent " + na.getParent());
            }
        } catch (NodeAssociationsPersistenceException nape) {
            DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 5, "A Node Associations Persistence Exception: " + nape);
        } catch (SQLException myException) {
            DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 5, "Failed to get the vector of devices that have associations " + myException);
            return null;
        } finally {
            // Runs even after a failure, so the pooled connection is returned; the statement and
            // result set are passed as null once closed normally.
            myNodeRelationshipManager.releaseConnections(myConnection, myStatement, myResultSet);
        }

        // Dimension info is merged and the result stored only when the query succeeded.
        na = myNodeRelationshipManager.loadDeviceDimensionInfo(deviceDbKey, na);

        myNodeRelationshipManager.update(na);

        return na;

    } // end method

    public void doRackEnclosureDeviceProcessing(PbleClassAssociationDataHandler pecadh, MxNode d) {
        try {
            // Blade position data is tied to the associated device's serial number, so without one
            // nothing is recorded.
            if (associatedDeviceSerialNumber == null || associatedDeviceSerialNumber.equals("")) {
                // can't create relation where blade
                // items are associated unless we
                // have the serial number of the
                // associated device
                return;
            }

            DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 35, "DesktopADH : In rackEnclosure Device Processing");

            myNodeRelationships.setSlotNumber(pecadh.getBladeSlot());
            myNodeRelationships.setMmHeight(pecadh.getBladeHeight());
            myNodeRelationships.setMmWidth(pecadh.getBladeWidth());
            myNodeRelationships.setMmDepth(pecadh.getBladeDepth());
            myNodeRelationships.setNumBladeSlotsUsed(pecadh.getBladeSlotsUsed());
            myNodeRelationships.setNumBladeSlotsUsedXDir(pecadh.getBladeSlotsUsedXDir());
            myNodeRelationships.setNumBladeSlotsUsedYDir(pecadh.getBladeSlotsUsedYDir());
            myNodeRelationships.setSource(associationType);

            DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 35, "DesktopADH : Finished storing blade attributes");

            // enclosure information
            if (pecadh.getServerEnclosureIndex() != -1) {
                DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 35, "DesktopADH : Before storing enclosure information" + pecadh.getServerEnclosureIndex());

                NodeAssociations theEnclNodeAssociations = getEnclosureInformation(pecadh.getContainerEnclosureInformation(), pecadh.getRackName(), pecadh.getRuid());

                if (theEnclNodeAssociations != null) {
                    int myDeviceKey = device.getDeviceKey();
                    int theEnclDeviceKey = theEnclNodeAssociations.getDeviceKey();

                    DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10, "The encl device is " + theEnclDeviceKey);
                    DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 10, "Slot number for myNodeRelationships in storeenclosureinformation is "
                            + myNodeRelationships.getSlotNumber());
                    // A slot of -1 means no slot was found; the desktop is then not placed in the
                    // enclosure, but the enclosure capacity is still updated.
                    if (myNodeRelationships.getSlotNumber() != -1) {
                        // Clears whatever previously occupied this slot so two devices never claim
                        // it.
                        removeOldAssociationsFromThisSlot(myDeviceKey, theEnclDeviceKey);
                        myNodeRelationships.setTheAssociation(myDeviceKey, theEnclDeviceKey, "DesktopToEnclosure", false);
                        addDeviceToTopologyTree(theEnclNodeAssociations, myDeviceKey);
                        myNodeRelationships.setInContainer(true);
                        myNodeRelationships.setParent(theEnclDeviceKey);
                    }

                    theEnclNodeAssociations.setMaxNumItems(pecadh.getMaxNumBlades());
                    theEnclNodeAssociations.setMaxNumItemsXDir(pecadh.getMaxNumBladesXDir());
                    theEnclNodeAssociations.setMaxNumItemsYDir(pecadh.getMaxNumBladesYDir());
                    theEnclNodeAssociations.setSource("Enclosure");

                    // Update it after we are done with updating all of its relations with children and parent
                    myNodeRelationshipManager.update(theEnclNodeAssociations);

                    // Updating the information gathered about the association blade as
                    // blade information is updated in the
                    // nodeRelationships
                    myNodeRelationshipManager.update(myNodeRelationships);
                }
                DebugOutput.log(BaseNodeRelationshipHandler.containerDeviceDebug, 35, "DesktopADH : after storing enclosure and rack information");
            }
        } catch (Exception e) {
            BaseNodeRelationshipHandler.containerDeviceDebug.exception(e);
        }

    } // end doRackEnclosureDeviceProcessing

    public SnmpRequest getSnmpRequest(MxNode d) {
        // Only clears the node's cached SNMP request data; the returned request is not used by the
        // caller.
        SnmpRequest snmpReq = new SnmpRequest(d);
        snmpReq.clearSnmpReqInfo();
        return snmpReq;
    }

    public void setAssociationType(String associationType) {
        this.associationType = associationType;
    }

    public void cleanUpAssociationData(MxNode d) {
        // delete the MgmtProcToDesktop_Ia association
        myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(d.getDeviceKey(), "MgmtProcToDesktop_Ia");

        // if we had an assoction with an enclosure make sure to delet that one as well
        Vector v = myNodeRelationshipManager.getAssociatedDevicesUsingATNs("DesktopToEnclosure");
        myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(d.getDeviceKey(), "DesktopToEnclosure");
        // Uses the current associationType, which is "" unless setAssociationType was called
        // first.
        myNodeRelationshipManager.deleteDimensionInformation(d.getDeviceKey(), associationType);
        int i;
        // Every device that had any desktop-to-enclosure association is reset, not only the ones
        // linked to this desktop.
        for (i = 0; i < v.size(); i++) {
            myNodeRelationshipManager.resetDeviceAssociations(((Integer) v.elementAt(i)).intValue());
        }
    }

}
