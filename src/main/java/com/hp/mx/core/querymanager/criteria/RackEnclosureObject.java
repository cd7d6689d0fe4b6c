package com.hp.mx.core.querymanager.criteria;

/**
 * A rack (device type 13) or an enclosure (14) picked as a query criterion:
 * its device key, name and agent UUID, and for an enclosure optionally the
 * rack it is in.
 */
public class RackEnclosureObject
{
    /**
     * Device type codes compared with getType(). DeviceByRackDataObject makes any other value
     * match no row.
     */
    public static final int RACK_TYPE = 13;
    public static final int ENCLOSURE_TYPE = 14;

    private Integer myDeviceKey;
    private String myName;
    private String myUuid;
    private Integer myType;
    private Integer myRackDeviceKey;
    private String myRackName;

    /**
     * Any argument may be null. rackDeviceKey and rackName are read only for an enclosure.
     */
    public RackEnclosureObject(Integer deviceKey, String name, String uuid, Integer type, Integer rackDeviceKey, String rackName)
    {
        myDeviceKey = deviceKey;
        myName = name;
        myUuid = uuid;
        myType = type;
        myRackDeviceKey = rackDeviceKey;
        myRackName = rackName;
    }

    public Integer getDeviceKey() { return myDeviceKey; }
    public String getName() { return myName; }
    public Integer getType() { return myType; }
    public Integer getRackDeviceKey() { return myRackDeviceKey; }
    public String getRackName() { return myRackName; }
}
