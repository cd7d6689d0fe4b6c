package com.hp.mx.utilities.enum_;

import java.io.Serializable;

/**
 * Base of the program's type-safe enumerations: a name and an ordinal.
 */
public class MxEnum implements Serializable
{
    private final String myName;
    private final int myOrdinal;

    /**
     * equals and hashCode are not overridden, so instances compare by identity.
     */
    protected MxEnum(String name, int ordinal)
    {
        myName = name;
        myOrdinal = ordinal;
    }

    public int getOrdinal()
    {
        return myOrdinal;
    }

    public String getName()
    {
        return myName;
    }

    public String toString()
    {
        return myName;
    }
}
