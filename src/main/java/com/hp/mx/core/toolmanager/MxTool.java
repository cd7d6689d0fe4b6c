/*
 * Carries one tool's definition as plain data with getters only. Its fields are package-private
 * with no setters, so MxToolManager, in the same package, assigns them directly after building the
 * subclass for the tool's type. The type string is fixed at construction. Array fields start empty
 * and filter fields null, so a tool built without a definition file still answers every array
 * getter with a non-null array.
 */
package com.hp.mx.core.toolmanager;

import com.hp.mx.core.objectmodel.MxNameValuePair;
import com.hp.mx.core.objectmodel.MxObjectID;
import com.hp.mx.core.subjects.usermanager.MxUserName;
import com.hp.mx.core.toolmanager.filter.MxToolFilter;

/**
 * A tool the server can run, as read from a tool definition file by MxToolManager (which fills
 * the fields). The subclasses add what their type (getToolType: WEB, AUTOMATION, MSA, SSA,
 * APPLAUNCH) carries. Text fields are "" when the file leaves them out; times are epoch
 * milliseconds.
 */
public abstract class MxTool
{
    /**
     * Null until MxToolManager sets it from the name attribute, after the subclass fields are
     * filled.
     */
    MxToolName myName;
    String myToolType;
    String myDescription = "";
    String myToolGroup = "";
    String myRevision = "";
    String myComment = "";
    String myDefaultTarget = "";
    String myDisplayHandler = "";
    String myExecutedBy = "";
    /**
     * Null when the definition has no owner element; getOwnedByID then returns null too.
     */
    MxUserName myOwnedByName = null;
    String myCreatedBy = "";
    long myCreatedTime = 0;
    String myModifiedBy = "";
    long myModifiedTime = 0;
    boolean myToolBoxEnabled = true;
    boolean mySchedulable = true;
    boolean myJobLogEnabled = true;
    MxObjectID[] myToolBoxes = new MxObjectID[0];
    /**
     * The three filters stay null when the definition leaves them out, so callers must check for
     * null rather than for an empty filter.
     */
    MxToolFilter myIncludeOSFilter = null;
    MxToolFilter myIncludeHardwareFilter = null;
    MxToolFilter myIncludeProtocolFilter = null;
    /**
     * Parameters keep the order of their elements in the file.
     */
    MxParameter[] myParameters = new MxParameter[0];
    MxNameValuePair[] myClientAttributes = new MxNameValuePair[0];

    protected MxTool(String toolType)
    {
        myToolType = toolType;
    }

    public MxToolName getName() { return myName; }
    public String getToolType() { return myToolType; }
    public String getDescription() { return myDescription; }
    public String getToolGroup() { return myToolGroup; }
    public String getRevision() { return myRevision; }
    public String getComment() { return myComment; }
    public String getDefaultTarget() { return myDefaultTarget; }
    public String getDisplayHandler() { return myDisplayHandler; }
    public String getExecutedBy() { return myExecutedBy; }
    public String getCreatedBy() { return myCreatedBy; }
    public long getCreatedTime() { return myCreatedTime; }
    public String getModifiedBy() { return myModifiedBy; }
    public long getModifiedTime() { return myModifiedTime; }
    public boolean getToolBoxEnabled() { return myToolBoxEnabled; }
    public boolean isSchedulable() { return mySchedulable; }
    public boolean isJobLogEnabled() { return myJobLogEnabled; }
    public MxObjectID[] getToolBoxes() { return myToolBoxes; }
    public MxToolFilter getIncludeOSFilter() { return myIncludeOSFilter; }
    public MxToolFilter getIncludeHardwareFilter() { return myIncludeHardwareFilter; }
    public MxToolFilter getIncludeProtocolFilter() { return myIncludeProtocolFilter; }
    public MxParameter[] getParameters() { return myParameters; }
    public MxNameValuePair[] getClientAttributes() { return myClientAttributes; }

    /**
     * The owning user's ID, or null when the tool has no owner.
     */
    public MxObjectID getOwnedByID()
    {
        // Builds a new MxObjectID from the name on each call rather than keeping one.
        return (myOwnedByName == null) ? null : new MxObjectID(myOwnedByName);
    }

    public MxUserName getOwnedByName()
    {
        return myOwnedByName;
    }
}
