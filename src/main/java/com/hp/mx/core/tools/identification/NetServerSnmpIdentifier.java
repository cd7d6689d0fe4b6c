package com.hp.mx.core.tools.identification;

import com.hp.mx.core.nodemanager.DeviceUrl;
import com.hp.mx.core.nodemanager.DeviceUrlBuilderPreferredUrl;
import com.hp.mx.core.nodemanager.DeviceUrlType;
import com.hp.mx.core.nodemanager.MgmtProtoType_t;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeUrlManager;
import com.hp.mx.core.nodemanager.NodeUrlTypeManager;
import com.hp.mx.core.protocol.snmp.SnmpHelperMethods;
import com.hp.mx.core.protocol.snmp.SnmpRequest;
import com.hp.mx.core.protocol.snmp.SnmpResponse;
import com.hp.mx.core.protocol.snmp.SnmpResponseVarBind;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.MxPathProperty;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * <p>This class identifies the system type from HP NetServer Mibs.<p>
 */

public class NetServerSnmpIdentifier extends BaseIdentifier
{
    
    // known product ids and their model names, loaded from otherPrdIds.dat
    private static final Hashtable otherProductIds = new Hashtable();

    static {
        try{
            DebugOutput.log(IdentificationComponent.identificationDebug,10,"Loading OtherProductIds props file");
            
            // The static block runs once per class load, so a missing or unreadable file leaves
            // the table empty and every model id is then treated as unknown.
            File propfile = MxPathProperty.getExpandedFilePath("IDENTIFICATION", "otherPrdIds.dat");
            FileInputStream fis = new FileInputStream(propfile);
            Properties productIds = new Properties();
            try {
                productIds.load(fis);
            } finally {
                fis.close();
            }
            Enumeration e = productIds.propertyNames();
            String tempPrdId = null;
            while (e.hasMoreElements()) {
                tempPrdId = (String) e.nextElement();
                // Keys stay as strings, so lookups must convert the numeric model id with toString
                // before calling get.
                otherProductIds.put(tempPrdId,productIds.getProperty(tempPrdId));
            }
        }catch(Exception ioe){
          myDebug.log(1,"Problem loading in the netserver product ids " + ioe);
          myDebug.exception(ioe);
        }
    }
    
    public NetServerSnmpIdentifier(){  }

    /** This method will figure out what kind of device deviceObject
     * represents using general suppositions.
     */
    public void identifyNode(MxNode deviceObject, DeviceIdentificationData stateObject)
    {
      int hpNetServerModelId = -1;
      String hpNetServerModelName = "";
      String deviceTypeStr = null;

      dbgIdStr = "ID#"+myThreadIdentifier + " "+ deviceObject.getDeviceName();
     
      SnmpRequest snmpReq = new SnmpRequest(deviceObject);


      myDebug.log(10,"IN The NETSERVER IDENTIFICATION...." + dbgIdStr);
     
	    String snmpEnabled = GlobalSettings.getProperty("snmp_check_state", "checked");

	    if (!snmpEnabled.equals("checked")) {
		    DebugOutput.log(IdentificationComponent.identificationDebug,20,
				    "netserver SNMP Device Identification skipped (SNMP DISABLED GLOBALLY) on " + dbgIdStr);
		    return;
	    }
 
      String workingAddress = deviceObject.getWorkingAddress();
      if(workingAddress == null) {
        myDebug.log(10, "NETSERVER IDentification : Working Address is null for device : " + dbgIdStr);
        return;
      }


      // only do this if SNMP was detected on the device
      if( !deviceObject.getIsProtocolSupported(MgmtProtoType_t.SNMP_PROTO) ) {
        DebugOutput.log(IdentificationComponent.identificationDebug,20,
			"SNMP netserver Device Identification skiped snmp not detected on "
        + dbgIdStr);
        return ;
      }

      snmpReq.clearSnmpReqInfo();


      hpNetServerModelId = SnmpHelperMethods.getIntValueFromMib("1.3.6.1.4.1.11.2.23.7.3.1.0", deviceObject, snmpReq, false);

      // model and OS data only for known product ids
      if (hpNetServerModelId >= 0 && otherProductIds.get((new Integer(hpNetServerModelId)).toString()) != null)
      {
        if( myDebug.check(10) ) {
          StringBuffer tempBuf = new StringBuffer();
          tempBuf.append("HP Netserver Model Id : ");
          tempBuf.append(hpNetServerModelId);
          myDebug.log(10,tempBuf.toString());
        }
      
        // Ids 0 through 32 inclusive are reported as desktops and any higher listed id as a
        // server, e.g. 32 gives "Desktop" and 33 gives "Server".
        if(hpNetServerModelId >= 0 && hpNetServerModelId <= 32) {
          deviceTypeStr = "Desktop";
        }else {
          deviceTypeStr = "Server";
        }

        hpNetServerModelName = SnmpHelperMethods.getStringValueFromMib("1.3.6.1.4.1.11.2.23.7.3.17.0", deviceObject, snmpReq, false);

        if( myDebug.check(10) ) {
          StringBuffer tempBuf = new StringBuffer();
          tempBuf.append("HP Netserver Model Name : ");
          tempBuf.append(hpNetServerModelName);
          myDebug.log(10,tempBuf.toString());
        }
       
        int confLevel = 0;

        // A name read from the device wins over the table entry; both give confidence 50.
        if (hpNetServerModelName != null && hpNetServerModelName.length() > 0)
        {
          confLevel = 50;
        }
        else
        {
          // The gate above already required a table entry, so this lookup finds one and the 25
          // branch is reached only if the table changes in between.
          String tmp = (String)otherProductIds.get((new Integer(hpNetServerModelId)).toString());
          if (tmp != null)
          {
            hpNetServerModelName = tmp;
            confLevel = 50;
          }
          else
          {
            hpNetServerModelName = "";
            confLevel = 25;
          }
        }
      
        stateObject.addIdStateInfo(deviceTypeStr,
                                 null,
                                 hpNetServerModelName,
                                 confLevel);

        getNetserverOsDataFromMibs(deviceObject,stateObject,snmpReq);
      }
      
      // Now Grab some other interesting information ...........

      getAndSetPreferredDefaultUrl(deviceObject, snmpReq);
      // The URL and serial number steps run even when the model id was unknown, so they do not
      // depend on the gate above.
      getNetserverSerialNumberFromMibs(deviceObject,stateObject,snmpReq);
      
      return;

    }

    private void getNetserverOsDataFromMibs(MxNode deviceObject,DeviceIdentificationData stateObject,SnmpRequest snmpReq) {
      
      String osName,osVend,osNameLc,osVendLc;


      // The bracketed numbers are the ids that getSimpleStringVal later uses to pick each varbind
      // out of the response.
      snmpReq.setAsn1Numbers("1.3.6.1.4.1.11.2.23.7.3.9.0[1],1.3.6.1.4.1.11.2.23.7.3.10.0[2]"); 
      snmpReq.SnmpGet();
      SnmpResponse curResp = snmpReq.getResponseVarbinds();

      osName = getSimpleStringVal(curResp,1);
    
      // now interrogate the name
      if(osName != null) {
        stateObject.setOSName( osName );
        osNameLc = osName.toLowerCase();
        // Matching is case-insensitive substring search, and the first match wins; a later match
        // on the second varbind can overwrite vendor and type set here.
        if( osNameLc.indexOf("windows") != -1 ) {
          stateObject.setOSVendor( "Microsoft" );
          stateObject.setOSType( "WINNT" );

        } else if( osNameLc.indexOf("linux") != -1 ) {

          // Only the type is set for this match; the vendor is left for the second varbind to
          // supply.
          stateObject.setOSType( "LINUX" );
        } else if( osNameLc.indexOf("novel") != -1 ) {
          stateObject.setOSVendor( "Novel" );
          stateObject.setOSType( "IPX" );
        }
      }

     
      // This value is stored as the OS version even though it is also searched for vendor names.
      osVend = getSimpleStringVal(curResp,2);
      if(osVend != null) {
        osVend = osVend.trim();
        stateObject.setOSVersion( osVend );
        osVendLc = osVend.toLowerCase();
        if( osVendLc.indexOf("windows") != -1  ) {
          stateObject.setOSVendor( "Microsoft" );
          stateObject.setOSType( "WINNT" );

        } else if( osVendLc.indexOf("red") != -1  ) {
          stateObject.setOSVendor( "RedHat" );
          stateObject.setOSType( "LINUX" );

        } else if( osVendLc.indexOf("debian") != -1 ) {
          stateObject.setOSVendor( "Debian" );
          stateObject.setOSType( "LINUX" );

        } else if( osVendLc.indexOf("novel") != -1  ) {
          
          stateObject.setOSVendor( "Novel" );
          stateObject.setOSType( "NOVEL" );
        }
      }
    }


/** This will get the hardware serial number from the mibs
 */        
private void getNetserverSerialNumberFromMibs(MxNode deviceObject,DeviceIdentificationData stateObject,SnmpRequest snmpReq) {

          String serNum;
          // The request object is shared with the earlier calls, so setting new numbers here
          // replaces the previous varbind list.
          snmpReq.setAsn1Numbers("1.3.6.1.4.1.11.2.36.1.1.2.9.0[1]"); 
          snmpReq.SnmpGet();
          SnmpResponse curResp = snmpReq.getResponseVarbinds();

          serNum = getSimpleStringVal(curResp,1);
          if(serNum != null && serNum.length() > 0) {
            stateObject.setSerialNumber(serNum);
          }
}

      
       /**
       * This method will set the default Url for the device based on the MIB
       * hpHttpMgDefaultUrl.
       * If there is no url for a device, there maybe an existing url for the device and
       * it maybe null or empty string in that case the url will be deleted from the database  for the device.
       * If there is an url found in the MIB and there was no pre existing url stored in the database, the url will be added to db.
       *
       *
       * @param device The nodeGrouping object for the device being identified.
       * @param snmpReq The SnmpReq object handle to use to do the snmp communication.
       */
      private void getAndSetPreferredDefaultUrl(MxNode device, SnmpRequest snmpReq)
      {
        try
        {
          String hpHttpMgDefaultUrl = SnmpHelperMethods.getStringValueFromMib("1.3.6.1.4.1.11.2.36.1.1.1.1.0", device, snmpReq, false);
          DebugOutput.log(IdentificationComponent.identificationDebug, 5, "hpHttpMgDefaultUrl " + hpHttpMgDefaultUrl);
          
          DeviceUrlType urlType = null;
          String uniqueUrlName = "hp.preferredUrl";
          String linkDesc = "Preferred Management URL";
          
          // A missing or empty MIB value is treated as "no URL", which removes any stored
          // preferred URL in the else branch.
          if((hpHttpMgDefaultUrl != null) && (hpHttpMgDefaultUrl.length() > 0))
          {
            // A malformed URL is only logged; the code still goes on to store it.
            try
            {
              // simple check to make sure we are ok with url
              URL afterUrl = new URL(hpHttpMgDefaultUrl);
            }catch(MalformedURLException mex)
            {
              IdentificationComponent.identificationDebug.log(5,"hpHttpMgDefaultUrl url is incorrect " + hpHttpMgDefaultUrl + mex);
            }
              
            // if there is no url entry in database for this device then add it
            // There is one unique url type registered with the system for this device. NO naming conflicts
            // Retrieve that url type
            urlType = NodeUrlTypeManager.getDefaultManager().getUrlTypeByName(uniqueUrlName);
            // The URL type is registered once system wide by its unique name; later devices reuse
            // it.
            if(urlType == null)
            {
              // the url type does not exist so create one adn get a handle to it
              DebugOutput.log(IdentificationComponent.identificationDebug, 5, "registering url type " + uniqueUrlName);

              DeviceUrlType ut = NodeUrlTypeManager.getDefaultManager().registerUrlType(
                      uniqueUrlName,
                      2,
                      null,
                      null,
                      DeviceUrlBuilderPreferredUrl.class.getName(),
                      null

              );
              
              urlType = ut;
              ut.setUrlLinkDisplay("en", linkDesc);
              DebugOutput.log(IdentificationComponent.identificationDebug, 5, "Registering a new url type for net server mgt link " );
            }

            DeviceUrl ur = NodeUrlManager.getDefaultManager().getDeviceUrl(device.getDeviceKey(), urlType);
            DebugOutput.log(IdentificationComponent.identificationDebug, 10 , "Before add to device URL " + ur + " for name " + hpHttpMgDefaultUrl);
            
            // An existing URL is kept as is, so a changed MIB value does not replace a URL already
            // stored for this device.
            if(ur == null)
            {
              ur = new DeviceUrl(device.getDeviceKey(), urlType, hpHttpMgDefaultUrl);
              NodeUrlManager.getDefaultManager().addDeviceUrl(ur);
            }          
                      
          }
          else
          {
            //check if there is one already in the database, if so remove it
            urlType = NodeUrlTypeManager.getDefaultManager().getUrlTypeByName(uniqueUrlName);
            if(urlType != null)
            {
              DeviceUrl ur = NodeUrlManager.getDefaultManager().getDeviceUrl(device.getDeviceKey(), urlType);
              if(ur != null)
              {
                NodeUrlManager.getDefaultManager().removeDeviceUrl(ur);
              }
            }
          }
        } catch (Exception e)
        {
          //Nothing much to do here.
          
          IdentificationComponent.identificationDebug.log(10, "Exception ");
          // Any failure here is logged and swallowed so identification continues with the serial
          // number step.
          IdentificationComponent.identificationDebug.exception(e);
        }
      }
      
      
      private String getSimpleStringVal(SnmpResponse curResp,int pos) {

        SnmpResponseVarBind vb = curResp.findById(pos);
        // Make sure this value did not cause problems
        if( vb == null ) {
          if( myDebug.check(10) ) {
            myDebug.log(10, "SNMP ID " + dbgIdStr +
                " no simple string at " + pos );
          }
          return null;
        }
        // A varbind with an error, like an empty value, yields null, so callers only ever see null
        // or a non-empty string.
        if( vb.isError() ) {
          if( myDebug.check(10) ) {
            myDebug.log(10, "SNMP ID " + dbgIdStr +
                " no simple string at " + pos);
          }
        } else {
          if( ( vb.getValue() != null) && (vb.getValue().length() > 0 ) ) {
            return vb.getValue();

          }
        }
        return null;
      }


}
