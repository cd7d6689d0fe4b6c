package com.hp.mx.core.objectmodel;

/**
 * Identifies a stored object by its name object (a user name, a toolbox name, ...).
 */
public class MxObjectID
{
    private Object myObjectName;

    public MxObjectID(Object objectName)
    {
        myObjectName = objectName;
    }

    public Object getObjectName()
    {
        return myObjectName;
    }

    /**
     * Compares the names' string forms: a name object equals any name with the same text, and a
     * null name equals the name "null".
     */
    public boolean equals(Object other)
    {
        return (other instanceof MxObjectID)
            && String.valueOf(myObjectName).equals(String.valueOf(((MxObjectID) other).myObjectName));
    }

    public int hashCode()
    {
        return String.valueOf(myObjectName).hashCode();
    }

    public String toString()
    {
        return String.valueOf(myObjectName);
    }
}
