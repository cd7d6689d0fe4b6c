package com.hp.mx.cli.executors;

import com.hp.mx.cli.exceptions.MxInvalidOptionException;
import com.hp.mx.cli.exceptions.MxMissingOptionException;
import com.hp.mx.cli.utilities.MxCLIMsgBundle;
import com.hp.mx.cli.utilities.MxCLIMsgBundleKeys;
import com.hp.mx.core.subjects.MxSubjectPrivilege;
import com.hp.mx.core.subjects.usermanager.MxUserClient;
import com.hp.mx.exceptions.MxException;
import com.hp.mx.utilities.debug.MxTracer;
import com.hp.mx.utilities.xml.MxXMLUserBinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

/**
 * The base of the mxuser executors: the option values they share, the user store
 * (myUserClient, opened by execute()) and the calling user's name (myCurrentUserName).
 */
public abstract class MxUserCLIExecutor extends MxCLIExecutor
{
    private static final MxTracer DEBUG = new MxTracer("MxUserCLIExecutor");

    private static final MxCLIMsgBundle BUNDLE = new MxCLIMsgBundle();

    /**
     * Null until execute() runs; subclasses call super.execute() before they use it.
     */
    protected MxUserClient myUserClient = null;

    /** The account running the command; it stamps the users it adds. */
    protected String myCurrentUserName = System.getProperty("user.name");

    /** -a: the name of the user to add. */
    protected String myUserName = null;

    /** -d: the new user's description. */
    protected String myDescription = null;

    /** -p: the new user's privilege, as typed. */
    protected String myPrivilegeAttribute = null;

    /** -f: the XML user file, opened. */
    protected Reader myXMLFileStream = null;

    public void setCurrentUserName(String userName)
    {
        myCurrentUserName = userName;
    }

    /**
     * Opens the user store.
     */
    public void execute() throws MxException
    {
        super.execute();
        // A new store client each run, created only after validate has passed.
        myUserClient = new MxUserClient();
    }

    public void setUserName(String userName)
    {
        myUserName = userName;
    }

    public void setDescription(String description)
    {
        myDescription = description;
    }

    public void setPrivilegeAttribute(String privilege)
    {
        myPrivilegeAttribute = privilege;
    }

    /**
     * Opens the XML user file (UTF-8) for getObjectListFromXMLFile.
     */
    public void setXMLFileReader(String fileName) throws MxException
    {
        try {
            // The file opens while options are assigned, so a bad path fails before validate.
            // UTF-8 is used whatever the platform encoding; only getObjectListFromXMLFile closes
            // the reader.
            myXMLFileStream = new InputStreamReader(new FileInputStream(fileName), "UTF-8");
        } catch (IOException e) {
            // FileNotFoundException is an IOException too, so a missing file gets this message
            // with its cause.
            MxException ex = new MxException(BUNDLE.format(MxCLIMsgBundleKeys.MXCLI_CANNOT_READ_FILE_MSG,
                    "Cannot read file {0}: {1}", new Object[] { fileName, e.getMessage() }), e);
            DEBUG.exception(ex);
            throw ex;
        }
    }

    /**
     * The privilege given with -p, or null when -p was not given; an unknown value throws
     * MxInvalidOptionException.
     */
    protected MxSubjectPrivilege getOptionPrivilege() throws MxException
    {
        // Null stands for "-p not given", kept apart from an invalid value, which throws.
        if (myPrivilegeAttribute == null) {
            return null;
        }
        // A null from getByName counts as an unknown name.
        MxSubjectPrivilege privilege = MxSubjectPrivilege.getByName(myPrivilegeAttribute);
        if (privilege == null) {
            MxInvalidOptionException e = new MxInvalidOptionException('p',
                BUNDLE.format(MxCLIMsgBundleKeys.MXCLI_INVALID_PRIVILEGE_MSG,
                    "Invalid privilege \"{0}\" for -p: use none, limited, full or debug",
                    new Object[] { myPrivilegeAttribute }));
            DEBUG.exception(e);
            throw e;
        }
        return privilege;
    }

    /**
     * Checks an option's value against the mode: when mustBeSet, a missing value throws
     * MxMissingOptionException; otherwise a value that is set throws MxInvalidOptionException
     * naming the option that excludes it (-a or -f).
     */
    protected void checkVariableSet(Object variable, boolean mustBeSet, char option) throws MxException
    {
        // Example: with -a and -f both given, checkVariableSet(myXMLFileStream, false, 'f') throws
        // "Option -f cannot be used with -a".
        if (mustBeSet && variable == null) {
            throw new MxMissingOptionException(option);
        }
        if (!mustBeSet && variable != null) {
            // -a is named before -f when both are set.
            String mode = (myUserName != null) ? "-a" : (myXMLFileStream != null) ? "-f" : "the other options";
            throw new MxInvalidOptionException(option,
                BUNDLE.format(MxCLIMsgBundleKeys.MXCLI_OPTION_NOT_ALLOWED_MSG,
                    "Option -{0} cannot be used with {1}", new Object[] { String.valueOf(option), mode }));
        }
    }

    /**
     * Reads every object of the -f file through the binder, then closes the file.
     */
    protected List getObjectListFromXMLFile(MxXMLUserBinder binder) throws MxException
    {
        // Needs -f to have been assigned. The reader is closed even when the binder throws, so the
        // file can be read only once.
        try {
            return binder.getObjectList(myXMLFileStream);
        } finally {
            try {
                myXMLFileStream.close();
            } catch (IOException e) {
                // A close failure is only logged, so it never hides the binder's list or
                // exception.
                DEBUG.exception(e);
            }
        }
    }
}
