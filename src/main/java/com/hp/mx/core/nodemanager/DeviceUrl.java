package com.hp.mx.core.nodemanager;

/**
 * One link of a device: the device key, its URL type and the URL text (a
 * full URL or a path on the device). NodeUrlManager stores it.
 */
public class DeviceUrl
{
    /**
     * Set only in the constructor; there are no setters.
     */
    private int myDeviceKey;
    private DeviceUrlType myUrlType;
    private String myUrlInfo;

    public DeviceUrl(int deviceKey, DeviceUrlType urlType, String urlInfo)
    {
        myDeviceKey = deviceKey;
        myUrlType = urlType;
        myUrlInfo = urlInfo;
    }

    public int getDeviceKey() { return myDeviceKey; }
    public DeviceUrlType getUrlType() { return myUrlType; }
    public String getUrlInfo() { return myUrlInfo; }

    public String toString()
    {
        // The type prints as its name, so this reads name=text.
        return myUrlType + "=" + myUrlInfo;
    }
}
