/*
 * Runs mxtool through CliRun with -l and -L and checks the text printed from the shipped tool
 * files. CliRun.run returns the exit code and the captured out and err text. Each test asserts a
 * zero code first and passes err as the failure message, so a failed run shows its error output.
 */
package com.hp.mx.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The two mxtool jobs through the real start, on the shipped config/tools files.
 */
class MxToolCommandTest
{
    @Test
    void listNamesGivesEveryShippedToolByName()
    {
        CliRun list = CliRun.run("mxtool", "-l");

        assertEquals(0, list.code, list.err);
        // Names print one per line in the order given here. Splitting on a newline drops the
        // trailing empty string, so five tools give exactly five entries.
        assertEquals(Arrays.asList("Device Home Page", "Event Viewer", "Forward Critical Events",
                                   "Install Agent Package", "Ping Targets"),
                     Arrays.asList(list.out.split("\n")));
    }

    @Test
    void listDetailsPrintsWhatEachToolTypeCarries()
    {
        CliRun detail = CliRun.run("mxtool", "-L");

        assertEquals(0, detail.code, detail.err);
        String[] expected = {
            "Tool type:              WEB", "Main URL        : https://%HOST%:2381/",
            "Toolboxes:                  Monitoring Tools", "OS filter        : Linux, Windows",
            "Tool type:              AUTOMATION", "Message ID: MX-EVENT-CRITICAL",
            "Tool type:              MSA", "MSA manager node:       localhost",
            "Tool type:              SSA", "Source path : packages/install.sh",
            " Prompt: Install folder : Required", "INSTALL_LOG=/var/log/mx-install.log",
            "Tool type:              APPLAUNCH", "Alert Driven    : true",
            "Name : display", "Owner:                  Administrator",
        };
        // Each fragment is only checked with contains, so the order of fragments and the text
        // between them may change. The padding inside each fragment must match exactly.
        for (int i = 0; i < expected.length; i++) {
            assertTrue(detail.out.contains(expected[i]), expected[i]);
        }
    }
}
