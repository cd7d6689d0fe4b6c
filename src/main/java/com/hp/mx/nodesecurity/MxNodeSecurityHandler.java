package com.hp.mx.nodesecurity;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.database.GlobalSettings;

/**
 * A node's credentials: its SNMP monitor community and its WBEM user and password, kept as
 * the node's SW attributes (stored with the node). WBEM falls back to the settings
 * wbem_user / wbem_password when the node has none.
 */
public class MxNodeSecurityHandler
{
    public static final String SNMP_COMMUNITY_ATTRIBUTE = "snmpMonitorCommunity";
    public static final String WBEM_USER_ATTRIBUTE = "wbemUserName";
    public static final String WBEM_PASSWORD_ATTRIBUTE = "wbemPassword";

    /** The community the node answered to, or null when none is known. */
    public static String getSnmpMonitorCommunityString(MxNode node)
    {
        if (node == null) {
            return null;
        }
        // Returned as stored, so an empty attribute comes back as "", while the WBEM getters treat
        // "" as unset.
        return node.getSWAttribute(SNMP_COMMUNITY_ATTRIBUTE);
    }

    public static void setSnmpMonitorCommunityString(MxNode node, String community)
    {
        node.setSWAttribute(SNMP_COMMUNITY_ATTRIBUTE, community);
    }

    public static String getWbemUserName(MxNode node)
    {
        String user = (node == null) ? null : node.getSWAttribute(WBEM_USER_ATTRIBUTE);
        // An empty attribute counts as unset. The result is never null: it is "" when neither the
        // node nor the settings have one.
        if (user == null || user.length() == 0) {
            user = GlobalSettings.getProperty("wbem_user", "");
        }
        return user;
    }

    public static String getWbemPassword(MxNode node)
    {
        String password = (node == null) ? null : node.getSWAttribute(WBEM_PASSWORD_ATTRIBUTE);
        if (password == null || password.length() == 0) {
            password = GlobalSettings.getProperty("wbem_password", "");
        }
        return password;
    }
}
