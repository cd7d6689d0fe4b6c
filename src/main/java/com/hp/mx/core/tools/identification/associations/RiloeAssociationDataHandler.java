/*
 * Finds the server that a management processor node is attached to and records the link as a
 * MgmtProcToServer_Rcc or MgmtProcToServer_Rib association. It can also load and delete those
 * associations. getAssociationData runs a chain of checks: device type, model text, the global
 * SNMP setting, SNMP support, working address and an SNMP probe. Some failures clear the stored
 * associations through cleanUpAssociationData, while others just return. Only when every check
 * passes does it read SNMP values, look up nodes and pass myNodeRelationships to
 * myNodeRelationshipManager.update. loadAssociationDataFromDb rebuilds a NodeAssociations for one
 * device from the device_associations table and hands it to the same manager.
 */
package com.hp.mx.core.tools.identification.associations;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.nodemanager.MgmtProtoType_t;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.nodemanager.NodeAssociations;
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

/**
 * <p>RiloeAssociationDataHandler class.</p>
 */
public class RiloeAssociationDataHandler extends SnmpSm2MibHandler {
    /**
     * <p>Constructor for RiloeAssociationDataHandler.</p>
     *
     * @param d a {@link com.hp.mx.core.nodemanager.MxNode} object.
     */
    public RiloeAssociationDataHandler(MxNode d) {
        super(d);
    }

    /** {@inheritDoc} */
    public void getAssociationData(MxNode device, DeviceIdentificationData idInfo) {
        int ribLoc = 0;
        String theRibSerialNo = null;
        String systemUuid = null;
        int associatedDeviceKey = 0;
        DebugOutput.log(containerDeviceDebug, 10,
                "IN The RILOEASSOCIATIONDATAHANDLER....");
        // A node whose type is not exactly MgmtProc loses its RIB and RCC associations. Returning
        // here also skips the final update.
        if (!device.getDeviceType().equals("MgmtProc")) {
            DebugOutput.log(containerDeviceDebug, 10,
                    "IN The RILOEASSOCIATIONDATAHANDLER.... - Cleaning up the associations");
            cleanUpAssociationData(device);
            return;
        }
        // Integrated Lights-Out and RILOE II models are cleaned up and skipped
        if ((device.getModel().toLowerCase().indexOf("integrated lights-out") != -1)
                || (device.getModel().toLowerCase().indexOf("remote insight lights-out edition ii") != -1)) {
            // The match is case-insensitive and works on substrings, so any model text containing
            // either phrase, in any letter case, takes this path.
            DebugOutput.log(containerDeviceDebug, 10,
                    "IN The RILOEASSOCIATIONDATAHANDLER.... - Cleaning up the associations");
            cleanUpAssociationData(device);
            return;
        }

        // A missing setting defaults to checked, so only an explicit other value disables SNMP.
        // Unlike the type and model checks above, this skip and the two below leave existing
        // associations untouched.
        String snmpEnabled = GlobalSettings.getProperty("snmp_check_state", "checked");
        if (!snmpEnabled.equals("checked")) {
            DebugOutput.log(IdentificationComponent.identificationDebug,
                    20, "Riloe Association skipped (SNMP DISABLED GLOBALLY) on " + device.getDeviceName());
            return;
        }

        if (!device.getIsProtocolSupported(MgmtProtoType_t.SNMP_PROTO)) {
            DebugOutput.log(IdentificationComponent.identificationDebug,
                    20, "Riloe Association skipped ; snmp not detected on " + device.getDeviceName());
            return;
        }
        DebugOutput.log(containerDeviceDebug, 10,
                "IN The RILOEASSOCIATIONDATAHANDLER.... - Getting the new associations");
        String workingAddress = device.getWorkingAddress();
        if (workingAddress == null) {
            DebugOutput.log(containerDeviceDebug, 10, "    RiloeAssociationDataHandler : Working Address is null for device : " + device.getDeviceName());
            return;
        }
        // This could be an iLo/riLoe
        if (isThisDeviceAnIloRiloe()) {
            // This probe reads SNMP, which is why it runs only after SNMP has been confirmed as
            // enabled and supported.
            DebugOutput.log(containerDeviceDebug, 10,
                    "    IN The RILOEASSOCIATIONDATAHANDLER.... - Cleaning up the associations");
            cleanUpAssociationData(device);
            return;
        }
        // ribLoc is read before the branch because it chooses the RIB path and is also logged at
        // the end. When hasARib is false, ribLoc has no effect on which association is made.
        ribLoc = snmpPdh.getIntValueFromMib("1.3.6.1.4.1.232.9.2.2.10.0[1]", true);
        boolean hasARib = device.checkMibStatusArrayForMib(9);
        DebugOutput.log(containerDeviceDebug, 10, "    hasARib = " + hasARib);
        if (!hasARib) {
            // Get all nodes that have a property named "compaq.Devices.associatedIpAddress"
            // of the same value as the working address of this riloe node.
            List listOfAssociatedDeviceKeys = MxNodeController.getDefaultControllerNoEx()
                    .getListOfNodesThatHaveThisProperty("compaq.Devices.associatedIpAddress",
                            workingAddress);
            // Each non-zero key in the list gets an Rcc association from this device. The list
            // elements are expected to be Integer, because of the cast.
            Iterator iter = listOfAssociatedDeviceKeys.iterator();
            while (iter.hasNext()) {
                associatedDeviceKey = ((Integer)iter.next()).intValue();
                if (associatedDeviceKey != 0) // It has a server attached
                {
                    myNodeRelationships.setTheAssociation(device.getDeviceKey(), associatedDeviceKey,
                            "MgmtProcToServer_Rcc", true);
                }
            }
        }
        else if ((ribLoc == 2) || (ribLoc == 3))
        {
            // This serial number is only written to the debug log in this method.
            theRibSerialNo = snmpPdh.getStrValueFromMib("1.3.6.1.4.1.232.9.2.2.15.0[1]", true);

            if (containerDeviceDebug.check(10)) {
                DebugOutput.log(containerDeviceDebug, 10, "    theRibSerialNo = " + theRibSerialNo);
            }
            systemUuid = snmpPdh.getStrValueFromMib("1.3.6.1.4.1.232.11.2.10.3.0[1]", true);
            if (containerDeviceDebug.check(10)) {
                DebugOutput.log(containerDeviceDebug, 10,
                        "    systemUuid = " + systemUuid);
            }
            // The UUID route is taken when the string is non-null and isValidUuid accepts it. If
            // no node matches, or the lookup throws MxUndefinedNodeException, associatedDeviceKey
            // stays 0 and the serial-number route is not tried.
            if ((systemUuid != null) && isValidUuid(systemUuid)) {
                // we got a good uuid, determine associated device with uuid.
                MxNode hostServer = null;
                try {
                    hostServer = MxNodeController.getDefaultControllerNoEx()
                            .getNodeByAgentUUID(systemUuid);
                } catch (MxUndefinedNodeException ex) {
                    hostServer = null;
                }
                if (hostServer != null) {
                    associatedDeviceKey = hostServer.getDeviceKey();
                    DebugOutput.log(containerDeviceDebug, 10, "    RILOEASSOCIATIONDATAHANDLER..... The associated device key (via UUID): " + associatedDeviceKey + " for RIB " + device.getDeviceName());
                }
            }
            else // let see if we got an serial no.
            {
                String theCpqSiSysSerialNo = snmpPdh.getStrValueFromMib("1.3.6.1.4.1.232.2.2.2.1.0[1]", true);
                DebugOutput.log(containerDeviceDebug, 10, "    theCpqSiSysSerialNo = " + theCpqSiSysSerialNo);
                // A null, empty or all-blank serial skips the lookup, so associatedDeviceKey stays
                // 0 and no Rib association is made.
                if ((theCpqSiSysSerialNo != null) && (theCpqSiSysSerialNo.trim().length() > 0)) {
                    // Look up the device associated with this serial number.
                    associatedDeviceKey = myNodeRelationshipManager
                            .getAssociatedDeviceKey(theCpqSiSysSerialNo);
                    if (containerDeviceDebug.check(10)) {
                        DebugOutput.log(containerDeviceDebug, 10, "    RILOEASSOCIATIONDATAHANDLER..... The associated device key : " + associatedDeviceKey + " for device " + device.getDeviceName());
                    }
                }
            }
            if (containerDeviceDebug.check(10)) {
                DebugOutput.log(containerDeviceDebug, 10, "    associatedDeviceKey = " + associatedDeviceKey);
            }
            if (associatedDeviceKey != 0) // It has a server attached
            {
                myNodeRelationships.setTheAssociation(device.getDeviceKey(), associatedDeviceKey,
                        "MgmtProcToServer_Rib", true);
            }
        }
        if (containerDeviceDebug.check(10)) {
            DebugOutput.log(containerDeviceDebug, 10, "    SnmpDevId " + device.getDeviceName() + " rib " + ribLoc);
        }
        // This also runs when hasARib is true but ribLoc is neither 2 nor 3. In that case no
        // association was added before the update.
        myNodeRelationshipManager.update(myNodeRelationships);
    }

    // A UUID that parses as an integer is treated as invalid.
    private boolean isValidUuid(String systemUuid) {
        // Trimming first lets padded numbers parse. For example, " 0 " or "12345" parse as Integer
        // and give false. Text with letters or dashes, or "9999999999", which exceeds the int
        // range, throws NumberFormatException and gives true.
        systemUuid = systemUuid.trim();
        try {
            Integer intUuid = new Integer(systemUuid);
            if (intUuid.intValue() == 0) return false;
            else return false;
        } catch (NumberFormatException ex) {
            return true;
        }

    }

    /** {@inheritDoc} */
    public NodeAssociations loadAssociationDataFromDb(MxNode device) {
        Statement myStatement = null;
        Connection myConnection = null;
        ResultSet myResultSet = null;
        int deviceDbKey = device.getDeviceKey();
        NodeAssociations na = new NodeAssociations(deviceDbKey);
        try {
            DebugOutput.log(containerDeviceDebug, 5, "In Loading Device Associations for " + deviceDbKey);
            myConnection = DatabaseManager.getDefaultDatabase().getConnection(
                    "DeviceAssociation.loadDeviceAssociations"); // get a connection
            myStatement = myConnection.createStatement();
            // Only rows where this device is devicekey1 are fetched. Columns are read by position:
            // 1 and 2 are the two device keys, and 3 is the association type.
            myResultSet = myStatement
                    .executeQuery("select * from device_associations where devicekey1=" + deviceDbKey);

            int deviceKey1 = -1;
            int deviceKey2 = -1;
            String associationTypeNumber = null;
            while (myResultSet.next()) {
                deviceKey1 = myResultSet.getInt(1);
                deviceKey2 = myResultSet.getInt(2);
                // Trimming removes padding from the type column so that the comparisons below
                // match.
                associationTypeNumber = myResultSet.getString(3).trim();

                // Rows are kept only for a MgmtProc device and only for the two MgmtProcToServer
                // types. The types are compared ignoring case but stored with the fixed spelling
                // used here, and any other row is dropped.
                if ((device != null) && device.getDeviceType().equals("MgmtProc")) {
                    if (associationTypeNumber.equalsIgnoreCase("MgmtProcToServer_Rib")) {
                        if (deviceKey1 == deviceDbKey) {
                            na.setTheAssociation(deviceKey1, deviceKey2, "MgmtProcToServer_Rib", false);
                        }
                    }
                    else if (associationTypeNumber.equalsIgnoreCase("MgmtProcToServer_Rcc")) {
                        if (deviceKey1 == deviceDbKey) {
                            na.setTheAssociation(deviceKey1, deviceKey2, "MgmtProcToServer_Rcc", false);
                        }
                    }
                }
            }
            // After a successful read the result set and statement are closed and nulled here, so
            // releaseConnections in the finally block receives null for them. After an
            // SQLException they are still set and are passed to it.
            myResultSet.close();
            myStatement.close();
            myResultSet = null;
            myStatement = null;
            if (containerDeviceDebug.check(10)) {
                DebugOutput.log(containerDeviceDebug, 10, "loaded, In container flag is now " + na.inContainer() + " parent " + na.getParent());
            }
        } catch (SQLException myException) {
            DebugOutput.log(containerDeviceDebug, 5, "Failed to get the vector of devices that have associations " + myException);
            // Callers receive null on a database error. The finally block still releases
            // resources, and the manager is left unchanged.
            return null;
        } finally {
            myNodeRelationshipManager.releaseConnections(myConnection, myStatement, myResultSet);
        }

        // The manager is updated only when the query succeeded.
        myNodeRelationshipManager.update(na);
        return na;
    }

    /** {@inheritDoc} */
    public void setAssociationType(String associationType) {this.associationType = associationType;
}

    /**
     * Holds whatever setAssociationType was given, and starts as an empty string.
     */
    private String associationType = "";

    // Removes this device's RIB and RCC associations.
    /** {@inheritDoc} */
    public void cleanUpAssociationData(MxNode device) {

        // The two association types are deleted one after the other for this device key. This
        // method makes no update call of its own.
        myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(device.getDeviceKey(),
                "MgmtProcToServer_Rib");

        myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(device.getDeviceKey(),
                "MgmtProcToServer_Rcc");
    }

    // Checking to see if this device is a iloRiloe.
    // When this is an iloRiloe, we are not supposed to get associations /
    // determine a parent for it.
    /** {@inheritDoc} */
    public boolean isThisDeviceAnIloRiloe() {
        // The value comes through the same snmpPdh reader, with the same flag, as the other reads
        // in this class. Any value other than 5 or 6, such as 0 or 2, gives false.
        int isThisAnIloRiloe = snmpPdh.getIntValueFromMib("1.3.6.1.4.1.232.9.2.2.21.0[1]", true);

        // Only the values 5 and 6 mean this is an iloRiloe.
        if (!((isThisAnIloRiloe == 5) || (isThisAnIloRiloe == 6))) return false;

        return true;
    }
}
