/*
 * Validates a user name once, in the constructor, so every MxUserName holds a checked name.
 * Equality and hashing use that exact text.
 */
package com.hp.mx.core.subjects.usermanager;

import com.hp.mx.core.objectmodel.MxInvalidObjectNameException;

/**
 * A user's name: 1 to 64 characters, letters, digits and . _ - @ \ (so that user@domain and
 * DOMAIN\\user are names too); anything else throws MxInvalidObjectNameException.
 */
public class MxUserName
{
    public static final int MAX_LENGTH = 64;

    private String myName;

    public MxUserName(String name) throws MxInvalidObjectNameException
    {
        if (name == null || name.length() == 0) {
            throw new MxInvalidObjectNameException("Invalid user name \"\": a user name must not be empty");
        }
        // Length is checked before characters, so a 65-character name fails on length whatever it
        // holds.
        if (name.length() > MAX_LENGTH) {
            throw new MxInvalidObjectNameException("Invalid user name \"" + name
                + "\": a user name has at most " + MAX_LENGTH + " characters");
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // isLetterOrDigit accepts Unicode letters and digits, not only ASCII. A space fails,
            // so "ops admin" throws while "ops.admin" passes.
            if (!Character.isLetterOrDigit(c) && ".-_@\\".indexOf(c) < 0) {
                throw new MxInvalidObjectNameException("Invalid user name \"" + name
                    + "\": a user name holds only letters, digits and . _ - @ \\");
            }
        }
        myName = name;
    }

    public boolean equals(Object other)
    {
        // Case-sensitive: Admin and admin are different names.
        return (other instanceof MxUserName) && myName.equals(((MxUserName) other).myName);
    }

    public int hashCode()
    {
        return myName.hashCode();
    }

    public String toString()
    {
        return myName;
    }
}
