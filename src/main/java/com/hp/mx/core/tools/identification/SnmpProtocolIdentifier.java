package com.hp.mx.core.tools.identification;

import com.hp.mx.core.controllers.DiscoveryController;
import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.daemon.MxInvalidTransactionException;
import com.hp.mx.core.nodemanager.MgmtProtoType_t;
import com.hp.mx.core.nodemanager.MxInvalidIPAddressException;
import com.hp.mx.core.nodemanager.MxInvalidNodeNameException;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.objectmodel.MxInvalidObjectNameException;
import com.hp.mx.core.protocol.snmp.SnmpRequest;
import com.hp.mx.core.protocol.snmp.SnmpResponse;
import com.hp.mx.core.protocol.snmp.SnmpResponseVarBind;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.exceptions.MxException;
import com.hp.mx.nodesecurity.MxNodeSecurityHandler;
import com.hp.mx.utilities.DebugOutput;

import java.util.Iterator;
import java.util.List;

/**
 * <p>Routines for determining which SNMP devices are available via the
 * overall system and the individual devices themselves.<p>
 * 
 */

public class SnmpProtocolIdentifier extends BaseIdentifier 
{
    
    // ---------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------
    public SnmpProtocolIdentifier()
    {
    }
    
    // ---------------------------------------------------------------------
    // PUBLIC METHODS
    // ---------------------------------------------------------------------

    /** This method will test for SNMP communication with a device
     */
    public void identifyNode(MxNode deviceObject, DeviceIdentificationData stateObject)
    {

      if( deviceObject == null ) {
        return;
      }

      dbgIdStr = "ID#"+myThreadIdentifier + " "+ deviceObject.getDeviceName();
	    String snmpEnabled = GlobalSettings.getProperty("snmp_check_state", "checked");

	    if (!snmpEnabled.equals("checked")) {
		    DebugOutput.log(IdentificationComponent.identificationDebug,20,
				    "SNMP Protocol Detection skipped (SNMP DISABLED GLOBALLY) on " + dbgIdStr);
		    return;
	    }
 

      // only do this if the device has an IP Address
      if (deviceObject.getWorkingAddress() == null) {
        DebugOutput.log(IdentificationComponent.identificationDebug,20,
			"SNMP Protocol Detection skiped no address for " + dbgIdStr);
        return ;
      }

      String curDeviceCommunity = MxNodeSecurityHandler.getSnmpMonitorCommunityString(deviceObject);
      // The device's own community is merged into the system default list below.
      List allCommunityNames = SnmpRequest.getDefaultSystemMonitorCommunityList();

      // If this device has a community defined then we will try that first
      if( ( curDeviceCommunity != null ) && (curDeviceCommunity.length() > 0 ) ) {
        // if this device is marked to do SNMP already then this stored
        // community string is probably correct
        if( deviceObject.getIsProtocolSupported( MgmtProtoType_t.SNMP_PROTO ) ) {
          // A device already marked for SNMP has its stored community tried first; otherwise it is
          // tried last, after the system defaults.
          allCommunityNames.add(0,curDeviceCommunity);
        } else {
          allCommunityNames.add( curDeviceCommunity );
        }
      }

      myDebug.log(20,"Starting SNMP Protocol Detection on " + dbgIdStr);
      String curComm;
      SnmpResponse curResp;
      SnmpResponseVarBind vb;
      Iterator iter;
      boolean bSnmpGlitch = false;
      boolean validResp = false;
      SnmpRequest snmpReq = new SnmpRequest(deviceObject);
      // Id 1 is sysUpTime and id 2 is sysName; the loop below looks them up by these ids.
      snmpReq.setAsn1Numbers("1.3.6.1.2.1.1.3.0[1],1.3.6.1.2.1.1.5.0[2]");

      // Step through each community string configured for the system and 
      // see if it respond positively don't need to length test on all results
      for(iter= allCommunityNames.iterator(); iter.hasNext();) { 
        curComm = (String)iter.next();
        
        // This is a so we know if this supposed community string is bad or
        // if the device just doesn't respond via SNMP
        if( myDebug.check(10) ) {
          myDebug.log(10, "Device " + dbgIdStr + " try with next SNMP community");
        }

        snmpReq.setCommunityName( curComm );
	      snmpReq.SnmpGet();
	      curResp = snmpReq.getResponseVarbinds();

        // assume its OK for now ...
        bSnmpGlitch = false;

        // Now look to see what we got back
        vb = curResp.findById(1);  // Sys Up Time
        if( vb != null ) {
          if( vb.getErrorCode() == SnmpResponseVarBind.REQUEST_TIMED_OUT_ERROR ) {
            bSnmpGlitch = true;
          } 
        }

        // A sysName varbind that did not time out clears the glitch flag, so a timeout on
        // sysUpTime alone still counts as a working community.
        vb = curResp.findById(2); // Sys Name
        if( vb != null ){
          if( vb.getErrorCode() != SnmpResponseVarBind.REQUEST_TIMED_OUT_ERROR ) {
            try {
              // The device name is updated from sysName as a side effect of detection; name errors
              // are ignored.
              deviceObject.setDeviceName(1, vb.getValue() );
            } catch(MxInvalidObjectNameException ex2) {
              // well this was nice to have but it failed. so we will ignore
            }
            bSnmpGlitch = false;
          }
        }

        // If the request timed out move to the next SNMP Community string
        if( bSnmpGlitch ) { 
          // Only a timeout moves on to the next community; other errors still accept this one.
          continue;
        }
        if( myDebug.check(10) ) {
          myDebug.log(10, "Device " + dbgIdStr + " works with a configured SNMP community");
        }

        // Hey, we got one correct response in the mib we will take the string
        MxNodeSecurityHandler.setSnmpMonitorCommunityString( deviceObject, curComm );

        // Only reset these values if we are not using the default community
        //string
        if( !SnmpRequest.getDefaultSystemMonitorCommunity().equals( curComm ) ) {
          // Bits 1, 2, 8 and 4 of the defaults mask are cleared only when a non-default community
          // worked.
          deviceObject.setDefaultsMask( false, 1 );
          deviceObject.setDefaultsMask( false, 2 );
          deviceObject.setDefaultsMask( false, 8 );
          deviceObject.setDefaultsMask( false, 4  );
        }

        // a device that newly supports SNMP and is not pending needs rediscovery
        boolean needToSendRediscovery = false;
        // Checked before addProtocolSupport below, which would otherwise make every device look
        // already supported.
        if( ! deviceObject.getIsProtocolSupported( MgmtProtoType_t.SNMP_PROTO ) ) { 
          if( ! deviceObject.isDevicePending() ) {
            needToSendRediscovery = true;
          }
        }
      
        deviceObject.addProtocolSupport(MgmtProtoType_t.SNMP_PROTO , "1.0");
        try {
          MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(), deviceObject, false);
        }catch(MxException ex1){
          myDebug.exception(ex1);
        }
        // it is very inefficient to send now but because it was not here before discovery
        // didn't get the proper GUID so force it ..........
        if( needToSendRediscovery ) {
          myDebug.log(6,"A device now has SNMP support - will force rediscovery to get the GUID correctly " + dbgIdStr);
          try{
            MxCoreTransaction transaction = new MxCoreTransaction();
            // Rediscovery is forced so the device gets its GUID through SNMP, which was not
            // available at first discovery.
            DiscoveryController.getDefaultController().discoverASystem(transaction, deviceObject, true, "Other",false);
          }catch(MxInvalidIPAddressException ex){
            myDebug.exception(ex);
          }catch(MxInvalidTransactionException ex){
            myDebug.exception(ex);
          }catch(MxInvalidNodeNameException ex){
            myDebug.exception(ex);
          }
        }
        // Since we have found a valid response, is really pointless to 
        // continue on to another community string
        validResp = true;
        // The first community that answers is kept; later entries in the list are never tried.
        break;
      }

      // Reached also when the community list is empty, which removes SNMP support without any
      // request.
      if( ! validResp ) {
        
        // This device did not respond to any SNMP 
        myDebug.log(10, "Device " + dbgIdStr + "  did not respond to SNMP ");
        deviceObject.removeProtocolSupport(MgmtProtoType_t.SNMP_PROTO);
        try{
          MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(), deviceObject, false);
        }catch(MxException ex1){
          myDebug.exception(ex1);
        }
      }
    }
    
}
