package com.hp.mx.core.tools.discovery;

import com.hp.mx.core.nodemanager.MxNode;

/**
 * A partner of DiscoverySystemResolver: tells a device's identity. A class that
 * implements it registers its name with DiscoverySystemResolver.RegisterVirtualDevicePartnerClass.
 */
public interface VirtualDeviceInterface
{
    /** The device's unique identifier (GUID), or null when it has none or cannot be asked. */
    public String getUniqueIdentifierFromSystem(MxNode deviceToResolve);

    /** Whether the device is virtual (never unique, so never merged with another node). */
    public boolean isThisDeviceVirtual(MxNode deviceToResolve);
}
