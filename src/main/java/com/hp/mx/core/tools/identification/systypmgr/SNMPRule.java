package com.hp.mx.core.tools.identification.systypmgr;

/**
 * One system type rule (a line of the rules file SnmpDeviceIdentifyTable
 * reads): the sysObjectID it applies to (exactly or as a prefix), an optional
 * extra object to read and compare, and the identity it gives: device type
 * and sub type ordinals (NodeTypeMapper, NodeSubTypeMapper), model name, OS
 * name and vendor, and a link with its description.
 */
public class SNMPRule
{
    private String mySysOid;
    private boolean myStartsWith;
    private int myRulePriority;
    private int mySysOIDRule;
    private String myOverride_flag;
    private String myOid;
    private int myCompareRule;
    private String myOidVal;
    private int myDataType;
    private int myDevType;
    private int myDevSubType;
    private String myDevName;
    private String myOSName;
    private String myOSVendor;
    private String myUrl;
    private String myUrl_desc;

    /**
     * Override flag, extra object and its value are stored as "" when null, so their getters never
     * return null; the other strings are kept as given, null included.
     */
    public SNMPRule(String sysOid, boolean startsWith, int rulePriority, int sysOIDRule, String overrideFlag,
                    String oid, int compareRule, String oidVal, int dataType, int devType, int devSubType,
                    String devName, String osName, String osVendor, String url, String urlDesc)
    {
        mySysOid = sysOid;
        myStartsWith = startsWith;
        myRulePriority = rulePriority;
        mySysOIDRule = sysOIDRule;
        myOverride_flag = overrideFlag == null ? "" : overrideFlag;
        myOid = oid == null ? "" : oid;
        myCompareRule = compareRule;
        myOidVal = oidVal == null ? "" : oidVal;
        myDataType = dataType;
        myDevType = devType;
        myDevSubType = devSubType;
        myDevName = devName;
        myOSName = osName;
        myOSVendor = osVendor;
        myUrl = url;
        myUrl_desc = urlDesc;
    }

    /** The sysObjectID (or its prefix, for a starts-with rule). */
    public String getSysOid() { return mySysOid; }
    /**
     * True when getSysOid is matched as a prefix of the device's sysObjectID, false when it must
     * match in full.
     */
    public boolean isStartsWith() { return myStartsWith; }
    /** Lower numbers win among rules that match. */
    public int getRulePriority() { return myRulePriority; }
    /** 3: a full system type rule (its OS fields count, confidence 50 or 100); else a hint (25). */
    public int getSysOIDRule() { return mySysOIDRule; }
    /** "Y": the rule overrides other identification (confidence 100). */
    public String getOverride_flag() { return myOverride_flag; }
    /** The extra object to read, "" when the sysObjectID alone decides. */
    public String getOid() { return myOid; }
    /** 1 starts with, 2 contains, 3 equals, 4 ends with, 5 exists. */
    public int getCompareRule() { return myCompareRule; }
    /**
     * The value the extra object's value is compared with, under getCompareRule; "" when the rule
     * has none.
     */
    public String getOidVal() { return myOidVal; }
    public int getDataType() { return myDataType; }
    public int getDevType() { return myDevType; }
    public int getDevSubType() { return myDevSubType; }
    public String getDevName() { return myDevName; }
    public String getOSName() { return myOSName; }
    public String getOSVendor() { return myOSVendor; }
    public String getUrl() { return myUrl; }
    public String getUrl_desc() { return myUrl_desc; }

    /**
     * For logs, for example "exact 1.2.3 priority 5 -> name" or "starts-with 1.2 priority 10 ->
     * name".
     */
    public String toString()
    {
        return (myStartsWith ? "starts-with " : "exact ") + mySysOid + " priority " + myRulePriority + " -> " + myDevName;
    }
}
