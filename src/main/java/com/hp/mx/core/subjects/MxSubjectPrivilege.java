package com.hp.mx.core.subjects;

/**
 * A user's configuration rights: none, limited, full or debug. The code is what the database
 * stores; the name is what -p and the XML user file give.
 */
public class MxSubjectPrivilege
{
    public static final MxSubjectPrivilege NO_RIGHTS = new MxSubjectPrivilege(0, "none");
    public static final MxSubjectPrivilege LIMITED_RIGHTS = new MxSubjectPrivilege(1, "limited");
    public static final MxSubjectPrivilege FULL_RIGHTS = new MxSubjectPrivilege(2, "full");
    public static final MxSubjectPrivilege DEBUG_RIGHTS = new MxSubjectPrivilege(3, "debug");

    /**
     * The lookup list for getByName and getByCode. A privilege left out of it is never found.
     */
    private static final MxSubjectPrivilege[] ALL
        = { NO_RIGHTS, LIMITED_RIGHTS, FULL_RIGHTS, DEBUG_RIGHTS };

    private int myCode;
    private String myName;

    /**
     * Private, so the four constants are the only instances and privileges can be compared with
     * ==.
     */
    private MxSubjectPrivilege(int code, String name)
    {
        myCode = code;
        myName = name;
    }

    public int getPrivilegeCode()
    {
        return myCode;
    }

    /**
     * The privilege of this name (none, limited, full, debug; any case), else null.
     */
    public static MxSubjectPrivilege getByName(String name)
    {
        for (int i = 0; i < ALL.length; i++) {
            // equalsIgnoreCase(null) is false, so a null name yields null.
            if (ALL[i].myName.equalsIgnoreCase(name)) {
                return ALL[i];
            }
        }
        return null;
    }

    /**
     * The privilege of this code, else null.
     */
    public static MxSubjectPrivilege getByCode(int code)
    {
        // An unknown code, e.g. 7, gives null, which MxUser turns into LIMITED_RIGHTS.
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].myCode == code) {
                return ALL[i];
            }
        }
        return null;
    }

    public String toString()
    {
        return myName;
    }
}
