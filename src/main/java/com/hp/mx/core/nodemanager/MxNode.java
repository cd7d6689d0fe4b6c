/*
 * Holds one managed device in memory: identity, OS data, addresses, supported protocols, software
 * attributes and polling settings. Some setters normalise input: names are trimmed and must not be
 * empty, and a null model, serial number or UUID becomes "". The address list and the working
 * address are kept in step, because the first address added becomes the working address and
 * setWorkingAddress also adds its address to the list. The collection getters return the live
 * collections, and clone copies them so that a copy can change its collections without touching
 * the original.
 */
package com.hp.mx.core.nodemanager;

import com.hp.mx.core.objectmodel.MxInvalidObjectNameException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A managed device: its identity, its addresses, the protocols it supports
 * and its software attributes. MxNodeController stores it.
 */
public class MxNode implements Cloneable
{
    /**
     * Stays -1 until setDeviceKey assigns a key.
     */
    private int myDeviceKey = -1;
    private String myDeviceName;
    private int myNameSource;
    /**
     * Starts as "Unknown", but setDeviceType stores null as given.
     */
    private String myDeviceType = "Unknown";
    private String myDeviceSubType;
    private String myModel = "";
    private String mySerialNumber = "";
    private String myAgentUUID = "";
    private String myOSName;
    private String myOSType;
    private String myOSVendor;
    private String myOSVersion;
    private String myOSDescription;
    private String myMibStatusArray;
    private String myRackName;
    private String myEnclosureName;
    /**
     * Distinct address strings in the order they were added.
     */
    private Vector myIPAddresses = new Vector();
    private String myWorkingAddress;
    /**
     * Protocol name to version string, with "" for an unknown version.
     */
    private Hashtable myProtocols = new Hashtable();
    private Hashtable mySWAttributes = new Hashtable();
    private int mySnoozeTime;
    private boolean myDevicePending;
    private int myDefaultsMask;
    /**
     * These four settings stay null until set, and their getters then return null.
     */
    private Integer mySnmpTimeOut;
    private Integer mySnmpRetry;
    private Integer myIcmpTimeOut;
    private Integer myIcmpRetry;
    private long myWmiProxyID;

    public MxNode()
    {
    }

    public int getDeviceKey() { return myDeviceKey; }
    public void setDeviceKey(int key) { myDeviceKey = key; }

    public String getDeviceName() { return myDeviceName; }
    public String getDeviceNameStandard() { return myDeviceName; }
    public String getNameString() { return myDeviceName; }
    public int getNameSource() { return myNameSource; }

    public void setDeviceName(String name) throws MxInvalidObjectNameException
    {
        // The one-argument form records name source 0.
        setDeviceName(0, name);
    }

    /** Sets the name; source tells where it came from (1: the device's own SNMP sysName). */
    public void setDeviceName(int source, String name) throws MxInvalidObjectNameException
    {
        // Null, empty and blank names are rejected, since "  " trims to length 0; the name is
        // stored trimmed, so " srv1 " becomes "srv1".
        if (name == null || name.trim().length() == 0) {
            throw new MxInvalidObjectNameException("A device name must not be empty");
        }
        myDeviceName = name.trim();
        myNameSource = source;
    }

    public String getDeviceType() { return myDeviceType; }
    public void setDeviceType(String type) { myDeviceType = type; }
    public String getDeviceSubType() { return myDeviceSubType; }
    public void setDeviceSubType(String subType) { myDeviceSubType = subType; }
    public String getModel() { return myModel; }
    public void setModel(String model) { myModel = model == null ? "" : model; }
    public String getSerialNumber() { return mySerialNumber; }
    public void setSerialNumber(String serial) { mySerialNumber = serial == null ? "" : serial; }
    public String getAgentUUID() { return myAgentUUID; }
    public void setAgentUUID(String uuid) { myAgentUUID = uuid == null ? "" : uuid; }

    public String getOSName() { return myOSName; }
    public void setOSName(String name) { myOSName = name; }
    public String getOSType() { return myOSType; }
    public void setOSType(String type) { myOSType = type; }
    public String getOSVendor() { return myOSVendor; }
    public void setOSVendor(String vendor) { myOSVendor = vendor; }
    public String getOSVersion() { return myOSVersion; }
    public void setOSVersion(String version) { myOSVersion = version; }
    public String getOSDescription() { return myOSDescription; }
    public void setOSDescription(String description) { myOSDescription = description; }

    public String getMibStatusArray() { return myMibStatusArray; }
    public void setMibStatusArray(String array) { myMibStatusArray = array; }

    /** Whether the stored mib status array (8 characters a mib id) marks the mib as supported. */
    public boolean checkMibStatusArrayForMib(int mibId)
    {
        // Each mib id owns 8 characters starting at 8 * mibId; for example, mibId 2 reads
        // characters 16 to 23.
        int pos = 8 * mibId;
        // An unset or too short array means not supported: mibId 2 needs at least 24 characters,
        // so a 20-character array returns false.
        if (myMibStatusArray == null || myMibStatusArray.length() < pos + 8) {
            return false;
        }
        // Any 8-character block other than all zeros counts as supported.
        return !myMibStatusArray.substring(pos, pos + 8).equals("00000000");
    }

    public String getRackName() { return myRackName; }
    public void setRackName(String name) { myRackName = name; }
    public String getEnclosureName() { return myEnclosureName; }
    public void setEnclosureName(String name) { myEnclosureName = name; }

    public Vector getIPAddresses() { return myIPAddresses; }
    public int getIPAddressCount() { return myIPAddresses.size(); }

    public void addIPAddress(String address)
    {
        // Null addresses and addresses already in the list are not added again.
        if (address != null && !myIPAddresses.contains(address)) {
            myIPAddresses.addElement(address);
        }
        // With no working address yet, the given address becomes it, even if it was already in the
        // list.
        if (myWorkingAddress == null) {
            myWorkingAddress = address;
        }
    }

    public String getWorkingAddress() { return myWorkingAddress; }
    public void setWorkingAddress(String address)
    {
        // Clearing first makes addIPAddress take the address as working address; the next line
        // then sets it in any case, so a null argument leaves no working address.
        myWorkingAddress = null;
        addIPAddress(address);
        myWorkingAddress = address;
    }

    public boolean getIsProtocolSupported(MgmtProtoType_t protocol)
    {
        // Lookup is by protocol name, as the table is keyed by name.
        return myProtocols.containsKey(protocol.getName());
    }

    public void addProtocolSupport(MgmtProtoType_t protocol, String version)
    {
        // Hashtable rejects null values, so a null version is stored as ""; getProtocolVersion
        // therefore returns "" for a supported protocol that has no version.
        myProtocols.put(protocol.getName(), version == null ? "" : version);
    }

    public void removeProtocolSupport(MgmtProtoType_t protocol)
    {
        myProtocols.remove(protocol.getName());
    }

    public String getProtocolVersion(MgmtProtoType_t protocol)
    {
        // Returns null when the protocol is not supported.
        return (String) myProtocols.get(protocol.getName());
    }

    /** The supported protocols: protocol name to version. */
    public Hashtable getSupportedProtocols() { return myProtocols; }

    public String getSWAttribute(String name) { return (String) mySWAttributes.get(name); }

    public void setSWAttribute(String name, String value)
    {
        // Hashtable cannot hold null, so a null value removes the attribute instead.
        if (value == null) {
            mySWAttributes.remove(name);
        } else {
            mySWAttributes.put(name, value);
        }
    }

    public Hashtable getSWAttributes() { return mySWAttributes; }

    public int getSnoozeTime() { return mySnoozeTime; }
    public void setSnoozeTime(int snoozeTime) { mySnoozeTime = snoozeTime; }
    public boolean isDevicePending() { return myDevicePending; }
    public void setDevicePending(boolean pending) { myDevicePending = pending; }

    public int getDefaultsMask() { return myDefaultsMask; }

    /** Marks (set) or clears the given bits: a set bit means that value is the system default. */
    public void setDefaultsMask(boolean set, int bits)
    {
        // For example, a mask of 0101 with set false and bits 0100 gives 0001, and with set true
        // and bits 0010 it gives 0111.
        myDefaultsMask = set ? (myDefaultsMask | bits) : (myDefaultsMask & ~bits);
    }

    public Integer getSnmpTimeOut() { return mySnmpTimeOut; }
    public void setSnmpTimeOut(Integer timeOut) { mySnmpTimeOut = timeOut; }
    public Integer getSnmpRetry() { return mySnmpRetry; }
    public void setSnmpRetry(Integer retry) { mySnmpRetry = retry; }
    public Integer getIcmpTimeOut() { return myIcmpTimeOut; }
    public void setIcmpTimeOut(Integer timeOut) { myIcmpTimeOut = timeOut; }
    public Integer getIcmpRetry() { return myIcmpRetry; }
    public void setIcmpRetry(Integer retry) { myIcmpRetry = retry; }
    public long getWmiProxyID() { return myWmiProxyID; }
    public void setWmiProxyID(long id) { myWmiProxyID = id; }

    public Object clone()
    {
        try {
            MxNode copy = (MxNode) super.clone();
            // super.clone shares the collections with the original, so each one is copied; the
            // strings inside are still shared.
            copy.myIPAddresses = (Vector) myIPAddresses.clone();
            copy.myProtocols = (Hashtable) myProtocols.clone();
            copy.mySWAttributes = (Hashtable) mySWAttributes.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // Unreachable because MxNode implements Cloneable; turned into an Error so that
            // callers need no checked catch.
            throw new InternalError(e.toString());
        }
    }

    public String toString()
    {
        // For example "srv1 (42)", or "null (-1)" for a new node without a name.
        return myDeviceName + " (" + myDeviceKey + ")";
    }
}
