package com.hp.mx.core.objectmodel;

/**
 * A name and its value, e.g. one client attribute of a tool.
 */
public class MxNameValuePair
{
    private String myName;
    private String myValue;

    /**
     * Either part may be null; no setters, so the pair stays as built.
     */
    public MxNameValuePair(String name, String value)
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
