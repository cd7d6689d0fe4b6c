/*
 * Drives mxuser through CliRun and reads the result back from the user store with MxUserClient.
 * Users are added from options or from an XML resource, and are then read back field by field.
 * Lists are checked by their exact printed lines. No two tests here add the same user name.
 */
package com.hp.mx.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mx.core.objectmodel.MxObjectID;
import com.hp.mx.core.subjects.MxSubjectPrivilege;
import com.hp.mx.core.subjects.usermanager.MxUser;
import com.hp.mx.core.subjects.usermanager.MxUserClient;
import com.hp.mx.core.subjects.usermanager.MxUserName;

import org.junit.jupiter.api.Test;

/**
 * The four mxuser jobs through the real start (MxCommandLine.run and the executors).
 */
class MxUserCommandTest
{
    /**
     * Looks a user up by name through an MxObjectID; MxUserRulesTest relies on this throwing
     * MxUndefinedUserException when the name was never stored.
     */
    static MxUser stored(String name) throws Exception
    {
        return new MxUserClient().getUser(new MxObjectID(new MxUserName(name)));
    }

    @Test
    void addFromCommandLineStoresTheUserStampedWithTheCaller() throws Exception
    {
        // -a names the user, -d gives the description and -p the privilege; the value full is
        // stored as MxSubjectPrivilege.FULL_RIGHTS.
        CliRun add = CliRun.run("mxuser", "-a", "cmduser1", "-d", "Night shift", "-p", "full");

        assertEquals(0, add.code, add.err);
        MxUser user = stored("cmduser1");
        assertEquals("Night shift", user.getDescription());
        assertEquals(MxSubjectPrivilege.FULL_RIGHTS, user.getPrivilege());
        // Both stamps carry CliRun.CALLER, the identity the run is made under, and not any value
        // from the options.
        assertEquals(CliRun.CALLER, user.getCreatedBy());
        assertEquals(CliRun.CALLER, user.getModifiedBy());
        assertTrue(user.getCreatedTime() > 0);
        // No pager values were given, so no pager record is stored.
        assertNull(user.getPagerInfo());
    }

    @Test
    void addFromXmlFileStoresEveryUserOfTheFile() throws Exception
    {
        CliRun add = CliRun.run("mxuser", "-f", CliRun.resource("users.xml"));

        assertEquals(0, add.code, add.err);
        MxUser first = stored("xmluser1");
        assertEquals("Xavier Mole", first.getFullName());
        assertEquals("555-0101", first.getTelephoneNumber());
        assertEquals(MxSubjectPrivilege.DEBUG_RIGHTS, first.getPrivilege());
        // These values come from users.xml. The second user's privilege is checked too, so the
        // test fails if only the first entry of the file is stored.
        assertEquals("10.0.0.1-10.0.0.9", first.getIPLoginInclusionRanges());
        assertEquals("O", first.getPagerInfo().getParityBit());
        assertEquals("1200", first.getPagerInfo().getBaudRate());
        assertEquals(CliRun.CALLER, first.getCreatedBy());
        assertEquals(MxSubjectPrivilege.LIMITED_RIGHTS, stored("xmluser2").getPrivilege());
    }

    @Test
    void listNamesGivesAllUsersOrThosePickedWithU()
    {
        CliRun.run("mxuser", "-a", "listuser1");
        CliRun.run("mxuser", "-a", "listuser2");

        CliRun all = CliRun.run("mxuser", "-l");
        // -u may be repeated, and names print in the order given rather than sorted, as listuser2
        // before listuser1 shows.
        CliRun picked = CliRun.run("mxuser", "-l", "-u", "listuser2", "-u", "listuser1");

        assertEquals(0, all.code, all.err);
        // The full list may hold other users, so only these two are checked, by membership.
        assertTrue(all.out.contains("listuser1\n") && all.out.contains("listuser2\n"), all.out);
        assertEquals("listuser2\nlistuser1\n", picked.out);
    }

    @Test
    void listDetailsPrintsTheFullRecord()
    {
        CliRun.run("mxuser", "-a", "detailuser", "-d", "Auditor", "-p", "none");

        CliRun detail = CliRun.run("mxuser", "-L", "-u", "detailuser");

        assertEquals(0, detail.code, detail.err);
        // Indices 0, 1, 5, 7, 9 and 10 fix the layout. Without pager info the record is 12 lines,
        // and the IP ranges line follows Modified by directly.
        String[] lines = detail.out.split("\n");
        assertEquals("User name:          detailuser", lines[0]);
        assertEquals("Config Rights:      none", lines[1]);
        assertEquals("Description:        Auditor", lines[5]);
        assertEquals("Created by:         " + CliRun.CALLER, lines[7]);
        assertEquals("Modified by:        " + CliRun.CALLER, lines[9]);
        assertTrue(lines[10].startsWith("IP Ranges Included:"), "no pager lines without pager info");
        assertEquals(12, lines.length);
    }
}
