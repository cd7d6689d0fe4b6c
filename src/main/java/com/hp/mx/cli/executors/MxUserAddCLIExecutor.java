/*
 * Adds users through the user client, either one user described by command-line options or a list
 * of user objects read from an XML file. Options arrive through assignArgumentValue, and validate
 * checks that the chosen mode has what it needs. execute runs the superclass setup, optionally
 * looks up the -C user, and then picks a path by whether a -a name was given. Both paths end in
 * add, which records the current user as creator and modifier before calling addUser.
 */
package com.hp.mx.cli.executors;

import com.hp.mx.cli.exceptions.MxInvalidOptionException;
import com.hp.mx.cli.exceptions.MxMissingOptionException;
import com.hp.mx.core.objectmodel.MxInvalidObjectNameException;
import com.hp.mx.core.objectmodel.MxObjectID;
import com.hp.mx.core.subjects.MxSubjectPrivilege;
import com.hp.mx.core.subjects.usermanager.MxUser;
import com.hp.mx.core.subjects.usermanager.MxUserName;
import com.hp.mx.exceptions.MxException;
import com.hp.mx.utilities.debug.MxTracer;
import com.hp.mx.utilities.xml.MxXMLUserBinder;

import java.util.Iterator;
import java.util.List;

/**
 * This is the executor for an add command from the commandline.
 */

public class MxUserAddCLIExecutor extends MxUserCLIExecutor
{
   /**
    * The tracer is bound to this class.
    */
   private static final MxTracer DEBUG = new MxTracer(MxUserAddCLIExecutor.class);
   /**
    * Name given with -C, or null when the option was absent; only the command-line path passes it
    * on to addUser.
    */
   private MxUserName myAuthSourceUserName = null;

   public void execute() throws MxException
   {
       final String METHOD_NAME = "execute()";
       DEBUG.enter(METHOD_NAME);
       super.execute();
       try {
           // The -C user is looked up before anything is added, so if that lookup throws, the
           // exception leaves execute with no user created.
           if (myAuthSourceUserName != null) {
               MxObjectID authSourceUserID = new MxObjectID(myAuthSourceUserName);
               myUserClient.getUser(authSourceUserID); // fails when the -C user does not exist
           }
           // A -a name selects the single-user path; otherwise users come from the -f XML file,
           // which validate requires in that case.
           if (myUserName != null) {
               addUserFromCommandLine();
           } else {
               addUserFromXMLFile();
           }
       } catch (MxException e) {
           DEBUG.exception(e);
           // Exit is logged before rethrowing so each traced enter keeps a matching exit; the same
           // pattern recurs in every catch block here.
           DEBUG.exit(METHOD_NAME);
           throw e;
       }
       DEBUG.exit(METHOD_NAME);
   }

   private void addUserFromCommandLine() throws MxException
   {
       final String METHOD_NAME = "addUserFromCommandLine()";
       DEBUG.enter(METHOD_NAME);

       try {
           MxUserName userNameObject = new MxUserName(myUserName);
           MxSubjectPrivilege privilege = getOptionPrivilege();
           // A null from getOptionPrivilege gives the new user LIMITED_RIGHTS.
           if (privilege == null)
                 privilege = MxSubjectPrivilege.LIMITED_RIGHTS;
           MxUser user = new MxUser(userNameObject,myDescription, privilege);
           add(user, myAuthSourceUserName);
       } catch (MxException e) {
           DEBUG.exception(e);
           DEBUG.exit(METHOD_NAME);
           throw e;
       }

       DEBUG.exit(METHOD_NAME);
   }

   private void addUserFromXMLFile() throws MxException
   {
       final String METHOD_NAME = "addUserFromXMLFile()";
       DEBUG.enter(METHOD_NAME);

       MxXMLUserBinder binder = new MxXMLUserBinder();
       List userObjects = getObjectListFromXMLFile(binder);

       Iterator iter = userObjects.iterator();
       while (iter.hasNext()) {
           MxUser user = (MxUser)iter.next();
           // Users from the file are always added without an authorization source user, and a
           // failing add stops the loop with the earlier users already added.
           add(user, null);
       }

       DEBUG.exit(METHOD_NAME);
   }

   private void add(MxUser user, MxUserName authSourceUserName)
           throws MxException
   {
       final String METHOD_NAME = "add(MxUser,MxUserName)";
       DEBUG.enter(METHOD_NAME);
       // Creator and modifier are both set to the caller just before the add, replacing whatever
       // the user object carried, for example values from the XML file.
       user.setCreatedBy(myCurrentUserName);
       user.setModifiedBy(myCurrentUserName);
       // now to call the add with appropriate parameters
       try {
           DEBUG.log("Adding user: " + user.getName().toString());
           // With an authorization source name, the two-argument addUser receives its object ID;
           // otherwise the one-argument overload is used.
           if (null == authSourceUserName)
               myUserClient.addUser(user);
           else {
               MxObjectID authSourceUserID = new MxObjectID(authSourceUserName);
               myUserClient.addUser(user, authSourceUserID);
           }

           DEBUG.log("Added user: " + user.getName().toString());
       } catch (MxException e) {
           DEBUG.exception(e);
           DEBUG.exit(METHOD_NAME);
           throw e;
       }

       DEBUG.exit(METHOD_NAME);
   }

   public void validate() throws MxException
   {
       final String METHOD_NAME = "validate()";
       DEBUG.enter(METHOD_NAME);

       // The -f stream goes through checkVariableSet with false, the same check applied in XML
       // mode to -d, -p and -C, which only the command-line path reads.
       if (myUserName != null) {           // reading user info from command line
           checkVariableSet(myXMLFileStream, false, 'f');
       } else {                            // reading user info from XML file
           // XML mode has no other source of users, so a missing -f raises
           // MxMissingOptionException for 'f'.
           if (myXMLFileStream == null) {
               MxMissingOptionException e
                       = new MxMissingOptionException('f');
               DEBUG.exception(e);
               DEBUG.exit(METHOD_NAME);
               throw e;
           }

           checkVariableSet(myDescription, false, 'd');
           checkVariableSet(myPrivilegeAttribute, false, 'p');
           checkVariableSet(myAuthSourceUserName, false,
                            'C');
       }

       DEBUG.exit(METHOD_NAME);
   }

   public void assignArgumentValue(int option, String value) throws MxException
   {
       final String METHOD_NAME = "assignArgumentValue(int,String)";
       DEBUG.enter(METHOD_NAME);
       // The recognised letters are a, f, d, p and C; any other code is cast back to char for the
       // MxInvalidOptionException.
       switch (option) {
           case 'a':
               setUserName(value);
               break;
           case 'f':
               setXMLFileReader(value);
               break;
           case 'd':
               setDescription(value);
               break;
           case 'p':
               setPrivilegeAttribute(value);
               break;
           case 'C':
               setAuthSourceUserName(value);
               break;
           default: {
               MxInvalidOptionException e
                       = new MxInvalidOptionException((char)option);
               DEBUG.exception(e);
               DEBUG.exit(METHOD_NAME);
               throw e;
           }
       }
       DEBUG.exit(METHOD_NAME);
   }

   private void setAuthSourceUserName(String userName)
           throws MxInvalidObjectNameException
   {
       final String METHOD_NAME = "setAuthSourceUserName(String)";
       DEBUG.enter(METHOD_NAME);

       try {
           // The name is converted while the option is being assigned, so an invalid -C name fails
           // here rather than during execute.
           this.myAuthSourceUserName = new MxUserName(userName);
       } catch (MxInvalidObjectNameException e) {
           DEBUG.exception(e);
           DEBUG.exit(METHOD_NAME);
           throw e;
       }

       DEBUG.exit(METHOD_NAME);
   }
}
