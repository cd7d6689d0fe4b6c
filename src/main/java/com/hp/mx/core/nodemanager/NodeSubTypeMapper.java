package com.hp.mx.core.nodemanager;

import com.hp.mx.utilities.enum_.MxEnum;

import java.util.Hashtable;

/**
 * Device sub type names by ordinal, as the system type rules give them;
 * ordinal 0 means no sub type.
 */
public class NodeSubTypeMapper
{
    /**
     * Array index is the ordinal; slot 0 stays null because 0 means no sub type.
     */
    private static final String[] SUB_TYPE_NAMES = {
        null, "HPProLiant", "HPIntegrity", "HPNetServer", "ServerEnc", "PowerEnc"
    };

    private static NodeSubTypeMapper myDefaultMapper;

    private Hashtable mySubTypes = new Hashtable();

    /** One device sub type: its name and ordinal. */
    public static class NodeSubType extends MxEnum
    {
        NodeSubType(String name, int ordinal)
        {
            super(name, ordinal);
        }
    }

    private NodeSubTypeMapper()
    {
        // Starts at 1, so ordinal 0 gets no entry and getByOrdinal(0) throws.
        for (int i = 1; i < SUB_TYPE_NAMES.length; i++) {
            mySubTypes.put(new Integer(i), new NodeSubType(SUB_TYPE_NAMES[i], i));
        }
    }

    /**
     * Created on first call; synchronized, so concurrent first calls share a single instance.
     */
    public static synchronized NodeSubTypeMapper getDefaultMapper()
    {
        if (myDefaultMapper == null) {
            myDefaultMapper = new NodeSubTypeMapper();
        }
        return myDefaultMapper;
    }

    /** The sub type with this ordinal; IllegalArgumentException when there is none. */
    public MxEnum getByOrdinal(int ordinal)
    {
        MxEnum subType = (MxEnum) mySubTypes.get(new Integer(ordinal));
        if (subType == null) {
            throw new IllegalArgumentException("no device sub type with ordinal " + ordinal);
        }
        return subType;
    }
}
