package com.hp.mx.core.tools.identification.systypmgr;

import com.hp.mx.core.nodemanager.DeviceUrl;
import com.hp.mx.core.nodemanager.DeviceUrlType;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeUrlManager;
import com.hp.mx.core.nodemanager.NodeUrlTypeManager;

/**
 * Helpers for the system type rules.
 */
public class STMUtil
{
    /**
     * Gives the stored node the link a rule names. The URL type is the one
     * named by the description (registered on first use); the node's link of
     * that type is replaced. Nothing happens without a URL or a stored node.
     */
    public static void addUrl(MxNode node, String url, String urlDesc)
    {
        // Only a node already stored (device key 0 or more) with a non-blank URL gets a link.
        if (url == null || url.trim().length() == 0 || node.getDeviceKey() < 0) {
            return;
        }
        // The trimmed description is the type name, so " Docs " and "Docs" share one type; a blank
        // one falls back to "System Type URL".
        String typeName = (urlDesc == null || urlDesc.trim().length() == 0) ? "System Type URL" : urlDesc.trim();
        DeviceUrlType type = NodeUrlTypeManager.getDefaultManager().getUrlTypeByName(typeName);
        if (type == null) {
            type = NodeUrlTypeManager.getDefaultManager().registerUrlType(typeName, 1, null, typeName, null, null);
        }
        // The URL is stored trimmed.
        NodeUrlManager.getDefaultManager().addDeviceUrl(new DeviceUrl(node.getDeviceKey(), type, url.trim()));
    }
}
