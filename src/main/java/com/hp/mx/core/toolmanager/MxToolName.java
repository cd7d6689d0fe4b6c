/*
 * Holds a tool name, rejecting null or blank input at construction, so toString never returns
 * empty text.
 */
package com.hp.mx.core.toolmanager;

import com.hp.mx.core.objectmodel.MxInvalidObjectNameException;

/**
 * A tool's name; an empty one throws MxInvalidObjectNameException.
 */
public class MxToolName
{
    private String myName;

    public MxToolName(String name) throws MxInvalidObjectNameException
    {
        if (name == null || name.trim().length() == 0) {
            throw new MxInvalidObjectNameException("A tool name must not be empty");
        }
        // The untrimmed name is stored, so " ping " keeps its spaces.
        myName = name;
    }

    public String toString()
    {
        return myName;
    }
}
