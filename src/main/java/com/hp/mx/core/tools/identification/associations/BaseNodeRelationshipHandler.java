package com.hp.mx.core.tools.identification.associations;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

/**
 * The base of the association (node relationship) handlers that the NodeRelationships plug-in
 * files name. A handler is made for one device: it holds the device, the association store, the
 * device's own associations from that store and an SNMP helper that asks the device.
 */
public abstract class BaseNodeRelationshipHandler {

    /** The debug subsystem of the container device (rack, enclosure, blade) handling. */
    public static DebugSubsystem containerDeviceDebug = DebugOutput.getDebugSubsystem("ContainerDevice",
            "Rack, enclosure and blade associations: 10 for the steps, 45 for every SNMP object");

    /** The device this handler works on. */
    protected MxNode device = null;

    /** The association store. */
    protected NodeAssociationsManager myNodeRelationshipManager = null;

    /** The associations of the device, as the store holds them. */
    protected NodeAssociations myNodeRelationships = null;

    /** Asks the device over SNMP. */
    protected SnmpProtocolDataHandler snmpPdh = null;

    /**
     * Makes a handler for the device. A null device gives a handler without associations or
     * SNMP helper.
     */
    public BaseNodeRelationshipHandler(MxNode d) {
        // this() sets the store first, because the device's associations are looked up in it.
        this();
        device = d;
        if (d != null) {
            snmpPdh = new SnmpProtocolDataHandler(d);
            // When the store could not be had, myNodeRelationships stays null even with a device.
            if (myNodeRelationshipManager != null) {
                // The store is keyed by the device key as an Integer.
                myNodeRelationships = myNodeRelationshipManager.getNodeAssociations(new Integer(d.getDeviceKey()));
            }
        }
    }

    /**
     * Makes a handler that is not bound to a device; only the store is set.
     */
    public BaseNodeRelationshipHandler() {
        try {
            // A failure is only logged, and the handler then has no store.
            myNodeRelationshipManager = NodeAssociationsManager.getDefaultManager();
        } catch (Exception e) {
            containerDeviceDebug.exception(e);
        }
    }

    /**
     * Finds the associations of the device and stores them; a device that is not of the type
     * the handler deals with loses the associations the handler made.
     */
    public abstract void getAssociationData(MxNode device, DeviceIdentificationData idInfo);

    /** Sets the association type (the plug-in's handler name) the handler records as source. */
    public abstract void setAssociationType(String associationType);

    /** Loads what the handler stored for the device back from the database. */
    public abstract NodeAssociations loadAssociationDataFromDb(MxNode device);

    /** Removes the associations the handler made for the device. */
    public abstract void cleanUpAssociationData(MxNode device);
}
