package com.hp.mx.core.toolmanager;

/**
 * An environment variable a command tool runs with.
 */
public class MxEnvironmentVariable
{
    private String myName;
    private String myValue;

    /**
     * MxToolManager requires the name attribute and defaults a missing value to "".
     */
    public MxEnvironmentVariable(String name, String value)
    {
        myName = name;
        myValue = value;
    }

    public String getName()
    {
        return myName;
    }

    public String getValue()
    {
        return myValue;
    }
}
