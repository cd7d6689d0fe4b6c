/*
 * Looks up users through the user client and prints them. It lists either only the names given
 * with -u or, when none were given, the list returned by getUsers(false). Option parsing fills
 * myUserNameList through addUserName. execute builds the complete list of user objects first and
 * only then hands it to formatAndOutputList. That method prints one name per line here, and
 * subclasses override it for richer output.
 */
package com.hp.mx.cli.executors;

import com.hp.mx.cli.exceptions.MxInvalidOptionException;
import com.hp.mx.cli.utilities.MxCLIMsgBundle;
import com.hp.mx.cli.utilities.MxCLIMsgBundleKeys;
import com.hp.mx.core.objectmodel.MxObjectID;
import com.hp.mx.core.subjects.usermanager.MxUser;
import com.hp.mx.core.subjects.usermanager.MxUserName;
import com.hp.mx.exceptions.MxException;
import com.hp.mx.utilities.debug.MxTracer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MxUserListCLIExecutor extends MxUserCLIExecutor
                                   implements MxCLIMsgBundleKeys
{
     /**
      * The tracer is bound to this class.
      */
     private static final MxTracer DEBUG
                = new MxTracer(MxUserListCLIExecutor.class);

    // Message bundle to support i18n
    protected final static MxCLIMsgBundle myBundle = new MxCLIMsgBundle();

    /**
     * English fallback words for the four privilege levels; subclasses look up localized words in
     * the bundle and use these when a key is missing.
     */
    protected final static String DEBUG_RIGHTS_VALUE_LABEL = "debug";
    protected final static String FULL_RIGHTS_VALUE_LABEL = "full";
    protected final static String LIMITED_RIGHTS_VALUE_LABEL = "limited";
    protected final static String NO_RIGHTS_VALUE_LABEL = "none";

    /**
     * Names collected from -u in the order given; it stays null when no -u was passed, which
     * execute treats as a request for the full user list.
     */
    protected List myUserNameList;

    public void execute() throws MxException
    {
        final String METHOD_NAME = "execute()";
        DEBUG.enter(METHOD_NAME);

        super.execute();

        // get the relevant informations
        try {

            List userList = null;
            // Each name is fetched on its own, so the output keeps the -u order and a repeated
            // name is fetched and printed twice.
            if (myUserNameList != null) {
                userList = new ArrayList();
                int listSize = myUserNameList.size();
                for (int i = 0; i < listSize; i++) {
                    String userStr = (String)myUserNameList.get(i);
                    MxUserName userName = new MxUserName(userStr);
                    MxObjectID userID = new MxObjectID(userName);
                    // If a lookup throws, the loop ends before formatAndOutputList runs, so one
                    // failing name suppresses the whole listing.
                    MxUser userObject = myUserClient.getUser(userID);

                    userList.add(userObject);
                }
            } else {
                DEBUG.log("Trying to get the list of visible users from the controller");
                userList = myUserClient.getUsers(false);
            }

            formatAndOutputList(userList);

        } catch (MxException e) {
            DEBUG.exception(e);
            DEBUG.exit(METHOD_NAME);
            throw e;
        }
        DEBUG.exit(METHOD_NAME);
    }

    protected void formatAndOutputList(List userList) throws MxException
    {
        final String METHOD_NAME = "formatAndOutputList(List)";
        DEBUG.enter(METHOD_NAME);

        Iterator iter = userList.iterator();

        // print the selected user information from the list
        while (iter.hasNext()) {
            MxUser tmpUser = (MxUser)iter.next();
            // Only the name is printed, via its toString; MxUserListDetailCLIExecutor replaces
            // this method to print every field.
            myOutPrintWriter.println(tmpUser.getName().toString());
        }

        DEBUG.exit(METHOD_NAME);
    }

    public void assignArgumentValue(int option, String value) throws MxException
    {
        final String METHOD_NAME = "assignArgumentValue(int,String)";
        DEBUG.enter(METHOD_NAME);

        switch (option) {
            // Each -u value is added to the names to look up.
            case 'u':
                addUserName(value);
                break;
            default: {
                MxInvalidOptionException e = new MxInvalidOptionException((char)option);
                DEBUG.exception(e);
                DEBUG.exit(METHOD_NAME);
                throw e;
            }
        }

        DEBUG.exit(METHOD_NAME);
    }

    /*
    * Method: add the specified user name to the processing list
    */
    public void addUserName(String userName)
    {
        final String METHOD_NAME = "addUserName(String)";
        DEBUG.enter(METHOD_NAME);

        // lazy instantiation of the list of strings
        if (null == myUserNameList)
            myUserNameList = new ArrayList();
        // No duplicate check is made, so a name passed twice stays in the list twice.
        myUserNameList.add(userName);

        DEBUG.exit(METHOD_NAME);
    }

    /*
     * Method: returns the processing list of user names
     */
    public List getUserNameList()
    {
        // Returns the list itself, or null if no name was added, so changes made by a caller
        // affect what execute looks up.
        return myUserNameList;
    }

}
