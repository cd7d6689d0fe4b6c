/*
 * Holds one user record as MxUserClient writes and reads it. The constructor fixes the name, and
 * every other field is set afterwards through its setter. Only description and privilege replace
 * null; the other setters keep what they are given, so fields filled from a database row can be
 * null. Created and modified times are epoch milliseconds, 0 until MxUserClient.insert stamps
 * them.
 */
package com.hp.mx.core.subjects.usermanager;

import com.hp.mx.core.subjects.MxSubjectPrivilege;

/**
 * A user of the management server: name, rights, contact fields, optional pager settings, the IP
 * ranges it may log in from, and who created and last modified it when.
 */
public class MxUser
{
    private MxUserName myName;
    private String myDescription;
    private MxSubjectPrivilege myPrivilege;
    private String myFullName = "";
    private String myTelephoneNumber = "";
    private String myEmailAddress = "";
    /**
     * Null means the user has no pager. MxUserClient then stores null in every pager column, and
     * on reading it builds an MxPagerInfo only when pager_databit is not null.
     */
    private MxPagerInfo myPagerInfo = null;
    private String myIPLoginInclusionRanges = "";
    private String myIPLoginExclusionRanges = "";
    private String myCreatedBy = "";
    private long myCreatedTime = 0;
    private String myModifiedBy = "";
    private long myModifiedTime = 0;

    /**
     * A null description is kept as "", a null privilege as LIMITED_RIGHTS.
     */
    public MxUser(MxUserName name, String description, MxSubjectPrivilege privilege)
    {
        myName = name;
        // Going through the setters applies their null rules at construction too, so a new user
        // never has a null description or privilege.
        setDescription(description);
        setPrivilege(privilege);
    }

    public MxUserName getName() { return myName; }

    public String getDescription() { return myDescription; }
    public void setDescription(String value) { myDescription = (value == null) ? "" : value; }

    public MxSubjectPrivilege getPrivilege() { return myPrivilege; }
    public void setPrivilege(MxSubjectPrivilege value)
    {
        // MxUserClient relies on this when a stored privilege code matches no known privilege:
        // getByCode returns null and the user reads back with limited rights.
        myPrivilege = (value == null) ? MxSubjectPrivilege.LIMITED_RIGHTS : value;
    }

    public String getFullName() { return myFullName; }
    public void setFullName(String value) { myFullName = value; }

    public String getTelephoneNumber() { return myTelephoneNumber; }
    public void setTelephoneNumber(String value) { myTelephoneNumber = value; }

    public String getEmailAddress() { return myEmailAddress; }
    public void setEmailAddress(String value) { myEmailAddress = value; }

    public MxPagerInfo getPagerInfo() { return myPagerInfo; }
    public void setPagerInfo(MxPagerInfo value) { myPagerInfo = value; }

    public String getIPLoginInclusionRanges() { return myIPLoginInclusionRanges; }
    public void setIPLoginInclusionRanges(String value) { myIPLoginInclusionRanges = value; }

    public String getIPLoginExclusionRanges() { return myIPLoginExclusionRanges; }
    public void setIPLoginExclusionRanges(String value) { myIPLoginExclusionRanges = value; }

    public String getCreatedBy() { return myCreatedBy; }
    public void setCreatedBy(String value) { myCreatedBy = value; }

    public long getCreatedTime() { return myCreatedTime; }
    public void setCreatedTime(long value) { myCreatedTime = value; }

    public String getModifiedBy() { return myModifiedBy; }
    public void setModifiedBy(String value) { myModifiedBy = value; }

    public long getModifiedTime() { return myModifiedTime; }
    public void setModifiedTime(long value) { myModifiedTime = value; }
}
