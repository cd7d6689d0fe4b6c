package com.hp.mx.core.nodemanager;

import com.hp.mx.utilities.enum_.MxEnum;

import java.util.Hashtable;

/**
 * Device type names by ordinal, as the system type rules give them. Ordinals
 * 1-18 follow the product type table of octet 3 of the ProLiant mib status
 * array (12 MgmtProc, 13 Rack, 14 Enclosure); 0 is Unmanaged.
 */
public class NodeTypeMapper
{
    /**
     * Array index is the ordinal, so reordering or inserting names shifts every later ordinal.
     */
    private static final String[] TYPE_NAMES = {
        "Unmanaged", "Server", "Desktop", "Workstation", "Portable", "Router", "Cluster",
        "Printer", "Switch", "Hub", "RAS", "Unknown", "MgmtProc", "Rack", "Enclosure",
        "KVM", "UPS", "PDU", "Env"
    };

    private static NodeTypeMapper myDefaultMapper;

    private Hashtable myTypes = new Hashtable();

    /** One device type: its name and ordinal. */
    public static class NodeType extends MxEnum
    {
        NodeType(String name, int ordinal)
        {
            super(name, ordinal);
        }
    }

    private NodeTypeMapper()
    {
        // Starts at 0, unlike the sub types, so valid ordinals are 0-18 and 0 maps to Unmanaged.
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            myTypes.put(new Integer(i), new NodeType(TYPE_NAMES[i], i));
        }
    }

    /**
     * Created on first call; synchronized, so only one instance is ever made.
     */
    public static synchronized NodeTypeMapper getDefaultMapper()
    {
        if (myDefaultMapper == null) {
            myDefaultMapper = new NodeTypeMapper();
        }
        return myDefaultMapper;
    }

    /** The type with this ordinal; IllegalArgumentException when there is none. */
    public MxEnum getByOrdinal(int ordinal)
    {
        MxEnum type = (MxEnum) myTypes.get(new Integer(ordinal));
        if (type == null) {
            throw new IllegalArgumentException("no device type with ordinal " + ordinal);
        }
        return type;
    }
}
