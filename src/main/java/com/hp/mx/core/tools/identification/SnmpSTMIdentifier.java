/*
 * Identifies an SNMP-managed node by reading its system object ID (sysoid) and matching it against
 * a rule table. It then records product type, subtype, model, confidence and sometimes OS details
 * in the shared DeviceIdentificationData. identifyNode drives the flow: it checks the global SNMP
 * setting, the node's address and its SNMP support, collects a serial number, fetches the sysoid
 * and asks findSysTypMgrRule for the best rule. findSysTypMgrRule tries exact-match rules first,
 * then ever shorter sysoid prefixes, and calls checkMibOidMatch to test any extra MIB value a rule
 * requires on the same SnmpRequest.
 */
package com.hp.mx.core.tools.identification;

import com.hp.mx.core.nodemanager.MgmtProtoType_t;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeSubTypeMapper;
import com.hp.mx.core.nodemanager.NodeTypeMapper;
import com.hp.mx.core.protocol.snmp.SnmpHelperMethods;
import com.hp.mx.core.protocol.snmp.SnmpRequest;
import com.hp.mx.core.protocol.snmp.SnmpResponse;
import com.hp.mx.core.protocol.snmp.SnmpResponseVarBind;
import com.hp.mx.core.tools.identification.systypmgr.SNMPRule;
import com.hp.mx.core.tools.identification.systypmgr.STMUtil;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.enum_.MxEnum;

import java.util.List;
import java.util.ListIterator;

public class SnmpSTMIdentifier extends BaseIdentifier
{
    private String timeout;

    private String numberOfRetries;

    private String cpqMibStatusArray =
        SnmpSTMIdentifier.SNMP_ERROR_STRING;

    /**
     * Set only by the one-argument constructor; the identification logic below never reads it.
     */
    public String identifier = "";

    public static String SNMP_ERROR_STRING = "ERROR";

    private DeviceIdentificationData idInfo;

    private static java.lang.Object lockUrlObj = new Object();
    public static final String UNKNOWN_SNMP_DEVICE = "(Unknown SNMP Device)";

    public SnmpSTMIdentifier()
    {
    }

    public SnmpSTMIdentifier(String id)
    {
        identifier = id;
    }

    public void identifyNode(MxNode deviceObject,
                             DeviceIdentificationData stateObject)
    {
        // Prefix used in this class's log lines to tie messages to the identifying thread and
        // device; checkMibOidMatch also reads it, so it must be set before any rule is checked.
        dbgIdStr =   ("ID#")
                   + myThreadIdentifier
                   + " "
                   + deviceObject.getDeviceName();

        String theSysOid = null;

        // if SNMP is disabled globally, skip further id processing
        String snmpEnabled = GlobalSettings.getProperty("snmp_check_state", "checked");
        // A missing setting defaults to "checked", so SNMP counts as enabled unless the property
        // holds some other value.
        if (snmpEnabled.equals("checked") == false)
        {
            myDebug.log(20, "SNMP STM Device Identification skiped (SNMP DISABLED GLOBALLY) on " + dbgIdStr);
            return;
        }

        /*
          * First make sure the node is accessable.
          */
        String workingAddress = 
            deviceObject.getWorkingAddress(); 

        if (workingAddress == null)
        {
            myDebug.log(20,
                "SNMP STM Device Identification skiped no address for " +
                    dbgIdStr);
            return;
        }

        if (deviceObject.getIsProtocolSupported(MgmtProtoType_t.SNMP_PROTO) ==
            false)
        {
            DebugOutput.log(IdentificationComponent.identificationDebug, 20,
                "SNMP STM Device Identification skiped snmp not detected on " +
                    dbgIdStr);
            return;
        }

        // Runs before the sysoid query and whatever the rule outcome, so a serial number can be
        // recorded even when no rule matches or the sysoid read fails.
        getGenericSerialNumber(deviceObject, stateObject);
        SnmpRequest snmpReq = new SnmpRequest(deviceObject);
        snmpReq.clearSnmpReqInfo();

        DebugOutput.log(IdentificationComponent.identificationDebug, 15,
            "Starting SNMP STM Device Identification on " + dbgIdStr);

        // Assume it is unmanaged until we get more info;
        String productType = "Unmanaged";
        String productModel = "";
        // first get sysoid (MIB2)

        snmpReq.setAsn1Numbers("1.3.6.1.2.1.1.2.0[1]");
        snmpReq.SnmpGet();
        SnmpResponse curResp = snmpReq.getResponseVarbinds();
        // The varbind is looked up by id 1, the same tag given in brackets on the requested OID;
        // if it is missing or an error, the method ends without adding any id state.
        SnmpResponseVarBind vb = curResp.findById(1);

        if ((vb != null) && (vb.isError() == false))
        {
            theSysOid = vb.getOidValue();

            int confLevel = 0;
            SNMPRule rule = null;
            try
            {
                rule = findSysTypMgrRule(snmpReq, theSysOid);
            } catch (Exception ex)
            {
                rule = null;
                myDebug.log(20, "STM exception; sysoid=" + theSysOid);
                myDebug.exception(ex);
            }
            // No rule matched: productType is still "Unmanaged" here, so it always becomes
            // "Unknown", and the entry is added with confidence 0 and no subtype.
            if (null == rule)
            {
                if (productType.equals("Unmanaged"))
                {
                    productType = "Unknown";
                }
                productModel = UNKNOWN_SNMP_DEVICE;
                stateObject.addIdStateInfo(productType, null,
                    productModel, confLevel);
                return;

            }
            myDebug.log(20,
                "Found a System Type Manager rule match!; productModel="
                    + rule.getDevName());

            /*
             * check for STM manager url and descr
             */
            String stm_url = rule.getUrl();
            String stm_url_desc = rule.getUrl_desc();
            try
            {
                // Failure to store the rule's URL is logged and ignored, so identification still
                // continues with the matched rule.
                STMUtil.addUrl(deviceObject, stm_url, stm_url_desc);
            } catch (Exception e)
            {
                myDebug.exception(e);
                myDebug.log(15, "could not add stm url");
            }

            // Only rules whose getSysOIDRule() is 3 can set confidence to 100 (override flag "Y")
            // or 50. Such rules may also supply OS details. Any other value gives 25.
            if (3 == rule.getSysOIDRule())
            {
                // These override any other system type determination methods
                if (rule.getOverride_flag().equalsIgnoreCase("Y") == true)
                {
                    confLevel = 100;
                }
                else
                // If the override flag is not set then lower the confidence
                // level
                {
                    confLevel = 50;
                }

                // OS details from the rule are applied only when no OS type has been recorded yet,
                // so an earlier identifier's OS result is kept.
                if (stateObject.getOSType() == null ||
                    stateObject.getOSType().length() == 0)
                {
                    if (null != rule.getOSName() &&
                        rule.getOSName().equals("HPUX"))
                    {
                        // The display name is rewritten to "HP-UX", while setOSType below still
                        // stores the rule's raw "HPUX".
                        stateObject.setOSName("HP-UX");
                    }
                    else
                    {
                        stateObject.setOSName(rule.getOSName());
                    }
                    stateObject.setOSType(rule.getOSName());
                    stateObject.setOSVendor(rule.getOSVendor());
                }

            }
            else
            {
                /*
                 * To Do - Do we need to lower the confidence level if the
                 * betterThanSysOIDRule is not set?
                 */
                confLevel = 25;
            }

            /*
             * Map product type and sub type to their enums. If there is an
             * exception thrown then default to Unmanaged. This should be
             * ok since exceptions are only going to be thrown if the
             * integers do not map to their enums, i.e. if a rule maps a
             * sysoid to a mgmt type/subtype that is not a valid Java enum.
             */

            MxEnum curEnum = null;
            try
            {
                // The rule's device type is an ordinal. If the mapper throws, productType falls
                // back to "Unmanaged", but the entry is still added with the rule's model and
                // confidence.
                curEnum =
                    NodeTypeMapper.getDefaultMapper().getByOrdinal(
                        rule.getDevType());
                productType = curEnum.toString();
            }catch (Exception ex1)
                {
                    productType = "Unmanaged";
                    myDebug.log(20,
                        "Bad pdct type from STM; sysoid=" + theSysOid);
                    myDebug.exception(ex1);
                }

              String productSubType  = null;
              try
              {
                // A bad subtype ordinal leaves productSubType null without affecting the product
                // type already chosen.
                curEnum =
                  NodeSubTypeMapper.getDefaultMapper().getByOrdinal(
                      rule.getDevSubType());
                     productSubType = curEnum.toString();
                }catch (Exception ex2)
                {
                    productSubType = null;
                    myDebug.log(20,
                        "Bad pdct sub type from STM; sysoid=" + theSysOid);
                    myDebug.exception(ex2);
                }


            productModel = rule.getDevName();
            // Reached only when a rule was found, so every successful sysoid path that ends here
            // adds exactly one entry.
            stateObject.addIdStateInfo(productType, productSubType,
                productModel, confLevel);

        } // if sysoid

    }

    private void getGenericSerialNumber(MxNode deviceObject, 
        DeviceIdentificationData stateObject)
    {
        // An existing non-empty serial number is kept; an empty string counts as not yet
        // discovered.
        if (stateObject.getSerialNumber() != null && stateObject.getSerialNumber().length() > 0)
        {
            // if already discovered, then skip
            return;
        }    
        
        SnmpRequest snmpReq = new SnmpRequest(deviceObject);
        // First non-null result wins: this OID is tried first and the second one only when it
        // yields null.
        String serNum = SnmpHelperMethods.getStringValueFromMib("1.3.6.1.2.1.43.5.1.1.17.1[1]", deviceObject, snmpReq);
        if (serNum != null)
        {
            stateObject.setSerialNumber(serNum);
            return;
        }

        // fall back to an enterprise-specific serial number OID
        serNum = SnmpHelperMethods.getStringValueFromMib("1.3.6.1.4.1.1588.2.1.1.1.1.10.0[1]", deviceObject, snmpReq);
        // If this read also yields null, the state object's serial number stays as it was.
        if (serNum != null)
        {
            stateObject.setSerialNumber(serNum);
            return;
        }
    }    
    
    /**
     * Returns the matching rule with the lowest priority number, or null. Exact-sysoid rules are
     * tried first. Only if none wins are prefix rules tried, longest prefix first, returning at
     * the first prefix level that yields a winner.
     */
    private SNMPRule findSysTypMgrRule(SnmpRequest snmpReq, String theSysOid)
    {
        List match_rules;
        // Because comparisons are strict, a rule must have a priority below 9999 to be chosen, and
        // among equal priorities the first one in list order wins.
        int bestPriority = 9999;

        if (myDebug.check(10))
        {
            myDebug.log(10,
                "Checking device Snmp STM ID table: OID = " + theSysOid);
        }

        SNMPRule theRule = null;

        match_rules = SnmpDeviceIdentifyTable.getRulesForMatch(theSysOid);
        if (null != match_rules)
        {
            ListIterator match_li = match_rules.listIterator();
            while (match_li.hasNext())
            {
                SNMPRule rule = (SNMPRule)match_li.next();

                int rulePriority = rule.getRulePriority();
                // A rule with an empty OID needs no extra MIB read and matches on the sysoid
                // alone.
                if (0 == rule.getOid().length())
                {
                    if (rulePriority < bestPriority)
                    {
                        theRule = rule;
                        bestPriority = rulePriority;
                    }
                    continue;
                }

                // Each rule with a non-empty OID costs one SNMP get on the device.
                boolean sts = checkMibOidMatch(snmpReq, rule.getOid(), rule.getOidVal(),rule.getDataType(),rule.getCompareRule());
                if (true == sts)
                {
                    if (rulePriority < bestPriority)
                    {
                        theRule = rule;
                        bestPriority = rulePriority;
                    }
                }

            }

            if (null != theRule)
                return theRule;

        }

        String sOID = theSysOid + ".";

        while (-1 != sOID.indexOf("."))
        {
            sOID = sOID.substring(0, sOID.lastIndexOf("."));

            List startsWith_rules = SnmpDeviceIdentifyTable.getRulesForStartsWith(sOID);
            if (null == startsWith_rules)
            {
                // No rules are registered for this prefix, so the loop moves on to the next
                // shorter one.
                continue;
            }

            ListIterator startsWith_li = startsWith_rules.listIterator();
            while (startsWith_li.hasNext())
            {
                SNMPRule rule = (SNMPRule)startsWith_li.next();

                int rulePriority = rule.getRulePriority();

                if (0 == rule.getOid().length())
                {
                    if (rulePriority < bestPriority)
                    {
                        theRule = rule;
                        bestPriority = rulePriority;
                    }
                    continue;
                }

                boolean sts =
                    checkMibOidMatch(snmpReq, rule.getOid(), rule.getOidVal(),
                        rule.getDataType(), rule.getCompareRule());

                if (true == sts)
                {
                    if (rulePriority < bestPriority)
                    {
                        theRule = rule;
                        bestPriority = rulePriority;
                    }
                }
            } // while startwith

            // Stops at the longest prefix that produced a winner, so a lower priority number on a
            // shorter prefix is never considered.
            if (null != theRule)
                return theRule;
        }

        // Null here means neither exact nor prefix rules matched.
        return theRule;
    }

    /**
     * Reads one MIB value from the device and tests it against oidVal using compareRule. A missing
     * or error response gives false.
     */
    private boolean checkMibOidMatch(SnmpRequest snmpReq, String mibOID,
        String oidVal, int oidDataType, int compareRule)
    {
        // Appends the scalar instance suffix, so "1.3.6.1.2.1.1.5" is queried as
        // "1.3.6.1.2.1.1.5.0"; the response is looked up under the same suffixed OID.
        if (!mibOID.endsWith(".0"))
            mibOID += ".0";

        snmpReq.setAsn1Numbers(mibOID);
        snmpReq.SnmpGet();
        SnmpResponse curResp = snmpReq.getResponseVarbinds();
        SnmpResponseVarBind vb = curResp.findResponse(mibOID);

        if ((vb != null) && (vb.isError() == false))
        {
            String mibValue = "";
            int iv = vb.getIntType();
            switch (iv)
            {
            // Tag 6 is the ASN.1 OBJECT IDENTIFIER type, so the value is read as a dotted OID
            // string.
            case 6:
            {
                mibValue = vb.getOidValue();
                break;
            }
            case 64: // IpAddress
            {
                mibValue = vb.getIPAddrValue();
                break;
            }

            default:
            {
                // assume all other ones will return a String???
                mibValue = vb.getValue();
                break;
            }

            } // switch for intType

            if (myDebug.check(20))
            {
                myDebug.log(20, "SNMP ID " + this.dbgIdStr +
                    " Returned value is " + mibValue);
            }

            // Rules 1 to 4 are prefix, substring, exact and suffix matches. Example: value
            // "ProCurve Switch 2824" with oidVal "Switch" fails rule 1, passes rule 2, and fails
            // rules 3 and 4.
            if (1 == compareRule)
            {
                if (true == mibValue.startsWith(oidVal))
                {
                    return true;
                }
                return false;
            }
            else if (2 == compareRule)
            {
                if ((-1) != mibValue.indexOf(oidVal))
                {
                    return true;
                }
                return false;
            }
            else if (3 == compareRule)
            {
                if (true == mibValue.equals(oidVal))
                {
                    return true;
                }
                return false;
            }
            else if (4 == compareRule)
            {
                if (true == mibValue.endsWith(oidVal))
                {
                    return true;
                }
                return false;
            }
            else if (5 == compareRule)
            {
                // existence test - obtained a valid value, so return true
                return true;
            }
            else
            {
                // bogus compare rule
                return false;
            }

        } // if did not get the vb
        // Reached when the varbind is missing or flagged as an error, so every compare rule,
        // including 5, fails in that case.
        return false;
    }
}
