package com.hp.mx.cli;

import com.hp.mx.cli.exceptions.MxInvalidOptionException;
import com.hp.mx.cli.exceptions.MxMissingOptionException;
import com.hp.mx.cli.executors.MxCLIExecutor;
import com.hp.mx.cli.executors.MxToolListCLIExecutor;
import com.hp.mx.cli.executors.MxToolListDetailCLIExecutor;
import com.hp.mx.cli.executors.MxUserAddCLIExecutor;
import com.hp.mx.cli.executors.MxUserCLIExecutor;
import com.hp.mx.cli.executors.MxUserListCLIExecutor;
import com.hp.mx.cli.executors.MxUserListDetailCLIExecutor;
import com.hp.mx.cli.utilities.MxCLIMsgBundle;
import com.hp.mx.cli.utilities.MxCLIMsgBundleKeys;
import com.hp.mx.exceptions.MxException;

import java.io.PrintWriter;

/**
 * The start of bin/mxuser and bin/mxtool: java com.hp.mx.cli.MxCommandLine (mxuser|mxtool)
 * OPTION... The first option picks the executor (mxuser: -l list, -L list details, else add;
 * mxtool: -l list, -L list details); every other option, each with its value, goes to the
 * executor's assignArgumentValue, then validate() and execute() run. The calling user is the
 * system property mx.user, else user.name. An MxException ends it with its message on stderr and
 * exit code 1.
 */
public class MxCommandLine implements MxCLIMsgBundleKeys
{
    private static final MxCLIMsgBundle BUNDLE = new MxCLIMsgBundle();

    private static final String MXUSER_USAGE_TEXT
        = "usage: mxuser -a NAME [-d DESCRIPTION] [-p none|limited|full|debug] [-C USER]\n"
        + "       mxuser -f XMLFILE\n"
        + "       mxuser -l [-u NAME]...     (user names)\n"
        + "       mxuser -L [-u NAME]...     (user details)";

    private static final String MXTOOL_USAGE_TEXT
        = "usage: mxtool -l     (tool names)\n"
        + "       mxtool -L     (tool details)";

    public static void main(String[] args)
    {
        // mx.user wins over user.name; the user.name default is used only when mx.user is unset.
        String currentUser = System.getProperty("mx.user", System.getProperty("user.name"));
        PrintWriter out = new PrintWriter(System.out, true);
        PrintWriter err = new PrintWriter(System.err, true);
        // main only wires stdout, stderr and the exit code; run holds the logic and returns 0 or 1
        // instead of exiting.
        System.exit(run(args, currentUser, out, err));
    }

    /**
     * Runs one command: args[0] is the command (mxuser or mxtool), the rest its options. Returns
     * the exit code: 0 done, 1 an error, whose message went to err.
     */
    public static int run(String[] args, String currentUser, PrintWriter out, PrintWriter err)
    {
        // With no arguments the command is empty, pickExecutor reports an unknown command, and the
        // message starts with ": ".
        String command = (args.length > 0) ? args[0] : "";
        try {
            MxCLIExecutor executor = pickExecutor(args);
            // Only mxuser executors take the calling user; the tool executors never see it.
            if (executor instanceof MxUserCLIExecutor) {
                ((MxUserCLIExecutor) executor).setCurrentUserName(currentUser);
            }
            executor.setOutPrintWriter(out);
            // mxuser's add takes its first option too; the list commands take only what follows
            int first = (executor instanceof MxUserAddCLIExecutor) ? 1 : 2;
            // Options come in pairs, option then value. Example: "mxuser -a bob -d x" assigns 'a'
            // with "bob" at i=1, then 'd' with "x" at i=3.
            for (int i = first; i < args.length; i++) {
                String option = args[i];
                // Only a dash plus one character passes; "a", "-", "--a" and "-ab" fail before the
                // executor sees them.
                if (option.length() != 2 || option.charAt(0) != '-') {
                    throw new MxInvalidOptionException(' ', BUNDLE.format(MXCLI_UNEXPECTED_ARGUMENT_MSG,
                            "Unexpected argument \"{0}\": options are a dash and one letter", new Object[] { option }));
                }
                // A last option without a value fails here, so assignArgumentValue never gets a
                // null value.
                if (i + 1 >= args.length) {
                    throw new MxMissingOptionException(option.charAt(1), BUNDLE.format(MXCLI_MISSING_VALUE_MSG,
                            "Option {0} needs a value", new Object[] { option }));
                }
                executor.assignArgumentValue(option.charAt(1), args[i + 1]);
                i++;
            }
            // validate sees every option at once; execute runs only when validate returns.
            executor.validate();
            executor.execute();
            out.flush();
            return 0;
        } catch (MxException e) {
            // out is flushed first so any partial output comes before the error text.
            out.flush();
            err.println(command + ": " + e.getMessage());
            // Only option errors add the usage text; an unknown command or another MxException
            // prints just the message.
            if (e instanceof MxInvalidOptionException || e instanceof MxMissingOptionException) {
                if (command.equals("mxtool")) {
                    err.println(BUNDLE.getString(MXTOOL_USAGE, MXTOOL_USAGE_TEXT));
                } else {
                    err.println(BUNDLE.getString(MXUSER_USAGE, MXUSER_USAGE_TEXT));
                }
            }
            err.flush();
            return 1;
        }
    }

    /**
     * Picks by args[1]. For mxuser, any other non-empty first argument means add, and run then
     * parses it as an option; for mxtool only -l and -L are known. With no first argument it
     * throws MxMissingOptionException, so the usage is printed.
     */
    private static MxCLIExecutor pickExecutor(String[] args) throws MxException
    {
        String command = (args.length > 0) ? args[0] : "";
        String first = (args.length > 1) ? args[1] : "";
        if (command.equals("mxuser")) {
            if (first.equals("-l")) {
                return new MxUserListCLIExecutor();
            } else if (first.equals("-L")) {
                return new MxUserListDetailCLIExecutor();
            } else if (first.length() > 0) {
                return new MxUserAddCLIExecutor();
            }
        } else if (command.equals("mxtool")) {
            if (first.equals("-l")) {
                return new MxToolListCLIExecutor();
            } else if (first.equals("-L")) {
                return new MxToolListDetailCLIExecutor();
            } else if (first.length() > 0) {
                throw new MxInvalidOptionException(' ', BUNDLE.format(MXCLI_INVALID_OPTION_MSG,
                        "Invalid option {0}", new Object[] { first }));
            }
        } else {
            throw new MxException("Unknown command \"" + command + "\": use mxuser or mxtool");
        }
        // Reached only for a known command whose args[1] is absent or empty.
        throw new MxMissingOptionException(' ', "No option given");
    }
}
