package com.hp.mx.core.toolboxmanager;

import com.hp.mx.core.objectmodel.MxInvalidObjectNameException;

/**
 * The name of a toolbox, a group of tools; an empty one throws MxInvalidObjectNameException.
 */
public class MxToolBoxName
{
    private String myName;

    public MxToolBoxName(String name) throws MxInvalidObjectNameException
    {
        // A blank name (only whitespace) is refused too, but a valid name is stored untrimmed.
        if (name == null || name.trim().length() == 0) {
            throw new MxInvalidObjectNameException("A toolbox name must not be empty");
        }
        myName = name;
    }

    public String toString()
    {
        return myName;
    }
}
