/*
 * Probes a device for SSH and records the outcome on its node. identifyNode skips devices with no
 * IP address or no working address. Otherwise it asks MxSshClientUtils whether SSH is enabled at
 * the working address. If it is, the server identification string is fetched through the remote
 * "MX_SshClient" interface and stored as the SSH protocol version. If it is not, or any exception
 * is thrown, SSH support is removed. Each of these paths then passes the node to modifyNode in a
 * new transaction, and a failure there is only logged.
 */
package com.hp.mx.core.tools.identification;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.MgmtProtoType_t;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.dtf.sshClient.MxSshClientIfc;
import com.hp.mx.dtf.sshClient.MxSshClientUtils;
import com.hp.mx.exceptions.MxException;
import com.hp.mx.utilities.rmi.MxRMIUtil;

/**
 * dbgIdStr, myThreadIdentifier and myDebug are not declared here, so they come from
 * BaseIdentifier.
 */
public class SSHProtocolIdentifier extends BaseIdentifier 
{
    
    // This is the maximum size we will store in the protocol version
    private static final int MAX_PROTO_FIELD_SIZE = 64;

    // ---------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------
    public SSHProtocolIdentifier()
    {
    }
    
    // ---------------------------------------------------------------------
    // PUBLIC METHODS
    // ---------------------------------------------------------------------

    /** This method will test for SSH communication with a device
     */
    public void identifyNode(MxNode deviceObject, DeviceIdentificationData stateObject)
    {

      dbgIdStr = "ID#"+myThreadIdentifier + " "+ deviceObject.getDeviceName();
      myDebug.log(10,"Creating ssh connection...");

      // only do this if the device has an IP Address
      if( (deviceObject.getIPAddressCount() == 0 ) ||
        (deviceObject.getWorkingAddress() == null) ) {
          // This early return skips modifyNode, so whatever SSH support the node already had is
          // left as it was.
          myDebug.log(10,"SSH Device Identification skiped no IP address");
          return;
      }

      
      try{
        if( MxSshClientUtils.isSshEnabled(deviceObject.getWorkingAddress())){
        
          myDebug.log(10,"SSH Connection created. ");
          MxSshClientIfc sshClientIfc = (MxSshClientIfc)MxRMIUtil.getIfc("MX_SshClient");
          String serStr = sshClientIfc.getServerIdString(deviceObject.getWorkingAddress());
          myDebug.log(10,"SSH server string is . " + serStr);
          
          if(serStr != null) {
            // make sure its a reasonable size
            if( serStr.length() > MAX_PROTO_FIELD_SIZE ) {
              // The string is cut to the cap, so a 70-character banner keeps only its first 64
              // characters.
              serStr = serStr.substring(0,MAX_PROTO_FIELD_SIZE);
            }

          } else {
            // A null banner still counts as SSH support, with an empty version string.
            serStr = "";
          }
          // need to return a valid string
          deviceObject.addProtocolSupport( MgmtProtoType_t.SSH_PROTO , serStr );
          try{
            MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(), deviceObject, false);
          }catch(MxException ex1){
            myDebug.exception(ex1);
          }
        }else{
          deviceObject.removeProtocolSupport(MgmtProtoType_t.SSH_PROTO);
          try{
            MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(), deviceObject, false);
          }catch(MxException ex1){
            myDebug.exception(ex1);
          }
        }
      }catch(Exception e){
        // Any failure in the check, the RMI lookup or the cast ends here and clears SSH support,
        // just as a negative check does.
        myDebug.log(10,"SSH Connection FAILED.");
        deviceObject.removeProtocolSupport(MgmtProtoType_t.SSH_PROTO);
        try{
          MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(), deviceObject, false);
        }catch(MxException ex1){
          myDebug.exception(ex1);
        }
        myDebug.exception(e);
      }
    }
    
}
