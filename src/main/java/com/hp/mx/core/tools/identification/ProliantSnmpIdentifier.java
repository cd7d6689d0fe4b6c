/*
 * Identifies HP and Compaq devices over SNMP, and gives the discovery resolver a GUID and a
 * virtual-device check for them. identifyNode reads the mib status array and uses its lowest bit
 * in the second octet to choose the desktop or server path. That path adds a type, model and
 * confidence weight to the DeviceIdentificationData; identifyNode then fetches OS data from a
 * second batch of gets. One SnmpRequest is reused for every step, and setAsn1Numbers replaces its
 * OIDs before each SnmpGet. The resolver methods build their own requests, so they don't touch
 * that shared request.
 */
package com.hp.mx.core.tools.identification;

import com.hp.mx.core.nodemanager.MgmtProtoType_t;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxOsNames_t;
import com.hp.mx.core.nodemanager.NodePinger;
import com.hp.mx.core.protocol.snmp.SnmpHelperMethods;
import com.hp.mx.core.protocol.snmp.SnmpRequest;
import com.hp.mx.core.protocol.snmp.SnmpResponse;
import com.hp.mx.core.protocol.snmp.SnmpResponseVarBind;
import com.hp.mx.core.tools.discovery.DiscoverySystemResolver;
import com.hp.mx.core.tools.discovery.VirtualDeviceInterface;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.utilities.DebugOutput;

/**
 * Creating the first instance also registers the class with DiscoverySystemResolver as a partner
 * that can resolve device identities; later instances only identify.
 */
public class ProliantSnmpIdentifier extends BaseIdentifier implements VirtualDeviceInterface 
{

	// this string is returned when we can't determined a model name.
	public static final String UNKNOWN_CPQ_DEVICE = "Unknown HP SNMP Device";



   // OIDs used for Proliant GUID retrieval.
   private static String GUIDOID_STR = "1.3.6.1.4.1.232.11.2.10.3.0";
   /**
    * Requested in the same get as GUIDOID_STR in getGuidFromSNMP; a good value becomes the node's
    * device name in slot 1.
    */
   private static String SNMPSYSNAME_OID = "1.3.6.1.2.1.1.5.0";
   /**
    * After trimming, a GUID equal to either of these two strings, or to ERROR, is reported as no
    * GUID.
    */
   private static String EMPTY_GUID_STR = "00000000000000000000000000000000";
    private static String EMPTY_GUID_STR2 = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";

   /**
    * The integer read here is the RIB location; 2 or more makes isThisDeviceVirtual return true,
    * the same cut-off as the greater-than-one test in proliantSnmpServerId.
    */
   private static String RIBCARD_OIDSTR = "1.3.6.1.4.1.232.9.2.2.10.0";
   /**
    * An integer value of 2 or 3 at this OID sets the HPIntegrity subtype; any other value or a
    * failed read gives HPProLiant.
    */
   private static String INTEGRITY_SERVER_ID = "1.3.6.1.4.1.232.11.2.15.1.0";


	// our static flag that lets us know if we've 
	// already registered ourselves
   	static private boolean hasRegisteredVirtualDev=false;

        // These values below are matches for the values being retuned 
        // windows nt as the cpqSiOsVersion mib value.
        public static final String WindowsVer40 = "4.0";
        /**
         * getProliantOsDataFromMibs rewrites version spellings such as V4, 4.00 or 5 into the
         * two-part form these constants use; there is no rewrite rule for 5.1, so it is stored as
         * trimmed.
         */
        public static final String WindowsVer50 = "5.0";
        public static final String WindowsVer51 = "5.1";
        
        
        
	/**
	 * Constructor, register as a virtual device
	 */
	public ProliantSnmpIdentifier()
	{
		// Locking on the shared static string means only one constructor at a time can test and
		// set the flag, so the class name is registered at most once.
		synchronized(EMPTY_GUID_STR)
		{
			if(hasRegisteredVirtualDev == false)
			{
				hasRegisteredVirtualDev = true;

				// tell the Discovery System Resolver that we 
				// the compaq SNMP class can resolve device identities
				// to MacroView Devices

				DiscoverySystemResolver.RegisterVirtualDevicePartnerClass(this.getClass().getName());
			}
		}
	}
	

	/**
	 * @see com.hp.mx.core.tools.identification.BaseIdentifier#identifyNode(MxNode, DeviceIdentificationData)
	 */
    public void identifyNode(MxNode deviceObject, DeviceIdentificationData stateObject)
    {
            String mibStatusArray = null;
            // The private helpers read dbgIdStr only for log text, so it has to be set before they
            // are called.
            dbgIdStr = "ID#" + myThreadIdentifier + " " + deviceObject.getDeviceName();
            SnmpRequest snmpReq = new SnmpRequest(deviceObject);
            // A missing setting counts as enabled, but here any value other than exactly checked
            // skips identification; getUniqueIdentifierFromSystem compares the same setting
            // ignoring case.
            String snmpEnabled = GlobalSettings.getProperty("snmp_check_state",
                    "checked");
            if (!snmpEnabled.equals("checked")) {
                    DebugOutput.log(IdentificationComponent.identificationDebug, 20,
                            "Proliant SNMP Device Identification skipped (SNMP DISABLED GLOBALLY) on " + dbgIdStr);
                    return;
            }

            // If the device doesnt have a valid address for SNMP reqs, ignore it.
            if (deviceObject.getWorkingAddress() == null) {
                    DebugOutput.log(IdentificationComponent.identificationDebug, 20,
                            "Proliant SNMP  Device Identification skiped no address for " + dbgIdStr);
                    return;
            }
            if (!deviceObject.getIsProtocolSupported(MgmtProtoType_t.SNMP_PROTO)) {
                    DebugOutput.log(IdentificationComponent.identificationDebug, 20,
                            "SNMP proliant Device Identification skiped snmp not detected on " + dbgIdStr);
                    return;
            }
            DebugOutput.log(IdentificationComponent.identificationDebug, 20,
                    "Starting Proliant SNMP Device Identification on " + dbgIdStr);


            SnmpDeviceIdentifyTable.GetSnmpProtocolDebugString();

            // get the Mib Status Array from the device (this tells us which mibs
            // this device supports
            snmpReq.setAsn1Numbers("1.3.6.1.4.1.232.11.2.10.1.0[1]");
            // The [1] suffix on the OID set above tags the varbind, so findById(1) can pick it out
            // of the response; every later request on snmpReq pairs its tags with findById the
            // same way.
            snmpReq.SnmpGet();

            // find the response 
            SnmpResponse curResp = snmpReq.getResponseVarbinds();
            SnmpResponseVarBind vb = curResp.findById(1);

            // A missing varbind, an error, or a null or empty value ends identification with
            // nothing added. Only a timeout is also flagged on stateObject.
            if(vb == null) {
                    DebugOutput.log(
                            IdentificationComponent.identificationDebug,
                            20,
                            "SNMP proliant Device Identification: Proliant not detected " + dbgIdStr);
                    return;
            }

            if (vb.isError() || vb.getValue() == null || vb.getValue().length() == 0) {
                    if(vb.getIntValue() == SnmpResponseVarBind.REQUEST_TIMED_OUT_ERROR)
                            stateObject.setTimeOutOccurred(true);
                            
                    DebugOutput.log(IdentificationComponent.identificationDebug, 20,
                            "SNMP proliant Device Identification: Proliant not detected " + dbgIdStr);
                    return;
            }

            // Reached only with a non-empty array, so the HP flag is set before either type path
            // runs.
            stateObject.setIsCompaqAndHpDevice(true);

        mibStatusArray = vb.getValue();

		if(IdentificationComponent.identificationDebug.check(10)){
                    DebugOutput.log(IdentificationComponent.identificationDebug, 10, 
                            "the device " + dbgIdStr + " supports the Mib status array " + mibStatusArray);
		}
		
        // The raw array is kept on the node and also parsed below.
        deviceObject.setMibStatusArray(mibStatusArray);
        
               // check if the mib status array indicates this is a ProLiant Desktop machine.

		int	isDesktop = 0;
		
               // Characters 4 and 5 are read as one hex pair. For example, "03" gives 3, and 3 & 1
               // = 1 takes the desktop path, while "02" gives 0 and takes the server path. A parse
               // failure leaves 0, which also means server.
               String bitsVal = mibStatusArray.substring(4, 6);
				myDebug.log(10, "Value from OCtet 2 : " + bitsVal);

				int bitsValue = 0;
					try {
						bitsValue = (Integer.valueOf(bitsVal, 16)).intValue();
					}
				catch ( NumberFormatException e) {
					myDebug.log(5, "SNMP DEV ID REQ error " + e);
				}
               

		// just look at the 0 bit for final determination of processor device type 
		  isDesktop = (bitsValue & 0x1)/0x1;
				
		// (bitsValue & 0x1)/0x1 is just the lowest bit, so isDesktop is only ever 0 or 1.
		if(isDesktop == 1) {
                        proliantSnmpDesktopId( deviceObject,   mibStatusArray, stateObject, snmpReq);
                    } else {
                        proliantSnmpServerId( deviceObject,   mibStatusArray, stateObject, snmpReq);
                    }

        // Runs after either path, even when that path returned early on a timeout, so the OS gets
        // are always attempted once this point is reached.
        getProliantOsDataFromMibs( deviceObject,  stateObject, snmpReq);
    }     


	/**
	 * Do the stuff to get OS related data.
	 */
	private void getProliantOsDataFromMibs(MxNode deviceObject, DeviceIdentificationData stateObject, SnmpRequest snmpReq)
	{
		
		// Four OS values are fetched in one get, tagged 1 to 4; only tags 1, 2 and 3 are read
		// below, as name, version and description.
		snmpReq.setAsn1Numbers("1.3.6.1.4.1.232.11.2.2.1.0[1],1.3.6.1.4.1.232.11.2.2.2.0[2],1.3.6.1.4.1.232.11.2.2.3.0[3],1.3.6.1.4.1.232.11.2.2.4.0[4]");
		snmpReq.SnmpGet();
		
		// find the response 
		SnmpResponse curResp = snmpReq.getResponseVarbinds();
		
		String osName = getSimpleStringVal(curResp, 1);
		if(osName != null) {
			stateObject.setOSName(osName);
			// Matching is by substring on the lowercased name, and the first matching branch wins,
			// so order decides. A name containing "Red Hat Linux" hits the red branch and gets
			// vendor RedHat, while a name whose only keyword is linux gets type LINUX with no
			// vendor.
			String osNameLc = osName.toLowerCase();
			if(osNameLc.indexOf("windows") != -1) {
				stateObject.setOSVendor("Microsoft");
				stateObject.setOSType("WINNT");

                         }else if(osNameLc.indexOf("red") != -1) {
                               stateObject.setOSVendor("RedHat");
                               stateObject.setOSType("LINUX");

                         }else if(osNameLc.indexOf("debian") != -1) {
                               stateObject.setOSVendor("Debian");
                               stateObject.setOSType("LINUX");

                         }else if(osNameLc.indexOf("united") != -1) {
                               stateObject.setOSVendor("United");
                               stateObject.setOSType("LINUX");
                         }
                else if(osNameLc.indexOf("linux") != -1) {
                    stateObject.setOSType("LINUX");
                } else if(osNameLc.indexOf("novel") != -1) {
                        stateObject.setOSVendor("Novel");
                        stateObject.setOSType("NOVEL");
                } else if(osNameLc.indexOf("tru64") != -1) {
                        stateObject.setOSVendor("HP");
                        stateObject.setOSType("Tru64");
                } else if(osNameLc.indexOf("nsk") != -1) {
                        stateObject.setOSType(MxOsNames_t.HT_OS_NAME_STRING_NSK.getOsCode());
                        stateObject.setOSVendor("HP");

                }else if(osNameLc.indexOf("open-vms") != -1) {
                        stateObject.setOSType(MxOsNames_t.HT_OS_NAME_STRING_VMS.getOsCode());

                }else if(osNameLc.indexOf("linux") != -1) {
                        stateObject.setOSType("LINUX");

                }			
		else if(osNameLc.indexOf("netware") != -1) {
                        stateObject.setOSVendor("Novel");
                        stateObject.setOSType("NOVEL");
				}
               else if(osNameLc.indexOf("unixware") != -1) {
                       stateObject.setOSType(MxOsNames_t.HT_OS_NAME_STRING_UNIX.getOsCode());
               }
               else if(osNameLc.indexOf("sco-unix") != -1) {
                       stateObject.setOSVendor("SCO");
                       stateObject.setOSType(MxOsNames_t.HT_OS_NAME_STRING_UNIX.getOsCode());
               } 
               else if(osNameLc.indexOf("os-2") != -1) {
                       stateObject.setOSVendor("IBM");
                       stateObject.setOSType(MxOsNames_t.HT_OS_NAME_STRING_OS2.getOsCode());
               }

			else if(osNameLc.indexOf("compaq") != -1) {
		        stateObject.setOSVendor("HP");
		        stateObject.setOSType(osName);
						}
			else if(osNameLc.indexOf("hp") != -1) {
		        stateObject.setOSVendor("HP");
				stateObject.setOSType(osName);
			} 
			else 
                                stateObject.setOSType(osName);
						
				}
			
		// A binary, empty or failed version is skipped. Otherwise the version is trimmed, and 4,
		// V4, 4.00 and V4.0 become 4.0, with the same rule for 5. Anything else, for example 5.2
		// or V5.1, is stored trimmed but otherwise unchanged.
		String osVers = getSimpleStringVal(curResp, 2);
		if(osVers != null) 
		  {
			osVers = osVers.trim();
			if(osVers.equals("4.00")) osVers = "4.0";
			else
			if(osVers.equals("V4.0")) osVers = "4.0";
			else
			if(osVers.equals("4.0")) osVers = "4.0";
			else
			if(osVers.equals("V4")) osVers = "4.0";
			else
			if(osVers.equals("4")) osVers = "4.0";
			else
			if(osVers.equals("5.00")) osVers = "5.0";
			else
			if(osVers.equals("V5.0")) osVers = "5.0";
			else
			if(osVers.equals("5.0")) osVers = "5.0";
			else
			if(osVers.equals("V5")) osVers = "5.0";
			else
			if(osVers.equals("5")) osVers = "5.0";



			stateObject.setOSVersion(osVers);
		  }
		
		// use the OS description, falling back to the OS name
		String osDesc = getSimpleStringVal(curResp, 3);
		// The OS name is the fallback description; if both name and description are unusable, no
		// description is set at all.
		if(osDesc != null) {
			stateObject.setOSDescription(osDesc);
		}
		else
		{
			if(osName != null) {
			stateObject.setOSDescription(osName);
			}
		}
			
	}
	
	
	/**
	 * Identifies a Proliant server or management processor.
	 */
	private void proliantSnmpServerId(MxNode deviceObject, String mibStatusArray, DeviceIdentificationData stateObject, SnmpRequest snmpReq)
	{
		// With no product name and no RIB, the result is a Server with UNKNOWN_CPQ_DEVICE as
		// model. productSubType stays null unless the device ends up typed Server below.
		String productType = "Server";
		String productModel = UNKNOWN_CPQ_DEVICE;
		String productSubType = null;
		
			// exactMatch records whether the agent returned a product name, and it picks the
			// confidence weight at the end. hasARib is true when the eight-character entry for mib
			// id 9 in the status array is present and not all zero characters.
			boolean exactMatch = false;
			
			// check for various mibs this device may (or may not) support.
			// check to see if it if its a RIB 
			boolean hasARib = checkMibStatusArrayForMib(mibStatusArray, 9);
		
								
			if(IdentificationComponent.identificationDebug.check(10))
                        {
                            DebugOutput.log(IdentificationComponent.identificationDebug, 10, 
                                    "SNMP ID " + dbgIdStr + " Is a Compaq Device, Check for RIB " + hasARib);
                        }

			// get the product name
			snmpReq.setAsn1Numbers("1.3.6.1.4.1.232.2.2.4.2.0[1]");
			snmpReq.SnmpGet();

			// find the response 
			SnmpResponse curResp = snmpReq.getResponseVarbinds();
			SnmpResponseVarBind vb = curResp.findById(1);

			// A missing varbind or a no-such-name error keeps the default model. A timeout is the
			// only case that returns here, before any identification state is added.
			if(vb == null) {
				if(myDebug.check(10))
				{
					myDebug.log(10, "SNMP ID " + dbgIdStr + " no product name in response ");
				}
			}
			else if(vb.isError()) {
				if(vb.getIntValue() == SnmpResponseVarBind.REQUEST_TIMED_OUT_ERROR)
				{
                                    stateObject.setTimeOutOccurred(true);
                                    return;
                                }
				if(vb.getIntValue() == SnmpResponseVarBind.NO_SUCH_NAME_ERROR && myDebug.check(10))
				{
					myDebug.log(10, "Proliant SNMP ID " + dbgIdStr + " no product name ");
				}
			}
			else if(vb.getValue() != null && vb.getValue().length() > 0) {
				productModel = vb.getValue();
				exactMatch = true;
			}

			if(myDebug.check(10))
			{
				myDebug.log(10, "Proliant SNMP ID " + dbgIdStr + " Is a Proliant server or mgmt proc, Device model name: " + productModel);
			}

			// A node already typed Cluster, or with isThisACluster set to yes, skips the RIB,
			// serial and subtype lookups and is labelled Cluster.
			String isThisACluster = deviceObject.getSWAttribute("isThisACluster");
			if (!deviceObject.getDeviceType().equals("Cluster") && 
				      (isThisACluster == null || !isThisACluster.equals("yes")))
			{
				int ribLoc = 0;
				// if it has a rib, it is a mgmt proc.
				// we know the model, but we need to also get the type
				// of RIB this device is.
				if(hasARib)
				{
					// find the rib controler and location.
					snmpReq.setAsn1Numbers("1.3.6.1.4.1.232.9.2.2.10.0[1]");
					// This reads the same OID as RIBCARD_OIDSTR, but through the shared request
					// and its tag.
					snmpReq.SnmpGet();

					// find the response 
					curResp = snmpReq.getResponseVarbinds();
					vb = curResp.findById(1);

					// With no usable RIB location the method returns before addIdStateInfo, so
					// this path records no type or model; only a timeout also sets the flag.
					if(vb == null || vb.isError()) {
						if(vb != null && vb.getIntValue() == SnmpResponseVarBind.REQUEST_TIMED_OUT_ERROR)
						{
							stateObject.setTimeOutOccurred(true);
							return;
						}
						// no varbind, no-such-name or another error: no RIB location, skip
						myDebug.log(10, "Proliant SNMP ID " + dbgIdStr + " no RIB location data,  ");
						return;
					}

					ribLoc = vb.getIntValue();
					// A location of 0 or 1 leaves the type as Server. A location of 4 gets a fixed
					// model name and the system-info serial. Any other value above 1 reads the RIB
					// serial and a model enum; for example, location 3 with enum 5 gives MgmtProc,
					// Integrated Lights-Out.
					if(ribLoc > 1) {
						// this is a rib
						productType = "MgmtProc";
						if (ribLoc == 4)
						{
							productModel =  "Proliant BL e-Class Integrated Administrator";
							// If its on a blade, its not in the ILO mib
							String theCpqSiSysSerialNo = SnmpHelperMethods.getStringValueFromMib("1.3.6.1.4.1.232.2.2.2.1.0[1]", deviceObject, snmpReq);
							// A blank or whitespace-only serial is not recorded.
							if(theCpqSiSysSerialNo != null && theCpqSiSysSerialNo.trim().length() > 0)
							{
								stateObject.setSerialNumber(theCpqSiSysSerialNo);
							}
						}
						else
						{
							String theRibSerialNo = SnmpHelperMethods.getStringValueFromMib("1.3.6.1.4.1.232.9.2.2.15.0[1]", deviceObject, snmpReq);
							if(theRibSerialNo != null && theRibSerialNo.trim().length() > 0)
							{
								stateObject.setSerialNumber(theRibSerialNo);
							}
							// The model is cleared first; the switch then sets it for every enum
							// value, and values it doesn't list fall to Integrated Lights-Out.
							productModel = "";
							int modelEnum = SnmpHelperMethods.getIntValueFromMib("1.3.6.1.4.1.232.9.2.2.21.0[1]", deviceObject, snmpReq);
							switch (modelEnum)
								{
								case 1:  
									productModel =  "Remote Insight";
								break;
			
								case 2:  
									productModel =  "Remote Insight";
								break;
			
								case 3:  
									productModel =  "Remote Insight Lights-Out Edition";
								break;
			
								case 4:  
									productModel =  "Remote Insight Lights-Out Edition";
								break;
			
								case 5:  
									productModel =  "Integrated Lights-Out";
								break;
			
								case 6:  
									productModel =  "Remote Insight Lights-Out Edition II";
								break;
			
								default: 
									productModel = "Integrated Lights-Out";
								break;
			
								}
						}
					}
				}

				// Only devices still typed Server get the system serial and the Integrity or
				// ProLiant subtype. Here a null serial is skipped, but unlike the RIB branch an
				// empty one is stored.
				if (productType.equals("Server"))
				{
					String theCpqSiSysSerialNo = SnmpHelperMethods.getStringValueFromMib("1.3.6.1.4.1.232.2.2.2.1.0[1]", deviceObject, snmpReq);
					if(theCpqSiSysSerialNo != null)
					{
						stateObject.setSerialNumber(theCpqSiSysSerialNo);
					}

					// This builds its own request, so snmpReq is not changed by the Integrity
					// check.
					if(getIsIntegrityServerFromSnmp(deviceObject)) {
						productSubType = "HPIntegrity";
					} else {
						productSubType = "HPProLiant";
					}
				}

				if(myDebug.check(10))
				{
					myDebug.log(10, "Proliant SNMP ID " + dbgIdStr + " deviceType " + productType + " rib " + ribLoc + " name " + productModel);
				}
			}
			else
			{
				productType = "Cluster";
			}
			if(myDebug.check(10))
			{
				myDebug.log(10, "After Proliant server ID : " + dbgIdStr + " type " + productType + " Model " + productModel);
			}
                        // A returned product name gives weight 50 with the subtype, and otherwise
                        // 25 with no subtype. A node only flagged isThisACluster is labelled
                        // Cluster but weighted the same way. A node already typed Cluster gets
                        // Cluster with 50.
                        if (!deviceObject.getDeviceType().equals("Cluster")) {
                            if(myDebug.check(9))
                            {
                                    myDebug.log(9, "Proliant SNMP ID DONE " + dbgIdStr + " Product Type set to >" + productType + "< Model=" + productModel);
                            }
                            if(exactMatch)
                            {
                                    stateObject.addIdStateInfo(productType, productSubType, productModel, 50);
                            }
                            else
                            {
                                    stateObject.addIdStateInfo(productType, null, productModel, 25);
                            }
                        }
                        //Changes for cluster , if device was cluster earlier then dont change
                        else {
				if(myDebug.check(9))
				{
					myDebug.log(9, "Proliant SNMP ID DONE " + dbgIdStr + " Product Type is currently cluster, will not change " );
				}
				stateObject.addIdStateInfo(productType, null, productModel, 50);
			}
                
	}


    /**
     * Identifies a Proliant device flagged as a desktop in the mib status array.
     */
    private void proliantSnmpDesktopId( MxNode deviceObject, String mibStatusArray, 
            				    DeviceIdentificationData stateObject, SnmpRequest snmpReq) {
            // The type starts as Desktop, but the octet-three switch below always overwrites it,
            // and a form factor can change it again.
            String productType = "Desktop";
            String productModel = UNKNOWN_CPQ_DEVICE;


        // exactMatch chooses weight 50 over 5 at the end. hasAFormFactor checks mib id 2, whose
        // entry spans characters 16 to 23 of the status array.
        boolean exactMatch = false;
        // check for the form factor being specified.
        boolean hasAFormFactor = checkMibStatusArrayForMib(mibStatusArray, 2);

        if(IdentificationComponent.identificationDebug.check(10)){
                DebugOutput.log(IdentificationComponent.identificationDebug, 10, 
                        "SNMP ID " + dbgIdStr + " Is a Compaq Device, Check for FORM FACTOR " + hasAFormFactor);
        }

				
		// Characters 6 and 7 are parsed as hex. For example, "23" is 35, and 35 & 0x1F = 3, which
		// gives Workstation. A parse failure leaves 0, which gives Desktop.
		String octetThreeVal = mibStatusArray.substring(6, 8);
		myDebug.log(20, "Value from Octet 3: " + octetThreeVal);

		int octetThreeBitsValue = 0;
		try {
			octetThreeBitsValue = (Integer.valueOf(octetThreeVal, 16)).intValue();
			}
		catch ( NumberFormatException e) {
			myDebug.log(5, "SNMP DEV ID REQ error " + e);
		}
		myDebug.log(20, "Value from Octet 3: OctetThreeBitsValue " + octetThreeBitsValue);

		// Only the low five bits choose the type, so the switch sees 0 to 31, and 19 to 31 fall to
		// Unmanaged.
		int tempPrdType = octetThreeBitsValue & 0x1F;

		switch(tempPrdType) {
		case 0:
		productType = "Desktop";
		break;
		case 1:
		productType = "Server";
		break;
		case 2:
		productType = "Desktop";
		break;
		case 3:
		productType = "Workstation";
		break;
		case 4:
		productType = "Portable";
		break;
		case 5:
		productType = "Router";
		break;
		case 6:
		productType = "Cluster";
		break;
		case 7:
		productType = "Printer";
		break;
		case 8:
		productType = "Switch";
		break;
		case 9:
		productType = "Hub";
		break;
		case 10:
		productType = "RAS";
		break;
		case 11:
		productType = "Unknown";
		break;
		case 12:
		productType = "MgmtProc";
		break;
		case 13:
		productType = "Rack";
		break;
		case 14:
		productType = "Enclosure";
		break;
		case 15:
		productType = "KVM";
		break;
		case 16:
		productType = "UPS";
		break;
		case 17:
		productType = "PDU";
		break;
		case 18:
		productType = "Env";
		break;
		default:
		productType = "Unmanaged";
		break;
		}
		myDebug.log(20, "Proliant ID, PRODUCT TYPE WITH New Octet info : " + dbgIdStr + " " + productType);
		
		// get the product name
		snmpReq.setAsn1Numbers("1.3.6.1.4.1.232.2.2.4.2.0[1]");
		snmpReq.SnmpGet();
			
			
			// find the response 
		SnmpResponse curResp = snmpReq.getResponseVarbinds();
		SnmpResponseVarBind vb = curResp.findById(1);
			
		// As in the server path, only a timeout returns early, with no state added; a missing
		// varbind or no-such-name keeps the unknown model and the low weight.
		if(vb == null) {
		// device id request unsupported, skip
				if(myDebug.check(10))
				{
					myDebug.log(10, "SNMP ID " + dbgIdStr + " no product name in response ");
				}
				
			}
		else if(vb.isError()) {
					// error
			if(vb.getIntValue() == SnmpResponseVarBind.REQUEST_TIMED_OUT_ERROR) 
                        {
                            stateObject.setTimeOutOccurred(true);
                            return;
                        }
			else if(vb.getIntValue() == SnmpResponseVarBind.NO_SUCH_NAME_ERROR) {
					// device id request unsupported, skip
				if(myDebug.check(10))
				{
					myDebug.log(10, "SNMP ID " + dbgIdStr + " no product name ");
				}
			}
                    }
                else if(vb.getValue() != null && vb.getValue().length() > 0) {
			productModel = vb.getValue();
			exactMatch = true;
                    }

                if(IdentificationComponent.identificationDebug.check(10)){
                        myDebug.log(10, "SNMP ID " + dbgIdStr + " Is a HP proliant (desktop flag)  Device model" + productModel);
                }

                // a form factor of 2 or 3 means a portable
                int FormFactorValue = 0;
                // The form factor is read only when mib id 2 is flagged. A value of 2 or 3 sets
                // Portable, overriding the octet-three type; other values, errors and missing
                // varbinds leave the type as it was.
                if(hasAFormFactor) { // does have a form factor field
                        snmpReq.setAsn1Numbers("1.3.6.1.4.1.232.2.2.2.2.0[1]");
                        snmpReq.SnmpGet();

			// find the response 
			curResp = snmpReq.getResponseVarbinds();
			vb = curResp.findById(1);
			
                        // device id req unsupported, skip
			if(vb == null) {
                        }
                        else if(vb.isError()) {
                                // device id request unsupported, skip
				if(vb.getIntValue() == SnmpResponseVarBind.REQUEST_TIMED_OUT_ERROR) 
                        {
                            stateObject.setTimeOutOccurred(true);
                            return;
                        }
                        else if(vb.getIntValue() == SnmpResponseVarBind.NO_SUCH_NAME_ERROR) {
                        }
                    }
                    else {
                        FormFactorValue = vb.getIntValue();
                        if ( (FormFactorValue == 2) ||
				    (FormFactorValue == 3) ) {
				    productType = "Portable"; // instead of just 'Desktop'.
                            }
                    }//else

		}//hasAFormFactor

		if(myDebug.check(9)) {
			myDebug.log(9, "SNMP ID DONE " + deviceObject.getDeviceName() 
				    + " Product Type set to  " + productType + " Model " + productModel);
		}
		
		// Desktop weights are 50 with a product name and 5 without, lower than the server path's
		// 25. No subtype is ever passed.
		if(exactMatch) {
			stateObject.addIdStateInfo(productType, null, productModel, 50);
		} else {
			stateObject.addIdStateInfo(productType, null, productModel, 5);
		}
	}
			

	/**
	 * @param curResp the SNMP response
	 * @param pos the varbind id
	 * @return the non-empty, non-binary string value at the position, or null
	 */
	private String getSimpleStringVal(SnmpResponse curResp, int pos)
	{
		// find the response 
		SnmpResponseVarBind vb = curResp.findById(pos);
			
		// A missing, error, binary or empty varbind gives null; only the missing and error cases
		// are logged.
		if(vb == null) {
			// device id request unsupported, skip
			if(myDebug.check(10))
			{
				myDebug.log(10, "SNMP ID " + dbgIdStr + " no simple string at " + pos);
			}
			
		}
		else if(vb.isError()) {
			// error
			if(myDebug.check(10))
			{
				myDebug.log(10, "SNMP ID " + dbgIdStr + " no simple string at " + pos);
			}
		}
		else if(vb.isBinary()) {
			return null;
		}
		else if(vb.getValue() != null && vb.getValue().length() > 0)
		{
			return vb.getValue();
		}
		
		return null;
	}

	/**
	 * @param cpqMibStatusArray the mib status array string
	 * @param cpqMibId the mib id to look for
	 * @return true if the device supports the mib
	 */
	private boolean checkMibStatusArrayForMib(String cpqMibStatusArray, int cpqMibId)
	{
		// the way to tell if the compaq device supports a particular mib 
		// is to look at the "cpqSiMibStatusArray" for its SystemInfo mib;
		// each mib id has an 8 character entry.
		
		boolean retVal=false;
		if(cpqMibStatusArray == null)
			return false;
			
		try {
			// Entry n starts at character 8n. For example, id 9 needs at least 80 characters and
			// compares characters 72 to 79. An array too short for the entry counts as
			// unsupported, and any entry other than eight zero characters counts as supported.
			int desiredPos = 8*cpqMibId;
			
			if (cpqMibStatusArray.length() < desiredPos + 8)
			return false;
			
			String mibStr = cpqMibStatusArray.substring( desiredPos, desiredPos + 8);
			
			if(! mibStr.equals("00000000") )
			{
				myDebug.log(15, "Device = " +  dbgIdStr +
				" supports MIB id " + cpqMibId + 
				" mibStr " + mibStr);
				
				retVal = true;
			}
		}
		catch (Exception ex) {
			myDebug.log(5, "Checking MibStatArray for MIB ID " + cpqMibId + " ex " + ex);
		}
		
		return retVal;
	}







	/**
	* @see com.hp.mx.core.tools.discovery.VirtualDeviceInterface#getUniqueIdentifierFromSystem(MxNode)
	*/
	public String getUniqueIdentifierFromSystem(MxNode deviceToResolve) 
	{
		boolean isSNMPForDeviceEnabled = true;

		String theGUID = null;

		// When the ping fails, null is returned without any SNMP traffic.
		boolean canPing= NodePinger.Ping(deviceToResolve);	

		DebugOutput.log(myDebug, 15, "Proliant unique ID code: Ping state " + canPing + 
			" For " + deviceToResolve.getWorkingAddress());

		if (canPing && isSNMPForDeviceEnabled)
		{

			String snmpGloballyEnabled = GlobalSettings.getProperty("snmp_check_state", "checked");

			if(! snmpGloballyEnabled.equalsIgnoreCase("checked")) {
				myDebug.log(10, "Discovery Resolver proliant plugin: SNMP has been globally disabled");
				return null;
			}

			// The cluster attribute is only logged here; it does not change how the GUID is looked
			// up.
			String devProp = deviceToResolve.getSWAttribute("isThisACluster");

			if(devProp != null && devProp.equals("yes") ) {
				DebugOutput.log(myDebug, 15, "isThisACluster property value : yes");
			} else {
				DebugOutput.log(myDebug, 15, "isThisACluster property value : no or don't know");
			}

			// Null from getGuidFromSNMP, meaning a missing, failed or placeholder GUID, goes
			// straight back to the resolver.
			theGUID = getGuidFromSNMP(deviceToResolve);

			DebugOutput.log(myDebug, 25,
						"Discovery Resolver: made request from "
							+ deviceToResolve.getWorkingAddress()
							+ " GUID is " + theGUID);

			return theGUID;
		} 
		return null;

	}
	
	public boolean isThisDeviceVirtual(MxNode deviceToResolve) 
			{
		boolean isThisDeviceVirtual = false;
        
        
        // A RIB location of 2 or more marks the node virtual. A location of 1, or 0 (also what a
        // failed read returns), means not virtual.
        int devRibLocation = getIsRibBoardFromSnmp(deviceToResolve);
        
		if(devRibLocation >= 2)
		{
	        // this Device is a rib application
	        // and will never be unique, we will resolve it as virtual.

			DebugOutput.log(myDebug, 10, "Discovery Resolver: This device is a RIB board " + deviceToResolve.getWorkingAddress());
			isThisDeviceVirtual = true;
		}
		
		return isThisDeviceVirtual;
	}	
			
	
	
    private int getIsRibBoardFromSnmp(MxNode deviceToResolve) {
          
        // Builds its own request, so it can run without identifyNode. It returns 0 when SNMP is
        // not supported on the node, when the varbind is missing or in error, or when an exception
        // is caught.
        SnmpRequest reqObj = new SnmpRequest(deviceToResolve);
        int ribLocation = 0;
        
        if ( deviceToResolve.getIsProtocolSupported(MgmtProtoType_t.SNMP_PROTO ) ) {             
             try
               {
               	   reqObj.setRequestType(SnmpRequest.GET_REQUEST);
                   reqObj.addSnmpGetVarbind(RIBCARD_OIDSTR);                   

                   reqObj.SnmpGet();

			// find the response 
			SnmpResponse curResp = reqObj.getResponseVarbinds();

                   // should only be one response
                   SnmpResponseVarBind vb = curResp.findResponse(RIBCARD_OIDSTR);

                   if(vb != null && ! vb.isError() ) {
                       ribLocation = vb.getIntValue();
                   }
               }
             catch(Exception ex)
               {
                DebugOutput.log(myDebug, 5, "Error on get rib card " + ex);
               }
        
        }
        
        return ribLocation;
        
    }
	
    private boolean getIsIntegrityServerFromSnmp(MxNode deviceToResolve) {
          
        // Uses a separate request found by OID, not by tag. Unsupported SNMP, a missing or error
        // varbind, or a caught exception all give false.
        SnmpRequest reqObj = new SnmpRequest(deviceToResolve);
        boolean isIntegrity = false;
        
        if ( deviceToResolve.getIsProtocolSupported(MgmtProtoType_t.SNMP_PROTO ) )
        {              
             try
               {
               	   reqObj.setRequestType(SnmpRequest.GET_REQUEST);
                   reqObj.addSnmpGetVarbind(INTEGRITY_SERVER_ID);
                   reqObj.SnmpGet();

			// find the response 
			SnmpResponse curResp = reqObj.getResponseVarbinds();

                   // should only be one response
                   SnmpResponseVarBind vb = curResp.findResponse(INTEGRITY_SERVER_ID);

                   if(vb != null && ! vb.isError() )
                   {
                       int val = vb.getIntValue();
					 if (val == 2 || val == 3) {
					 isIntegrity = true;
					 }
                   }
               }
             catch(Exception ex)
               {
                DebugOutput.log(myDebug, 5, "Error on get integrity test " + ex);
               }
        
        }
        
        return isIntegrity;
        
    }
	

	/**
	 * This method is used to get a GUID from the target system
	 * 
	 * @return String value of the GUID, or null if anything goes wrong or the GUID is empty.
	 */
	private String getGuidFromSNMP(MxNode deviceToResolve) 
	{

		String theCpqGuid = null;
		SnmpRequest reqObj = new SnmpRequest(deviceToResolve);
        
        if ( deviceToResolve.getIsProtocolSupported(MgmtProtoType_t.SNMP_PROTO ) )
        {              
             try
               {
               	   reqObj.setRequestType(SnmpRequest.GET_REQUEST);

                   // sysName and GUID go in one get, and each result is found by its OID through
                   // findResponse rather than by a numeric tag.
                   reqObj.addSnmpGetVarbind(SNMPSYSNAME_OID);

                   reqObj.addSnmpGetVarbind(GUIDOID_STR);
                   reqObj.SnmpGet();

			// find the response 
			SnmpResponse curResp = reqObj.getResponseVarbinds();
			// A good sysName is stored as device name slot 1 even if the GUID later fails. A
			// sysName timeout returns null at once; other sysName errors fall through to the GUID
			// check.
			SnmpResponseVarBind vb = curResp.findResponse(SNMPSYSNAME_OID);
			if (vb != null) {
				if (!vb.isError()) {
					String devSnmpSysName = vb.getValue();
					deviceToResolve.setDeviceName(1, devSnmpSysName);
				} else {
					if (vb.getErrorCode() == SnmpResponseVarBind.REQUEST_TIMED_OUT_ERROR)
						return null;
				}
			}

                   vb = curResp.findResponse(GUIDOID_STR);

			if ( vb == null)
			{
                return null;
            }


                   if(vb.isError() ) {
                    if ( DebugOutput.debugEnabled )
                    DebugOutput.log(myDebug, 25, "Error Value from SNMP Get : " + vb.getErrorCode() + " for " + deviceToResolve.getWorkingAddress() );
                    
                    return null;
                   }
                   else {
                    
                    // The value is trimmed before the comparisons, so padded placeholder values
                    // still match and become null.
                    String temp = vb.getValue();
                    
                    if ( temp != null) {
                        theCpqGuid = temp.trim();
                    }

                DebugOutput.log(myDebug, 10, "Value of proliant GUID : ("+theCpqGuid+")");

                if ( theCpqGuid == null ) return null;

                    if ( ( theCpqGuid.compareTo ( "ERROR" ) == 0 )
                        ||
                        ( theCpqGuid.compareTo ( EMPTY_GUID_STR ) == 0 ) 
                        ||
                        ( theCpqGuid.compareTo ( EMPTY_GUID_STR2 ) == 0 ) 
                    )
                    {
                        theCpqGuid = null;
                    } 
                   }  
                    
               }
             catch(Exception e)
               {
                // Any exception, from building the request or from reading the response, gives
                // null.
                if ( DebugOutput.debugEnabled )
                    DebugOutput.log(myDebug, 25, "getGUIDFromSNMP : " + e.getMessage() );
                    theCpqGuid = null;
               }
        
        }

		return theCpqGuid;
	}
    
} // ProliantSnmpidentifier
