package com.hp.mx.core.tools.identification;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Rule choice and compare rules of SnmpSTMIdentifier with rules files of the test's own
 * (device 127.0.0.120: sysObjectID 1.3.6.1.4.1.45998.1.5, sysDescr "Alpha Beta Gamma").
 */
class SnmpSTMIdentifierTest
{
    private static final String SYSOID = "1.3.6.1.4.1.45998.1.5";
    private static IdentTestDevices devices;

    @TempDir
    Path myDir;

    @BeforeAll
    static void start() throws Exception
    {
        devices = new IdentTestDevices(new String[] { "stm" });
    }

    @AfterAll
    static void stop()
    {
        devices.stop();
    }

    @AfterEach
    void shippedRules()
    {
        // Without this reload, later tests would still see the last test's rules.
        SnmpDeviceIdentifyTable.loadRules(null);
    }

    private DeviceIdentificationData identify(DeviceIdentificationData data, String rules) throws Exception
    {
        File file = myDir.resolve("rules.dat").toFile();
        // Rules are pipe-separated lines. The file is rewritten on each call, so only the latest
        // rules are loaded.
        Files.write(file.toPath(), rules.getBytes("UTF-8"));
        SnmpDeviceIdentifyTable.loadRules(file);
        new SnmpSTMIdentifier().identifyNode(IdentTestDevices.snmpNode("127.0.0.120"), data);
        return data;
    }

    @Test
    void exactRulesComeBeforePrefixRulesAndTheLowestPriorityWins() throws Exception
    {
        DeviceIdentificationData.IdState best = identify(new DeviceIdentificationData(),
            "startswith|1.3.6.1.4.1.45998.1|1|1|N||||0|8|0|Prefix||||\n"
            + "exact|" + SYSOID + "|20|1|N||||0|1|0|Exact20||||\n"
            + "exact|" + SYSOID + "|10|1|N||||0|2|1|Exact10||||\n").getBestIdState();
        // Both exact rules outrank the prefix rule even though its priority is 1. Between the two,
        // priority 10 beats 20 although it is listed later.
        assertEquals("Exact10", best.getModel());
        assertEquals("Desktop", best.getType());
        assertEquals("HPProLiant", best.getSubType());
        assertEquals(25, best.getConfidence());
        // without an exact rule the longest matching prefix wins
        best = identify(new DeviceIdentificationData(),
            "startswith|1.3.6.1.4.1.45998|1|1|N||||0|8|0|Short||||\n"
            + "startswith|1.3.6.1.4.1.45998.1|9|1|N||||0|8|0|Long||||\n").getBestIdState();
        // Long has priority 9 against Short's 1, so among prefix rules the prefix length decides
        // before priority.
        assertEquals("Long", best.getModel());
    }

    @ParameterizedTest
    @CsvSource({
        "1.3.6.1.2.1.1.1, 1, Alpha, true", "1.3.6.1.2.1.1.1, 1, Beta, false",
        "1.3.6.1.2.1.1.1, 2, Beta, true", "1.3.6.1.2.1.1.1, 2, Delta, false",
        "1.3.6.1.2.1.1.1, 3, Alpha Beta Gamma, true", "1.3.6.1.2.1.1.1, 3, Alpha, false",
        "1.3.6.1.2.1.1.1, 4, Gamma, true", "1.3.6.1.2.1.1.1, 4, Beta, false",
        "1.3.6.1.2.1.1.1, 5, '', true", "1.3.6.1.2.1.1.6, 5, '', false",
        "1.3.6.1.2.1.1.1, 6, Alpha, false", "1.3.6.1.2.1.1.2.0, 3, " + SYSOID + ", true"
    })
    void compareRules(String oid, int compare, String value, boolean matches) throws Exception
    {
        // Each row adds a compare on oid to a prefix rule. If the compare fails, no rule matches
        // and the identifier falls back to UNKNOWN_SNMP_DEVICE with type Unknown. The last row
        // compares the sysObjectID instance with SYSOID.
        DeviceIdentificationData.IdState best = identify(new DeviceIdentificationData(),
            "startswith|1.3.6.1.4.1.45998|5|1|N|" + oid + "|" + compare + "|" + value + "|4|7|0|Matched||||\n")
            .getBestIdState();
        assertEquals(matches ? "Matched" : SnmpSTMIdentifier.UNKNOWN_SNMP_DEVICE, best.getModel());
        assertEquals(matches ? "Printer" : "Unknown", best.getType());
    }

    @Test
    void ruleOsFieldsFillOnlyAnEmptyOsType() throws Exception
    {
        String rule = "exact|" + SYSOID + "|10|3|N||||0|1|0|Unix Box|HPUX|HP||\n";
        DeviceIdentificationData empty = identify(new DeviceIdentificationData(), rule);
        assertEquals("HP-UX", empty.getOSName());
        assertEquals("HPUX", empty.getOSType());
        assertEquals("HP", empty.getOSVendor());
        assertEquals(50, empty.getBestIdState().getConfidence());

        DeviceIdentificationData known = new DeviceIdentificationData();
        known.setOSName("Windows");
        known.setOSType("WINNT");
        // Replacing "|N|" with "|Y|" changes only that one field. The preloaded OS name and type
        // stay, the rule's vendor is not applied, and confidence goes from 50 to 100.
        identify(known, rule.replace("|N|", "|Y|"));
        assertEquals("Windows", known.getOSName());
        assertEquals("WINNT", known.getOSType());
        assertNull(known.getOSVendor());
        assertEquals(100, known.getBestIdState().getConfidence());
    }
}
