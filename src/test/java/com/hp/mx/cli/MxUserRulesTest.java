/*
 * Checks the rules mxuser add and list enforce. Option conflicts are tested directly on
 * MxUserAddCLIExecutor through assignArgumentValue and validate, without running the command.
 * Failures of names, privileges and lookups go through CliRun, and each ends with exit code 1 and
 * an err message prefixed "mxuser: ". After a refused add, the test also confirms the user was not
 * stored.
 */
package com.hp.mx.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mx.cli.exceptions.MxInvalidOptionException;
import com.hp.mx.cli.exceptions.MxMissingOptionException;
import com.hp.mx.cli.executors.MxUserAddCLIExecutor;
import com.hp.mx.cli.executors.MxUserListCLIExecutor;
import com.hp.mx.core.subjects.MxSubjectPrivilege;
import com.hp.mx.core.subjects.usermanager.MxUndefinedUserException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The rules the mxuser jobs rest on: which options go together, unknown options and users,
 * user names, privileges, and a failing XML file.
 */
class MxUserRulesTest
{
    /**
     * Feeds option and value pairs to a fresh executor. Even positions give the option letter, of
     * which only the first char is used, and odd positions give its value, so the arguments must
     * come in pairs.
     */
    private static MxUserAddCLIExecutor add(String... optionsAndValues) throws Exception
    {
        MxUserAddCLIExecutor executor = new MxUserAddCLIExecutor();
        for (int i = 0; i < optionsAndValues.length; i += 2) {
            executor.assignArgumentValue(optionsAndValues[i].charAt(0), optionsAndValues[i + 1]);
        }
        return executor;
    }

    @Test
    void bothModesValidateWithTheirOwnOptions() throws Exception
    {
        // Command-line mode is -a with any of -d, -p and -C, and XML mode is -f alone. Neither
        // validate call may throw.
        add("a", "rulesuser0", "d", "x", "p", "full", "C", "someone").validate();
        add("f", CliRun.resource("users.xml")).validate();
    }

    @Test
    void xmlModeNeedsF() throws Exception
    {
        // Without -a the executor checks for XML mode, so -d alone fails on the missing -f.
        MxMissingOptionException e = assertThrows(MxMissingOptionException.class, () -> add("d", "x").validate());
        assertEquals("Missing option -f", e.getMessage());
    }

    @Test
    void fIsRefusedBesideA() throws Exception
    {
        MxUserAddCLIExecutor executor = add("a", "rulesuser1", "f", CliRun.resource("users.xml"));
        // assignArgumentValue accepts both options; the conflict only shows at validate.
        MxInvalidOptionException e = assertThrows(MxInvalidOptionException.class, executor::validate);
        assertEquals("Option -f cannot be used with -a", e.getMessage());
    }

    @ParameterizedTest
    @CsvSource({ "d,text", "p,full", "C,rulesuser2" })
    void commandLineOptionsAreRefusedInXmlMode(String option, String value) throws Exception
    {
        // Each option that belongs to command-line mode is refused next to -f, and the message
        // names that option.
        MxUserAddCLIExecutor executor = add("f", CliRun.resource("users.xml"), option, value);
        MxInvalidOptionException e = assertThrows(MxInvalidOptionException.class, executor::validate);
        assertEquals("Option -" + option + " cannot be used with -f", e.getMessage());
    }

    @Test
    void anOptionTheExecutorDoesNotKnowEndsTheCommand() throws Exception
    {
        // -x is unknown to the add executor, so the run stops with code 1 and no user is stored.
        CliRun run = CliRun.run("mxuser", "-a", "rulesuser3", "-x", "1");

        assertEquals(1, run.code);
        assertTrue(run.err.startsWith("mxuser: Invalid option -x\n"), run.err);
        assertThrows(MxUndefinedUserException.class, () -> MxUserCommandTest.stored("rulesuser3"));
        // The list executor already refuses -a at assignment, so an option is known or unknown per
        // executor rather than per command.
        assertThrows(MxInvalidOptionException.class,
                     () -> new MxUserListCLIExecutor().assignArgumentValue('a', "rulesuser3"));
    }

    @Test
    void anUnknownUserGivenToUOrCIsAnError() throws Exception
    {
        // Both lookups fail with the same message. The list writes nothing to out.
        CliRun list = CliRun.run("mxuser", "-l", "-u", "nosuchuser");
        CliRun addWithSource = CliRun.run("mxuser", "-a", "rulesuser4", "-C", "nosuchuser");

        assertEquals(1, list.code);
        assertEquals("mxuser: No such user: nosuchuser\n", list.err);
        assertEquals("", list.out);
        assertEquals(1, addWithSource.code);
        assertEquals("mxuser: No such user: nosuchuser\n", addWithSource.err);
        assertThrows(MxUndefinedUserException.class, () -> MxUserCommandTest.stored("rulesuser4"));
    }

    @Test
    void aKnownUserGivenToCIsAccepted() throws Exception
    {
        // The user named by -C must exist first; this setup run's exit code is not checked.
        CliRun.run("mxuser", "-a", "rulessource");

        CliRun run = CliRun.run("mxuser", "-a", "rulesuser5", "-C", "rulessource");

        assertEquals(0, run.code, run.err);
        MxUserCommandTest.stored("rulesuser5");
    }

    /**
     * Refused names are the empty string, one with a space, one with a semicolon, and a long one.
     */
    @ParameterizedTest
    @ValueSource(strings = { "", "two words", "semi;colon",
                             "n1234567890123456789012345678901234567890123456789012345678901234" })
    void anInvalidUserNameIsRefused(String name) throws Exception
    {
        CliRun run = CliRun.run("mxuser", "-a", name);

        assertEquals(1, run.code);
        // Only the prefix with the quoted name is fixed; the reason after the colon is left free.
        assertTrue(run.err.startsWith("mxuser: Invalid user name \"" + name + "\": "), run.err);
    }

    @Test
    void namesWithDomainPartsAreValid() throws Exception
    {
        // A backslash domain prefix, dots, underscores, hyphens and an @ domain are all accepted;
        // the Java literal \\ is a single backslash.
        assertEquals(0, CliRun.run("mxuser", "-a", "DOMAIN\\rules.user_6").code);
        assertEquals(0, CliRun.run("mxuser", "-a", "rules-user7@example.com").code);
    }

    /**
     * The input is read without regard to case, since FULL is accepted, while -L prints the
     * lower-case name that getByName resolves.
     */
    @ParameterizedTest
    @CsvSource({ "none,none", "limited,limited", "FULL,full", "debug,debug" })
    void eachPrivilegeValueIsStoredAndListed(String given, String listed) throws Exception
    {
        // Each row builds its user name from the listed value, so the four rows never collide.
        String name = "privuser_" + listed;
        assertEquals(0, CliRun.run("mxuser", "-a", name, "-p", given).code);

        assertEquals(MxSubjectPrivilege.getByName(listed), MxUserCommandTest.stored(name).getPrivilege());
        assertTrue(CliRun.run("mxuser", "-L", "-u", name).out.contains("Config Rights:      " + listed + "\n"));
    }

    @Test
    void withoutPTheUserGetsLimitedRightsAndAnUnknownValueIsRefused() throws Exception
    {
        // Without -p the stored privilege is limited. An unknown value fails before anything is
        // stored, and the message lists the four accepted names.
        CliRun.run("mxuser", "-a", "privuser_default");
        CliRun bad = CliRun.run("mxuser", "-a", "privuser_bad", "-p", "admin");

        assertEquals(MxSubjectPrivilege.LIMITED_RIGHTS, MxUserCommandTest.stored("privuser_default").getPrivilege());
        assertEquals(1, bad.code);
        assertTrue(bad.err.startsWith("mxuser: Invalid privilege \"admin\" for -p: use none, limited, full or debug\n"));
        assertThrows(MxUndefinedUserException.class, () -> MxUserCommandTest.stored("privuser_bad"));
    }

    @Test
    void theFirstFailureInAnXmlFileKeepsTheUsersAddedBeforeIt() throws Exception
    {
        // Adding stops at the first failing entry. dupfirst stays stored, the error names it, and
        // dupthird is never added.
        CliRun run = CliRun.run("mxuser", "-f", CliRun.resource("users-duplicate.xml"));

        assertEquals(1, run.code);
        assertEquals("mxuser: User dupfirst already exists\n", run.err);
        MxUserCommandTest.stored("dupfirst");
        assertThrows(MxUndefinedUserException.class, () -> MxUserCommandTest.stored("dupthird"));
    }
}
