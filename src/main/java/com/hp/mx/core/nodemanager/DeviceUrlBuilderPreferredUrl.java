package com.hp.mx.core.nodemanager;

/**
 * Builds the link of the "preferred management URL" type: the device
 * reports a complete URL, which is the link as it is.
 */
public class DeviceUrlBuilderPreferredUrl
{
    /**
     * The device is not used; the reported URL text is returned unchanged.
     */
    public String buildUrl(MxNode device, DeviceUrl url)
    {
        return url.getUrlInfo();
    }
}
