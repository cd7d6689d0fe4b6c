package com.hp.mx.cli;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Test helper: one command through MxCommandLine.run, as the user "clitester", keeping exit
 * code, stdout and stderr.
 */
class CliRun
{
    static final String CALLER = "clitester";

    final int code;
    final String out;
    final String err;

    private CliRun(int code, String out, String err)
    {
        this.code = code;
        this.out = out;
        this.err = err;
    }

    static CliRun run(String... args)
    {
        StringWriter out = new StringWriter();
        StringWriter err = new StringWriter();
        // The code is the command's exit code.
        int code = MxCommandLine.run(args, CALLER, new PrintWriter(out), new PrintWriter(err));
        return new CliRun(code, out.toString(), err.toString());
    }

    static String resource(String name)
    {
        // Relative to the working folder, so the tests must run from the project root.
        return "src/test/resources/cli/" + name;
    }
}
