/*
 * Defines the fixed set of management protocols as constants of an MxEnum subclass, each with a
 * name and an ordinal. getByName finds a constant by scanning ALL.
 */
package com.hp.mx.core.nodemanager;

import com.hp.mx.utilities.enum_.MxEnum;

/**
 * The management protocols a node can support.
 */
public class MgmtProtoType_t extends MxEnum
{
    public static final MgmtProtoType_t SNMP_PROTO = new MgmtProtoType_t("SNMP", 1);
    public static final MgmtProtoType_t SSH_PROTO = new MgmtProtoType_t("SSH", 2);
    public static final MgmtProtoType_t WBEM_PROTO = new MgmtProtoType_t("WBEM", 3);

    private static final MgmtProtoType_t[] ALL = { SNMP_PROTO, SSH_PROTO, WBEM_PROTO };

    private MgmtProtoType_t(String name, int ordinal)
    {
        super(name, ordinal);
    }

    /**
     * The name must match exactly and case-sensitively: "SSH" finds SSH_PROTO, but "ssh" or an
     * unknown name returns null.
     */
    public static MgmtProtoType_t getByName(String name)
    {
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].getName().equals(name)) {
                return ALL[i];
            }
        }
        return null;
    }
}
