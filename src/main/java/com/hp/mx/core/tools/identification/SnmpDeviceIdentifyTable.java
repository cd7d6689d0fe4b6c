/*
 * Reads the SNMP system type rules once, on first use, from a pipe-separated file into two tables
 * keyed by sysObjectID: one for exact matches, one for starts-with prefixes. Each table maps an
 * OID string to a Vector of SNMPRule in file order. Every public method is synchronized and calls
 * load() first, and loadRules() clears the tables so the next call reads the file again. A line
 * that does not parse is logged and skipped, so one bad rule never stops the rest from loading.
 */
package com.hp.mx.core.tools.identification;

import com.hp.mx.core.tools.identification.systypmgr.SNMPRule;
import com.hp.mx.utilities.MxPathProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The system type rules, read from config/identification/snmpSysTypeRules.dat
 * (the file's header describes its fields), indexed by sysObjectID: the
 * rules for an exact sysObjectID, and the starts-with rules for a prefix.
 */
public class SnmpDeviceIdentifyTable
{
    public static final String RULES_FILE = "snmpSysTypeRules.dat";

    /**
     * A null myMatchRules means nothing has been read yet; load() tests only this field.
     */
    private static Hashtable myMatchRules;
    private static Hashtable myStartsWithRules;
    private static File myRulesFile;
    /**
     * Counts the rules added to both tables during the latest read.
     */
    private static int myRuleCount;

    /** The rules for exactly this sysObjectID, in file order, or null. */
    public static synchronized List getRulesForMatch(String sysOid)
    {
        load();
        return sysOid == null ? null : (List) myMatchRules.get(sysOid);
    }

    /** The starts-with rules whose prefix is exactly this OID, in file order, or null. */
    public static synchronized List getRulesForStartsWith(String oidPrefix)
    {
        load();
        return oidPrefix == null ? null : (List) myStartsWithRules.get(oidPrefix);
    }

    /** Where the rules come from and how many there are (reads them first). */
    public static synchronized String GetSnmpProtocolDebugString()
    {
        load();
        return "SNMP system type rules: " + myRuleCount + " from " + myRulesFile + " ("
            + myMatchRules.size() + " exact sysObjectIDs, " + myStartsWithRules.size() + " prefixes)";
    }

    /** Reads the rules from this file instead (null: the shipped file, read again on next use). */
    public static synchronized void loadRules(File rulesFile)
    {
        // Clearing the table makes the next load() read the file again; with a null file, load()
        // first looks up the shipped path.
        myMatchRules = null;
        myRulesFile = rulesFile;
        if (rulesFile != null) {
            load();
        }
    }

    private static void load()
    {
        if (myMatchRules != null) {
            return;
        }
        if (myRulesFile == null) {
            // Only reached when loadRules() set no file, so a file given there is kept.
            myRulesFile = MxPathProperty.getExpandedFilePath("IDENTIFICATION", RULES_FILE);
        }
        myMatchRules = new Hashtable();
        myStartsWithRules = new Hashtable();
        // Reset so that the count covers only this read.
        myRuleCount = 0;
        BufferedReader in = null;
        int lineNumber = 0;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(myRulesFile), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                lineNumber++;
                line = line.trim();
                // The line is trimmed first, so an indented "#" line is still treated as a
                // comment.
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                try {
                    // parseRule throws IllegalArgumentException, and NumberFormatException for a
                    // bad number, and both are RuntimeExceptions. The bad line is skipped and the
                    // rules around it still load.
                    addRule(parseRule(line));
                } catch (RuntimeException e) {
                    IdentificationComponent.identificationDebug.log(1, "bad rule at " + myRulesFile + ":" + lineNumber
                        + " (" + e + "): " + line);
                }
            }
        } catch (IOException e) {
            // The tables keep whatever rules were read before the failure. They are not null, so
            // the file is not read again until loadRules() is called.
            IdentificationComponent.identificationDebug.log(1, "cannot read the system type rules " + myRulesFile + ": " + e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    private static void addRule(SNMPRule rule)
    {
        Hashtable table = rule.isStartsWith() ? myStartsWithRules : myMatchRules;
        // Rules for an OID that is already present are appended, so several rules per OID stay in
        // file order.
        Vector rules = (Vector) table.get(rule.getSysOid());
        if (rules == null) {
            rules = new Vector();
            table.put(rule.getSysOid(), rules);
        }
        rules.addElement(rule);
        myRuleCount++;
    }

    /** match|sysOID|priority|kind|override|oid|compare|value|dataType|type|subType|name|osName|osVendor|url|urlDesc */
    private static SNMPRule parseRule(String line)
    {
        // The limit of -1 keeps trailing empty fields. Without it, a line ending in empty fields
        // such as "||" would count fewer than 16 fields and be rejected.
        String[] f = line.split("\\|", -1);
        if (f.length != 16) {
            throw new IllegalArgumentException(f.length + " fields instead of 16");
        }
        for (int i = 0; i < f.length; i++) {
            f[i] = f[i].trim();
        }
        boolean startsWith;
        if (f[0].equals("exact")) {
            startsWith = false;
        } else if (f[0].equals("startswith")) {
            startsWith = true;
        } else {
            throw new IllegalArgumentException("match must be exact or startswith");
        }
        // A single leading dot is removed, so ".1.3.6" and "1.3.6" are stored under the same key
        // "1.3.6".
        String sysOid = f[1].startsWith(".") ? f[1].substring(1) : f[1];
        return new SNMPRule(sysOid, startsWith, toInt(f[2]), toInt(f[3]), f[4], f[5], toInt(f[6]), f[7],
                            toInt(f[8]), toInt(f[9]), toInt(f[10]), f[11], empty(f[12]), empty(f[13]),
                            empty(f[14]), empty(f[15]));
    }

    private static int toInt(String s)
    {
        // An empty numeric field counts as 0; text that is not a number throws, and load() then
        // skips the line.
        return s.length() == 0 ? 0 : Integer.parseInt(s);
    }

    private static String empty(String s)
    {
        // Empty text fields become null.
        return s.length() == 0 ? null : s;
    }
}
