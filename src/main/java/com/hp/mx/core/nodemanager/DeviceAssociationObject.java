package com.hp.mx.core.nodemanager;

/**
 * One association entry. As a stored link it holds the two device keys and the
 * association type (devicekey1, devicekey2, associationtype of
 * device_associations); as a plug-in entry (RelationshipsPlugInParser) it
 * holds the association type name, the handler class and the device type,
 * sub type and model the handler is for.
 */
public class DeviceAssociationObject
{
    /**
     * -1 marks a key never set, as in a plug-in entry made by the no-argument constructor.
     */
    private int myDeviceKey = -1;
    private int myAssociatedDeviceKey = -1;
    private String myAssociationType = null;
    private String myHandlerName = null;
    private String myProductType = null;
    private String myProductSubType = null;
    private String myProductModel = null;

    public DeviceAssociationObject()
    {
    }

    /**
     * Builds a stored link; the handler and product fields stay null.
     */
    public DeviceAssociationObject(int deviceKey, int associatedDeviceKey, String associationType)
    {
        myDeviceKey = deviceKey;
        myAssociatedDeviceKey = associatedDeviceKey;
        myAssociationType = associationType;
    }

    /** The first device of the link (devicekey1). */
    public int getDeviceKey()
    {
        return myDeviceKey;
    }

    /** The second device of the link (devicekey2). */
    public int getAssociatedDeviceKey()
    {
        return myAssociatedDeviceKey;
    }

    public String getAssociationType()
    {
        return myAssociationType;
    }

    public void setAssociationType(String associationType)
    {
        myAssociationType = associationType;
    }

    public String getHandlerName()
    {
        return myHandlerName;
    }

    public void setHandlerName(String handlerName)
    {
        myHandlerName = handlerName;
    }

    public String getProductType()
    {
        return myProductType;
    }

    public void setProductType(String productType)
    {
        myProductType = productType;
    }

    public String getProductSubType()
    {
        return myProductSubType;
    }

    public void setProductSubType(String productSubType)
    {
        myProductSubType = productSubType;
    }

    public String getProductModel()
    {
        return myProductModel;
    }

    public void setProductModel(String productModel)
    {
        myProductModel = productModel;
    }

    /** True when this link joins the same two devices with the same type. */
    boolean sameLink(int deviceKey, int associatedDeviceKey, String associationType)
    {
        // Keys must match exactly but the type ignores case, so "Parent" matches "PARENT". A link
        // with a null type never matches, not even a null type.
        return myDeviceKey == deviceKey && myAssociatedDeviceKey == associatedDeviceKey
            && myAssociationType != null && myAssociationType.equalsIgnoreCase(associationType);
    }

    public String toString()
    {
        // Reads key, type, key, for example "12 Parent 40".
        return myDeviceKey + " " + myAssociationType + " " + myAssociatedDeviceKey;
    }
}
