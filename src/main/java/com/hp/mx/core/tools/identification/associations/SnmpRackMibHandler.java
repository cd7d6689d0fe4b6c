/*
 * Reads rack, enclosure, server-blade and switch values from SNMP tables into fields that callers
 * read through getters, and leaves the association steps to subclasses. Each walk method loads a
 * column list into the shared snmpPdh.snmpReq and repeats a get-next. On each pass it reads every
 * column by id and checks the first column's OID prefix to see that the walk is still inside its
 * table. It then reloads the request with the returned OIDs, so the next get-next moves one row
 * on. A missing or error varbind, or an OID outside the table, ends the walk. Every walk rewrites
 * the same request object, so walks must run one after another and never interleave.
 */
package com.hp.mx.core.tools.identification.associations;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.protocol.snmp.SnmpResponse;
import com.hp.mx.core.protocol.snmp.SnmpResponseVarBind;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.utilities.DebugOutput;

import java.util.Vector;

/**
 * Abstract base whose walk methods fill the fields below from the inherited snmpPdh request and
 * log through the inherited containerDeviceDebug and device members; building, storing, loading
 * and cleaning up the associations is declared abstract for subclasses.
 */
public abstract class SnmpRackMibHandler extends RackEnclosureTopologyHandler {
    /**
     * Holds the rack name from the last in-table row of the rack walk, with "unknown" in any case
     * stored as an empty string; it stays null until getRackAttributesFromTheMib reads a row.
     */
    private String rackName = null;
    /**
     * Filled from the second rack column in the same pass as rackName, with the same "unknown" to
     * empty-string rule.
     */
    private String rUid = null;

    /**
     * Only assigned when getServerBladeAttributesFromTheMib runs with getSerialNumber true; it
     * holds the serial number of the last row compared, whether or not that row matched.
     */
    private String bladeSerialNumber = null;

    /**
     * Like bladeSerialNumber, this is set only in serial-matching mode, from the row last
     * compared.
     */
    private String bladeUUID = null;
    /**
     * Slot and size values stay -1 until the blade walk accepts a row, so -1 from a getter means
     * no row was taken.
     */
    private int bladeSlot = -1;
    private int bladeHeight = -1;
    private int bladeWidth = -1;
    private int bladeDepth = -1;
    /**
     * The defaults of 0 blades, 0 in X and 1 in Y are the same values the enclosure walk writes
     * when the X or Y column has run out of its table.
     */
    private int maxNumBlades = 0;
    private int maxNumBladesXDir = 0;
    private int maxNumBladesYDir = 1;
    /**
     * The used-slot counts start at 1, and the blade walk keeps the current value whenever the MIB
     * reports -1 or 0.
     */
    private int bladeSlotsUsed = 1;
    private int bladeSlotsUsedXDir = 1;
    private int bladeSlotsUsedYDir = 1;
    private int switchesPresent = 0;
    /**
     * The switch walk only ever sets these flags to true, so once a side is seen it stays true for
     * the life of this object.
     */
    private boolean leftSwitchPresent = false;
    private boolean rightSwitchPresent = false;
    /**
     * Is 0 after a present left-side switch row and 9999 after a present right-side row; -1 means
     * neither was seen, and when both are present the later matching row decides.
     */
    private int switchSlot = -1;
    /**
     * Each element is one enclosure row as an 11-entry Vector in the fixed order built in
     * getCommonEnclosureAttributesAndTopologyFromTheMib; rows are only appended, never removed
     * here, so a second walk adds its rows after the first walk's rows.
     */
    private Vector topology = new Vector();
    /**
     * Position of the last row whose server-blades flag came out "true", counted among the rows
     * added by the latest enclosure walk; it stays -1 if no such row was found.
     */
    private int serverEnclosureIndex = -1;


    /**
     * Only hands the node to the superclass; no SNMP traffic happens until a walk method is
     * called.
     */
    public SnmpRackMibHandler(MxNode hNode) {
        super(hNode);
    }


    /**
     * Walks the two rack columns row by row and overwrites rackName and rUid on every row, so the
     * values left are those of the last in-table row. For example, a single row "Rack1" /
     * "Unknown" leaves rackName "Rack1" and rUid "".
     */
    public void getRackAttributesFromTheMib() {
        boolean endOfTable = false;
        String rackNameOID = null;
        String rUidOID = null;

        // Get the rack information
        snmpPdh.snmpReq.setAsn1Numbers("1.3.6.1.4.1.232.22.2.2.1.1.2[0],1.3.6.1.4.1.232.22.2.2.1.1.3[1]");

        // endOfTable is not set inside this loop; it ends only through one of its breaks.
        while (!endOfTable) {
            // The get-next starts from whatever OIDs the request currently holds: on the first
            // pass the column roots set above, on later passes the OIDs returned for the previous
            // row.
            snmpPdh.snmpReq.SnmpGetNext();
            SnmpResponse curResp = snmpPdh.snmpReq.getResponseVarbinds();
            SnmpResponseVarBind vb = curResp.findById(0);
            if (vb == null || vb.isError()) {
                break;
            }
            // The returned OID is kept because it becomes the starting point of the next get-next.
            rackNameOID = vb.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, "The RACK Name OID : " + rackNameOID);
            }

            // Both columns must be present; if the second is missing, the walk stops before the
            // row is used, so a row is never half applied.
            SnmpResponseVarBind vb2 = curResp.findById(1);
            if (vb2 == null || vb2.isError()) {
                break;
            }
            rUidOID = vb2.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, " The RUID OID : " + rUidOID);
            }


            // The trailing dot demands an index after the column root, so an OID that has moved on
            // to the next column, such as one under ...1.1.3, fails the test and ends the walk.
            if (rackNameOID.startsWith("1.3.6.1.4.1.232.22.2.2.1.1.2.")) {
                rackName = vb.getValue();
                // Only the comparison uses the trimmed text; any other value is stored as
                // returned, spaces included.
                if (rackName.trim().equalsIgnoreCase("unknown")) {
                    rackName = "";
                }
                if (containerDeviceDebug.check(10)) {
                    DebugOutput.log(containerDeviceDebug, 10,"Rack Name for device " + this.device.getDeviceName() + " is " + this.rackName);
                }

                rUid = vb2.getValue();
                if (rUid.trim().equalsIgnoreCase("unknown")) {
                    rUid = "";
                }
                if (containerDeviceDebug.check(10)) {
                    DebugOutput.log(containerDeviceDebug, 10,"RUID for device " + this.device.getDeviceName() + " is " + this.rUid);
                }

                // Clearing before re-adding matters: the new varbinds reuse ids "0" and "1", which
                // the next pass reads through findById.
                snmpPdh.snmpReq.clearSnmpReqInfo();
                snmpPdh.snmpReq.addSnmpGetVarbind(rackNameOID, "0");
                snmpPdh.snmpReq.addSnmpGetVarbind(rUidOID, "1");
            } else {
                // The first OID outside the rack table ends the walk, leaving the values of the
                // last in-table row in place.
                break;
            }
        } // End While loop

    } //end getRackAttributesFromTheMib


    /**
     * Subclass step that receives the server node and its identification data; this class only
     * declares it.
     */
    public abstract void getAssociationData(MxNode serverNodeObject, DeviceIdentificationData serverDeviceDataObject);




    /**
     * Walks the enclosure table over eleven columns and appends one Vector per in-table row to
     * topology, recording serverEnclosureIndex along the way. The walk reads all eleven columns
     * before anything is stored, so any missing or error varbind ends it without adding a partial
     * row.
     */
    public void getCommonEnclosureAttributesAndTopologyFromTheMib() {
        boolean endOfTable = false;

        String enclSerNoOID = null;
        String enclNameOID = null;
        String leftNgbrNameOID = null;
        String rgtNgbrNameOID = null;
        String hasSrvrBladesOID = null;
        String hasPwrBladesOID = null;
        String leftNgbrSerNoOID = null;
        String rgtNgbrSerNoOID = null;
        String enclUidOID = null;
        String leftNgbrUidOID = null;
        String rgtNgbrUidOID = null;
        // Counts the rows appended by this call, so before the append it equals the index the
        // current row will have among them; it restarts at 0 on each call even though topology
        // keeps older rows.
        int counter = 0;

        // Get the common enclosure associations information
        snmpPdh.snmpReq.setAsn1Numbers("1.3.6.1.4.1.232.22.2.3.1.1.1.7[0],1.3.6.1.4.1.232.22.2.3.1.1.1.9[1],1.3.6.1.4.1.232.22.2.3.1.1.1.10[2],1.3.6.1.4.1.232.22.2.3.1.1.1.11[3],1.3.6.1.4.1.232.22.2.3.1.1.1.17[4],1.3.6.1.4.1.232.22.2.3.1.1.1.18[5],1.3.6.1.4.1.232.22.2.3.1.1.1.24[6],1.3.6.1.4.1.232.22.2.3.1.1.1.25[7],1.3.6.1.4.1.232.22.2.3.1.1.1.30[8],1.3.6.1.4.1.232.22.2.3.1.1.1.31[9],1.3.6.1.4.1.232.22.2.3.1.1.1.32[10]");
        int val = 0;

        // As in the other walks, the loop is left only through a break.
        while (!endOfTable) {
            snmpPdh.snmpReq.SnmpGetNext();

            SnmpResponse curResp = snmpPdh.snmpReq.getResponseVarbinds();
            SnmpResponseVarBind vb0 = curResp.findById(0);
            if (vb0 == null || vb0.isError()) {
                break;
            }
            enclSerNoOID = vb0.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, "The Enclosure Serial NO. OID : " + enclSerNoOID);
            }
            // Each later column is checked the same way; the ids 0 to 10 must follow the bracketed
            // order in the column list above, or values would land in the wrong slots.
            SnmpResponseVarBind vb1 = curResp.findById(1);
            if (vb1 == null || vb1.isError()) {
                break;
            }
            enclNameOID = vb1.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, " The Enclosure Name OID : " + enclNameOID);
            }
            SnmpResponseVarBind vb2 = curResp.findById(2);
            if (vb2 == null || vb2.isError()) {
                break;
            }
            leftNgbrNameOID = vb2.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, " The Left Neighbor Name OID : " + leftNgbrNameOID);
            }
            SnmpResponseVarBind vb3 = curResp.findById(3);
            if (vb3 == null || vb3.isError()) {
                break;
            }
            rgtNgbrNameOID = vb3.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, " The Right Neighbor Name OID : " + rgtNgbrNameOID);
            }
            SnmpResponseVarBind vb4 = curResp.findById(4);
            if (vb4 == null || vb4.isError()) {
                break;
            }
            hasSrvrBladesOID = vb4.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, "The HasServerBlades OID : " + hasSrvrBladesOID);
            }
            SnmpResponseVarBind vb5 = curResp.findById(5);
            if (vb5 == null || vb5.isError()) {
                break;
            }
            hasPwrBladesOID = vb5.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, " The HasPowerSupplyBlades OID : " + hasPwrBladesOID);
            }

            SnmpResponseVarBind vb6 = curResp.findById(6);
            if (vb6 == null || vb6.isError()) {
                break;
            }
            leftNgbrSerNoOID = vb6.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, " The Left Neighbor Serial Number OID : " + leftNgbrSerNoOID);
            }
            SnmpResponseVarBind vb7 = curResp.findById(7);
            if (vb7 == null || vb7.isError()) {
                break;
            }
            rgtNgbrSerNoOID = vb7.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, " The Right Neighbor Serial Number OID : " + rgtNgbrSerNoOID);
            }
            SnmpResponseVarBind vb8 = curResp.findById(8);
            if (vb8 == null || vb8.isError()) {
                break;
            }
            enclUidOID = vb8.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, " The Enclosure UUID OID : " + enclUidOID);
            }
            SnmpResponseVarBind vb9 = curResp.findById(9);
            if (vb9 == null || vb9.isError()) {
                break;
            }
            leftNgbrUidOID = vb9.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, " The Left Neighbor UUID OID : " + leftNgbrUidOID);
            }
            SnmpResponseVarBind vb10 = curResp.findById(10);
            if (vb10 == null || vb10.isError()) {
                break;
            }
            rgtNgbrUidOID = vb10.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, " The Right Neighbor UUID OID : " + rgtNgbrUidOID);
            }

            // Only the serial-number column is prefix-checked to decide whether this is still a
            // table row; the other ten columns are trusted to follow it.
            if (enclSerNoOID.startsWith("1.3.6.1.4.1.232.22.2.3.1.1.1.7.")) {
                // Entry order is fixed: 0 enclosure UUID, 1 name, 2 left neighbour name, 3 right
                // neighbour name, 4 has-server-blades flag, 5 has-power-blades flag, 6 left
                // neighbour UUID, 7 right neighbour UUID, 8 serial number, 9 left neighbour
                // serial, 10 right neighbour serial.
                Vector tplgy = new Vector();

                String encSerNo = vb0.getValue();
                String encLeftSerNo = vb6.getValue();
                String encRgtSerNo = vb7.getValue();

                String enclosureUuid = vb8.getValue();
                // A UUID is kept only when it is non-null, its trimmed length is at least 10 and
                // it is not "unknown"; for example "12345" gives "". A kept value is stored
                // untrimmed.
                if (enclosureUuid != null && enclosureUuid.trim().length() > 0 &&
                    enclosureUuid.trim().length() >= 10 && !enclosureUuid.trim().equalsIgnoreCase("unknown")) {
                    tplgy.add(enclosureUuid);
                } else {
                    tplgy.add("");
                }
                if (containerDeviceDebug.check(10)) {
                    DebugOutput.log(containerDeviceDebug, 10,
                        "Enclosure Serial NUmber/Uuid for device " + this.device.getDeviceName() + " is " + tplgy.elementAt(0));
                }

                String enclosureName = vb1.getValue();
                // A null name or "unknown" becomes "", so entry 1 is never null.
                if (enclosureName != null && !enclosureName.trim().equalsIgnoreCase("unknown")) {
                    tplgy.add(vb1.getValue());
                } else {
                    tplgy.add("");
                }
                if (containerDeviceDebug.check(10)) {
                    DebugOutput.log(containerDeviceDebug, 10,
                        "Enclosure Name for device " + this.device.getDeviceName() + " is " + tplgy.elementAt(1));
                }

                // Neighbour names go in as returned, with no "unknown" or empty-string
                // replacement.
                tplgy.add(vb2.getValue());
                if (containerDeviceDebug.check(10)) {
                    DebugOutput.log(containerDeviceDebug, 10,
                        "Left Neighbor Name for device " + this.device.getDeviceName() + " is " + tplgy.elementAt(2));
                }
                tplgy.add(vb3.getValue());
                if (containerDeviceDebug.check(10)) {
                    DebugOutput.log(containerDeviceDebug, 10,
                        "Right Neighbor Name for device " + this.device.getDeviceName() + " is " + tplgy.elementAt(3));
                }
                // The flag is stored as text: 1 gives "false", and any other value, 0 included,
                // gives "true" and records this row's position. For example, values 1, 2, 1 on
                // three rows leave serverEnclosureIndex at 1, and values 2, 2 leave it at 1
                // because the later row overwrites.
                val = vb4.getIntValue();
                if (val == 1) {
                    tplgy.add("false");
                } else {
                    tplgy.add("true");
                    serverEnclosureIndex = counter;
                    if (containerDeviceDebug.check(10)) {
                        DebugOutput.log(containerDeviceDebug, 10,
                            "SERVER ENCLOSURE INDEX :  " + serverEnclosureIndex);
                    }
                }
                if (containerDeviceDebug.check(10)) {
                    DebugOutput.log(containerDeviceDebug, 10,
                        "Has Server Blades value  for device " + this.device.getDeviceName() + " is " + tplgy.elementAt(4));
                }
                val = vb5.getIntValue();
                // The opposite test from the server-blades column: only 2 gives "true", and
                // everything else gives "false".
                if (val == 2) {
                    tplgy.add("true");
                } else {
                    tplgy.add("false");
                }
                if (containerDeviceDebug.check(10)) {
                    DebugOutput.log(containerDeviceDebug, 10,
                        "Has Power Supply blades value for device " + this.device.getDeviceName() + " is " + tplgy.elementAt(5));
                }

                String enclLeftUuid = vb9.getValue();
                // Neighbour UUIDs need a trimmed length of at least 10 and have no "unknown"
                // check, but "unknown" is only 7 characters, so it becomes "" through the length
                // rule anyway.
                if (enclLeftUuid == null || enclLeftUuid.trim().length() <= 0 ||
                    enclLeftUuid.trim().length() < 10) {
                    tplgy.add("");
                } else {
                    tplgy.add(enclLeftUuid);
                }
                if (containerDeviceDebug.check(10)) {
                    DebugOutput.log(containerDeviceDebug, 10,
                        "Left Neighbor UUID for device " + this.device.getDeviceName() + " is " + tplgy.elementAt(6));
                }

                String enclRgtUuid = vb10.getValue();
                if (enclRgtUuid == null || enclRgtUuid.trim().length() <= 0 ||
                    enclRgtUuid.trim().length() < 10) {
                    tplgy.add("");
                } else {
                    tplgy.add(enclRgtUuid);
                }
                if (containerDeviceDebug.check(10)) {
                    DebugOutput.log(containerDeviceDebug, 10,
                        "Right Neighbor UUID for device " + this.device.getDeviceName() + " is " + tplgy.elementAt(7));
                }

                // The enclosure's own serial turns "unknown" or null into "", while the neighbour
                // serials below only replace null, so an "unknown" neighbour serial is stored as
                // is.
                if (encSerNo == null || encSerNo.trim().equalsIgnoreCase("unknown")) {
                    tplgy.add("");
                } else {
                    tplgy.add(encSerNo);
                }

                if (encLeftSerNo == null) {
                    tplgy.add("");
                } else {
                    tplgy.add(encLeftSerNo);
                }

                if (encRgtSerNo == null) {
                    tplgy.add("");
                } else {
                    tplgy.add(encRgtSerNo);
                }

                // The row is appended only after all eleven entries are in place, which keeps
                // every stored row at the fixed positions listed above.
                this.topology.add(tplgy);
                counter++;
            } else {
                // Unlike the other walks, this one logs the OID that fell outside the table before
                // stopping.
                containerDeviceDebug.log(10,
                                         "enclosure serial number oid was not correct" + enclSerNoOID);
                break;
            }

            // request the next table row
            snmpPdh.snmpReq.clearSnmpReqInfo();
            // Reseeds the request with this row's eleven OIDs under ids "0" to "10", matching the
            // findById ids read at the top of the loop.
            snmpPdh.snmpReq.addSnmpGetVarbind(enclSerNoOID, "0");
            snmpPdh.snmpReq.addSnmpGetVarbind(enclNameOID, "1");
            snmpPdh.snmpReq.addSnmpGetVarbind(leftNgbrNameOID, "2");
            snmpPdh.snmpReq.addSnmpGetVarbind(rgtNgbrNameOID, "3");
            snmpPdh.snmpReq.addSnmpGetVarbind(hasSrvrBladesOID, "4");
            snmpPdh.snmpReq.addSnmpGetVarbind(hasPwrBladesOID, "5");
            snmpPdh.snmpReq.addSnmpGetVarbind(leftNgbrSerNoOID, "6");
            snmpPdh.snmpReq.addSnmpGetVarbind(rgtNgbrSerNoOID, "7");
            snmpPdh.snmpReq.addSnmpGetVarbind(enclUidOID, "8");
            snmpPdh.snmpReq.addSnmpGetVarbind(leftNgbrUidOID, "9");
            snmpPdh.snmpReq.addSnmpGetVarbind(rgtNgbrUidOID, "10");
        } // End While loop

    } //end getCommonEnclosureAttributesAndTopologyFromTheMib


    /**
     * Walks the server-enclosure table over three columns and overwrites the blade-count fields on
     * every in-table row, so they end up holding the last row's values.
     */
    public void getServerEnclosureAttributesFromTheMib() {
        boolean endOfTable = false;
        String maxNumBladesOID = null;
        String maxNumBladesInXDirOID = null;
        String maxNumBladesInYDirOID = null;

        // Get the server enclosure information
        snmpPdh.snmpReq.setAsn1Numbers("1.3.6.1.4.1.232.22.2.3.2.1.1.4[0],1.3.6.1.4.1.232.22.2.3.2.1.1.5[1],1.3.6.1.4.1.232.22.2.3.2.1.1.6[2]");

        // The loop is again left only through a break: a missing or error varbind, or a
        // first-column OID outside the table.
        while (!endOfTable) {
            snmpPdh.snmpReq.SnmpGetNext();
            SnmpResponse curResp = snmpPdh.snmpReq.getResponseVarbinds();
            SnmpResponseVarBind vb1 = curResp.findById(0);
            if (vb1 == null || vb1.isError()) {
                break;
            }
            maxNumBladesOID = vb1.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, "The Enclosure Max NUM Blades OID : " + maxNumBladesOID);
            }
            SnmpResponseVarBind vb2 = curResp.findById(1);
            if (vb2 == null || vb2.isError()) {
                break;
            }
            maxNumBladesInXDirOID = vb2.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, "The Enclosure Max NUM Blades in the X Direction OID : " + maxNumBladesInXDirOID);
            }
            SnmpResponseVarBind vb3 = curResp.findById(2);
            if (vb3 == null || vb3.isError()) {
                break;
            }
            maxNumBladesInYDirOID = vb3.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, "The Enclosure Max NUM Blades in the Y Direction OID : " + maxNumBladesInYDirOID);
            }

            // Only the first column decides whether the row belongs to the table; the X and Y
            // columns are checked on their own below.
            if (maxNumBladesOID.startsWith("1.3.6.1.4.1.232.22.2.3.2.1.1.4.")) {
                maxNumBlades = vb1.getIntValue();
                if (containerDeviceDebug.check(10)) {
                    DebugOutput.log(containerDeviceDebug, 10, "Enclosure Maximum Number of Blades for device " + this.device.getDeviceName() + " is " + this.maxNumBlades);
                }

                // When the X column's OID has left its table while the first column is still
                // inside, the count falls back to 0; the Y count falls back to 1 instead. Both
                // fallbacks equal the field defaults.
                if (maxNumBladesInXDirOID.startsWith("1.3.6.1.4.1.232.22.2.3.2.1.1.5.")) {
                    maxNumBladesXDir = vb2.getIntValue();
                if (containerDeviceDebug.check(10)) {
                    DebugOutput.log(containerDeviceDebug, 10, "Enclosure Maximum Number of Blades in X DIR for device " + this.device.getDeviceName() + " is " + this.maxNumBladesXDir);
                }
                } else {
                    maxNumBladesXDir = 0;
                }

                if (maxNumBladesInYDirOID.startsWith("1.3.6.1.4.1.232.22.2.3.2.1.1.6.")) {
                    maxNumBladesYDir = vb3.getIntValue();
                    if (containerDeviceDebug.check(10)) {
                        DebugOutput.log(containerDeviceDebug, 10, "Enclosure Maximum Number of Blades in Y DIR for device " + this.device.getDeviceName() + " is " + this.maxNumBladesYDir);
                    }
                } else {
                    maxNumBladesYDir = 1;
                }

            } else {
                break;
            }

            // request the next table row
            snmpPdh.snmpReq.clearSnmpReqInfo();
            // Reseeds with the three OIDs just read so the next get-next returns the following
            // row, under the same ids 0 to 2.
            snmpPdh.snmpReq.addSnmpGetVarbind(maxNumBladesOID, "0");
            snmpPdh.snmpReq.addSnmpGetVarbind(maxNumBladesInXDirOID, "1");
            snmpPdh.snmpReq.addSnmpGetVarbind(maxNumBladesInYDirOID, "2");


        } // End While loop

    } //end getServerEnclosureAttributesFromTheMib


    /**
     * Walks the server-blade table in one of two modes. With getSerialNumber false it reads seven
     * columns and copies the first in-table row. With it true it adds the serial and UUID columns
     * and compares each row with this server, copying and stopping at the first match.
     * theSerialNumber is trimmed in that mode, so it must not be null there.
     */
    public void getServerBladeAttributesFromTheMib(boolean getSerialNumber, String theSerialNumber) {
        boolean endOfTable = false;
        String bladeSerialNumberOID = null;
        String bladeSlotOID = null;
        String bladeWidthOID = null;
        String bladeDepthOID = null;
        String bladeHeightOID = null;
        String bladeSlotsUsedOID = null;
        String bladeUUIDOID = null;
        String bladeSlotsUsedXDirOID = null;
        String bladeSlotsUsedYDirOID = null;

        // Declared outside the loop because they are only assigned in serial mode but are read
        // later in the same pass; in the other mode they stay null and are never read.
        SnmpResponseVarBind vb6 = null;
        SnmpResponseVarBind vb9 = null;

        // Get the server blade enclosure information
        StringBuffer sb = new StringBuffer();
        // Both column lists share ids 0 to 6, and serial mode adds ids 7 and 8; the reseed code
        // further down has to add exactly the same ids for the mode in use.
        if (getSerialNumber == false) {
            sb.append("1.3.6.1.4.1.232.22.2.4.1.1.1.8[0],");
            sb.append("1.3.6.1.4.1.232.22.2.4.1.1.1.9[1],");
            sb.append("1.3.6.1.4.1.232.22.2.4.1.1.1.10[2],");
            sb.append("1.3.6.1.4.1.232.22.2.4.1.1.1.11[3],");
            sb.append("1.3.6.1.4.1.232.22.2.4.1.1.1.15[4],");
            sb.append("1.3.6.1.4.1.232.22.2.4.1.1.1.19[5],");
            sb.append("1.3.6.1.4.1.232.22.2.4.1.1.1.20[6]");


        } else {
            // also request the blade serial number and UUID
            sb.append("1.3.6.1.4.1.232.22.2.4.1.1.1.8[0],");
            sb.append("1.3.6.1.4.1.232.22.2.4.1.1.1.9[1],");
            sb.append("1.3.6.1.4.1.232.22.2.4.1.1.1.10[2],");
            sb.append("1.3.6.1.4.1.232.22.2.4.1.1.1.11[3],");
            sb.append("1.3.6.1.4.1.232.22.2.4.1.1.1.15[4],");
            sb.append("1.3.6.1.4.1.232.22.2.4.1.1.1.19[5],");
            sb.append("1.3.6.1.4.1.232.22.2.4.1.1.1.20[6],");
            sb.append("1.3.6.1.4.1.232.22.2.4.1.1.1.16[7],");
            sb.append("1.3.6.1.4.1.232.22.2.4.1.1.1.18[8]");
        }
        snmpPdh.snmpReq.setAsn1Numbers(sb.toString());

        while (!endOfTable) {
            snmpPdh.snmpReq.SnmpGetNext();

            SnmpResponse curResp = snmpPdh.snmpReq.getResponseVarbinds();


            SnmpResponseVarBind vb = curResp.findById(0);
            if (vb == null || vb.isError()) {
                break;
            }
            // The variable numbers do not follow the ids: vb is id 0, vb2 to vb5 are ids 1 to 4,
            // vb7 and vb8 are ids 5 and 6, and vb6 and vb9 are ids 7 and 8.
            bladeSlotOID = vb.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, "The Blade Slot OID : " + bladeSlotOID);
            }
            SnmpResponseVarBind vb2 = curResp.findById(1);
            if (vb2 == null || vb2.isError()) {
                break;
            }
            bladeHeightOID = vb2.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, " The Blade Height OID : " + bladeHeightOID);
            }
            SnmpResponseVarBind vb3 = curResp.findById(2);
            if (vb3 == null || vb3.isError()) {
                break;
            }
            bladeWidthOID = vb3.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, " The Blade Width OID : " + bladeWidthOID);
            }
            SnmpResponseVarBind vb4 = curResp.findById(3);
            if (vb4 == null || vb4.isError()) {
                break;
            }
            bladeDepthOID = vb4.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, " The Blade Depth OID : " + bladeDepthOID);
            }
            SnmpResponseVarBind vb5 = curResp.findById(4);
            if (vb5 == null || vb5.isError()) {
                break;
            }
            bladeSlotsUsedOID = vb5.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, " Number of Blade Slots Used OID : " + bladeSlotsUsedOID);
            }
            SnmpResponseVarBind vb7 = curResp.findById(5);
            if (vb7 == null || vb7.isError()) {
                break;
            }
            bladeSlotsUsedXDirOID = vb7.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, " Number of Blade Slots Used in the X Direction OID : " + bladeSlotsUsedXDirOID);
            }
            // All seven common columns must be present before the row is looked at; a missing one
            // ends the walk and leaves the blade fields as they were.
            SnmpResponseVarBind vb8 = curResp.findById(6);
            if (vb8 == null || vb8.isError()) {
                break;
            }
            bladeSlotsUsedYDirOID = vb8.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, " Number of Blade Slots Used in the Y Direction OID : " + bladeSlotsUsedYDirOID);
            }

            if (getSerialNumber == true) {
                // A missing serial or UUID varbind returns straight away, which, like a break,
                // leaves the blade fields unchanged.
                vb6 = curResp.findById(7);
                if (vb6 == null || vb6.isError()) {
                    return;
                }
                bladeSerialNumberOID = vb6.getOid();
                if (containerDeviceDebug.check(45)) {
                    DebugOutput.log(containerDeviceDebug, 45, "The Blade SerialNumber OID : " + bladeSerialNumberOID);
                }

                vb9 = curResp.findById(8);
                if (vb9 == null || vb9.isError()) {
                    return;
                }
                bladeUUIDOID = vb9.getOid();
                if (containerDeviceDebug.check(45)) {
                    DebugOutput.log(containerDeviceDebug, 45, "The Blade UUID OID : " + bladeUUIDOID);
                }
            }

            // Only the slot column's prefix decides whether the walk is still inside the blade
            // table.
            if (bladeSlotOID.startsWith("1.3.6.1.4.1.232.22.2.4.1.1.1.8.")) {
                    if (getSerialNumber == true) {
                    // Both values are stored before the match test, so the fields keep the last
                    // row compared even if no row matches.
                    this.bladeUUID  = vb9.getValue();
                    this.bladeSerialNumber = vb6.getValue();

                    if (containerDeviceDebug.check(10)) {
                        DebugOutput.log(containerDeviceDebug, 10, "\n\nBLADE UUID from MIB " + this.device.getDeviceName() + "  is '" + bladeUUID.trim() + "'");
                        DebugOutput.log(containerDeviceDebug, 10, "UUID for actual blade server " + this.device.getDeviceName() + " is '" + this.device.getAgentUUID() + "'");
                    }
                    if (containerDeviceDebug.check(10)) {
                        DebugOutput.log(containerDeviceDebug, 10, "\n\nBLADE Ser NUm for device " + this.device.getDeviceName() + "  is '" + this.bladeSerialNumber.trim() + "'");
                        DebugOutput.log(containerDeviceDebug, 10, "Server Ser NUm for device " + this.device.getDeviceName() + " is '" + theSerialNumber.trim() + "'");
                    }
                    // The UUID decides the match when both UUIDs are known
                    boolean isHaloBlade = bladeSerialNumber.trim().equalsIgnoreCase(theSerialNumber.trim());
                    // The UUID comparison replaces the serial result only when both the MIB UUID
                    // and the agent UUID are non-empty after trimming. For example, serials "ABC"
                    // and "abc" with UUIDs "X1" and "Y2" give false; with an empty MIB UUID, the
                    // serial match alone gives true.
                    if (bladeUUID != null &&
                        bladeUUID.trim().length() > 0 &&
                        device.getAgentUUID().trim().length() > 0){
                       isHaloBlade =
                               bladeUUID.trim().
                               equalsIgnoreCase(device.getAgentUUID().trim());
                       }
                        if (isHaloBlade) { // This row describes this server.
                        // Only a matching row reaches these assignments, so in serial mode the
                        // geometry fields describe this server's own row.
                        bladeSlot = vb.getIntValue();
                        if (containerDeviceDebug.check(10)) {
                            DebugOutput.log(containerDeviceDebug, 10, "BLADE Slot for device " + this.device.getDeviceName() + " is " + this.bladeSlot);
                        }
                        bladeHeight = vb2.getIntValue();
                        if (containerDeviceDebug.check(10)) {
                            DebugOutput.log(containerDeviceDebug, 10, "Blade Height for device " + this.device.getDeviceName() + " is " + this.bladeHeight);
                        }
                        bladeWidth = vb3.getIntValue();
                        if (containerDeviceDebug.check(10)) {
                            DebugOutput.log(containerDeviceDebug, 10, "Blade Width for device " + this.device.getDeviceName() + " is " + this.bladeWidth);
                        }
                        bladeDepth = vb4.getIntValue();
                        if (containerDeviceDebug.check(10)) {
                            DebugOutput.log(containerDeviceDebug, 10, "Blade Depth for device " + this.device.getDeviceName() + " is " + this.bladeDepth);
                        }
                        bladeSlotsUsed = vb5.getIntValue();
                        // This log line and the similar ones below run without the check(10)
                        // guard, so they always build the message.
                        DebugOutput.log(containerDeviceDebug, 10, "Blade Slots Used for device " + this.device.getDeviceName() + " is " + this.bladeSlotsUsed);
                        // The X count is used only while its OID still has the column-19 prefix
                        // and the value is neither -1 nor 0; a reported 2 gives 2, while a
                        // reported 0 keeps the current value. An OID outside the column sets 1.
                        if (bladeSlotsUsedXDirOID.startsWith("1.3.6.1.4.1.232.22.2.4.1.1.1.19")) {
                            int tempVal = vb7.getIntValue();
                            if (tempVal != -1 && tempVal != 0) {
                                bladeSlotsUsedXDir = tempVal;
                            }
                            DebugOutput.log(containerDeviceDebug, 10, "Blade Slots Used X DIR for device " + this.device.getDeviceName() + " is " + this.bladeSlotsUsedXDir);
                        } else {
                            bladeSlotsUsedXDir = 1;
                        }
                        // Same rule for the Y count, using the column-20 prefix, with 1 when the
                        // OID has left that column.
                        if (bladeSlotsUsedYDirOID.startsWith("1.3.6.1.4.1.232.22.2.4.1.1.1.20")) {
                            int tempVal = vb8.getIntValue();
                            if (tempVal != -1 && tempVal != 0) {
                                bladeSlotsUsedYDir = tempVal;
                            }
                            DebugOutput.log(containerDeviceDebug, 10, "Blade Slots Used Y Dir for device " + this.device.getDeviceName() + " is " + this.bladeSlotsUsedYDir);
                        } else {
                            bladeSlotsUsedYDir = 1;
                        }

                        // Stop walking the table once this blade is found.
                        endOfTable = true;
                    } else {
                        // request the next table row
                        snmpPdh.snmpReq.clearSnmpReqInfo();
                        // Reseeds with this row's OIDs under ids "0" to "6", and adds the serial
                        // and UUID columns only in serial mode, so that findById(7) and
                        // findById(8) find them on the next pass.
                        snmpPdh.snmpReq.addSnmpGetVarbind(bladeSlotOID, "0");
                        snmpPdh.snmpReq.addSnmpGetVarbind(bladeHeightOID, "1");
                        snmpPdh.snmpReq.addSnmpGetVarbind(bladeWidthOID, "2");
                        snmpPdh.snmpReq.addSnmpGetVarbind(bladeDepthOID, "3");
                        snmpPdh.snmpReq.addSnmpGetVarbind(bladeSlotsUsedOID, "4");
                        snmpPdh.snmpReq.addSnmpGetVarbind(bladeSlotsUsedXDirOID, "5");
                        snmpPdh.snmpReq.addSnmpGetVarbind(bladeSlotsUsedYDirOID, "6");
                        if (getSerialNumber == true) {
                            snmpPdh.snmpReq.addSnmpGetVarbind(bladeSerialNumberOID, "7");
                            snmpPdh.snmpReq.addSnmpGetVarbind(bladeUUIDOID, "8");
                        }
                    }
                } else {
                    // Without serial matching, the first in-table row is copied whatever server it
                    // describes.
                    bladeSlot = vb.getIntValue();
                    if (containerDeviceDebug.check(10)) {
                        DebugOutput.log(containerDeviceDebug, 10, "BLADE Slot for device " + this.device.getDeviceName() + " is " + this.bladeSlot);
                    }
                    bladeHeight = vb2.getIntValue();
                    if (containerDeviceDebug.check(10)) {
                        DebugOutput.log(containerDeviceDebug, 10, "Blade Height for device " + this.device.getDeviceName() + " is " + this.bladeHeight);
                    }
                    bladeWidth = vb3.getIntValue();
                    if (containerDeviceDebug.check(10)) {
                        DebugOutput.log(containerDeviceDebug, 10, "Blade Width for device " + this.device.getDeviceName() + " is " + this.bladeWidth);
                    }
                    bladeDepth = vb4.getIntValue();
                    if (containerDeviceDebug.check(10)) {
                        DebugOutput.log(containerDeviceDebug, 10, "Blade Depth for device " + this.device.getDeviceName() + " is " + this.bladeDepth);
                    }
                    bladeSlotsUsed = vb5.getIntValue();
                    DebugOutput.log(containerDeviceDebug, 10, "Blade Slots Used for device " + this.device.getDeviceName() + " is " + this.bladeSlotsUsed);
                    // If the X or Y OID is outside its column, this branch leaves the count as it
                    // was; the serial branch would set it to 1 instead.
                    if (bladeSlotsUsedXDirOID.startsWith("1.3.6.1.4.1.232.22.2.4.1.1.1.19")) {
                        int tempVal = vb7.getIntValue();
                        if (tempVal != -1 && tempVal != 0) {
                            bladeSlotsUsedXDir = tempVal;
                        }
                        DebugOutput.log(containerDeviceDebug, 10, "Blade Slots Used X DIR for device " + this.device.getDeviceName() + " is " + this.bladeSlotsUsedXDir);
                    }

                    if (bladeSlotsUsedYDirOID.startsWith("1.3.6.1.4.1.232.22.2.4.1.1.1.20")) {
                        int tempVal = vb8.getIntValue();
                        if (tempVal != -1 && tempVal != 0) {
                            bladeSlotsUsedYDir = tempVal;
                        }
                        DebugOutput.log(containerDeviceDebug, 10, "Blade Slots Used Y Dir for device " + this.device.getDeviceName() + " is " + this.bladeSlotsUsedYDir);
                    }
                    // Only the first row is needed without a serial number.
                    endOfTable = true;
                }
            } else {
                // Reached when the slot OID leaves the table; in serial mode with no matching row,
                // the geometry fields keep their earlier values, -1 by default.
                break;
            }
        } // end while
    } //end getServerBladeAttributesFromTheMib


    /**
     * Subclass step for removing association data tied to the given server node.
     */
    public abstract void cleanUpAssociationData(MxNode serverNodeObject);


    /**
     * Subclass step that returns stored associations for the given node.
     */
    public abstract NodeAssociations loadAssociationDataFromDb(MxNode serverNodeObject);


    /**
     * Subclass step that receives a type string; how it is used is left to the subclass.
     */
    public abstract void setAssociationType(String typeOfData);


    /**
     * Walks the switch table over a location-text column and a presence column, setting a side
     * flag and switchSlot for each row that reports a present switch.
     */
    public void getSwitchAttributesFromTheMib() {
        boolean endOfTable = false;
        String switchesPresentOID = null;
        String switchesLocationOID = null;

        // Get the switch information
        snmpPdh.snmpReq.setAsn1Numbers("1.3.6.1.4.1.232.22.2.6.1.1.1.12[0],1.3.6.1.4.1.232.22.2.6.1.1.1.13[1]");

        while (!endOfTable) {
            snmpPdh.snmpReq.SnmpGetNext();
            SnmpResponse curResp = snmpPdh.snmpReq.getResponseVarbinds();

            SnmpResponseVarBind vb = curResp.findById(0);
            if (vb == null || vb.isError()) {
                break;
            }
            // Id 0 is the location text and id 1 the presence value, and the reseed below keeps
            // that pairing.
            switchesLocationOID = vb.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, "The Enclosure - Switches Location OID : " + switchesLocationOID);
            }
            SnmpResponseVarBind vb1 = curResp.findById(1);
            if (vb1 == null || vb1.isError()) {
                break;
            }
            switchesPresentOID = vb1.getOid();
            if (containerDeviceDebug.check(45)) {
                DebugOutput.log(containerDeviceDebug, 45, "The Enclosure - Switches Present OID : " + switchesPresentOID);
            }

            // The row test uses the location column's prefix; the presence column is not
            // prefix-checked.
            if (switchesLocationOID.startsWith("1.3.6.1.4.1.232.22.2.6.1.1.1.12.")) {
                // The text is trimmed and compared without case against three spellings per side;
                // text matching neither side changes nothing, but the walk still goes on to the
                // next row.
                String temp = vb.getValue().trim();
                if (temp.equalsIgnoreCase("A") || temp.equalsIgnoreCase(
                        "Left Side") || temp.equalsIgnoreCase("Network Side A")) {
                    // Only a presence value of 3 counts; any other value leaves the flags and
                    // switchSlot as they were.
                    if (vb1.getIntValue() == 3) {
                        leftSwitchPresent = true;
                        switchSlot = 0;
                    }
                } else if (temp.equalsIgnoreCase("B") || temp.equalsIgnoreCase(
                        "Right Side") || temp.equalsIgnoreCase("Network Side B")) {
                    if (vb1.getIntValue() == 3) {
                        rightSwitchPresent = true;
                        // With a present left row followed by a present right row, both flags end
                        // true and switchSlot ends 9999, because the later row wins.
                        switchSlot = 9999;
                    }
                }

                if (containerDeviceDebug.check(10)) {
                    DebugOutput.log(containerDeviceDebug, 10, "Switches Present for device " + this.device.getDeviceName() + " is left " + this.leftSwitchPresent + " and right " + this.rightSwitchPresent);
                }

            } else {
                break;
            }

            // request the next table row
            snmpPdh.snmpReq.clearSnmpReqInfo();
            // Reseeds with the two OIDs under the same ids so the next get-next returns the
            // following switch row.
            snmpPdh.snmpReq.addSnmpGetVarbind(switchesLocationOID, "0");
            snmpPdh.snmpReq.addSnmpGetVarbind(switchesPresentOID, "1");
        } // End While loop
        // These two lines log without a check(10) guard, so they run after every walk.
        DebugOutput.log(containerDeviceDebug, 10, "Left Switch  : " + this.leftSwitchPresent);
        DebugOutput.log(containerDeviceDebug, 10, "Right Switch  : " + this.rightSwitchPresent);

    } //end getSwitchAttributesFromTheMib


    /**
     * Null before the rack walk has read a row, and "" when the MIB reported "unknown".
     */
    public String getRackName() {
        return rackName;
    }

    public String getRuid() {
        return rUid;
    }

    /**
     * Reflects the last in-table row of the server-enclosure walk, or 0 if that walk read nothing.
     */
    public int getMaxNumBlades() {
        return maxNumBlades;
    }

    public int getMaxNumBladesXDir() {
        return maxNumBladesXDir;
    }

    public int getMaxNumBladesYDir() {
        return maxNumBladesYDir;
    }

    /**
     * Returns the first stored enclosure row itself rather than a copy, so changes made by the
     * caller show up in topology; null when no row has been stored.
     */
    public Vector getContainerEnclosureInformation() {
        if (topology == null || topology.size() == 0) {
            return null;
        } else {
            return (Vector) topology.get(0);
        }
    }

    public int getSwitchesPresent() {
        return switchesPresent;
    }

    /**
     * True once any left-side row reported a present switch; the walk never turns it back to
     * false.
     */
    public boolean getLeftSwitchPresent() {
        return leftSwitchPresent;
    }

    public boolean getRightSwitchPresent() {
        return rightSwitchPresent;
    }

    /**
     * -1, 0 or 9999, as set by the switch walk.
     */
    public int getSwitchSlot() {
        return switchSlot;
    }

    /**
     * -1 until the blade walk accepts a row.
     */
    public int getBladeSlot() {
        return bladeSlot;
    }

    public int getBladeHeight() {
        return bladeHeight;
    }

    public int getBladeWidth() {
        return bladeWidth;
    }

    public int getBladeDepth() {
        return bladeDepth;
    }

    /**
     * The slot counts start at 1 and are changed only by an accepted blade row.
     */
    public int getBladeSlotsUsed() {
        return bladeSlotsUsed;
    }

    public int getBladeSlotsUsedXDir() {
        return bladeSlotsUsedXDir;
    }

    public int getBladeSlotsUsedYDir() {
        return bladeSlotsUsedYDir;
    }

    /**
     * Index among the rows added by the latest enclosure walk, or -1 when no row there had a
     * "true" server-blades flag.
     */
    public int getServerEnclosureIndex() {
        return serverEnclosureIndex;
    }

    /**
     * Returns the live list, so callers see rows that later walks append.
     */
    public Vector getTopology() {
        return topology;
    }


} //end class SnmpRackMibHandler
