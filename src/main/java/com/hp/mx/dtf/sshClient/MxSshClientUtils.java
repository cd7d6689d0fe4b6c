package com.hp.mx.dtf.sshClient;

import com.hp.mx.database.GlobalSettings;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * SSH helpers: whether an address takes a TCP connection on the SSH port, and the
 * connection itself. Timeout: the setting NetworkTimeout (seconds).
 */
public class MxSshClientUtils
{
    public static final int SSH_PORT = 22;

    private static DebugSubsystem myDebug = DebugOutput.getDebugSubsystem("SshClient");

    /** Whether the address takes a TCP connection on port 22. */
    public static boolean isSshEnabled(String address)
    {
        Socket socket = null;
        try {
            socket = connect(address);
            // Nothing is read; the connection is closed at once in finally.
            return true;
        } catch (IOException e) {
            myDebug.log(10, "No SSH on " + address + ": " + e);
            return false;
        } finally {
            close(socket);
        }
    }

    /** A connection to port 22 of the address; connect and read time out after NetworkTimeout. */
    static Socket connect(String address) throws IOException
    {
        int timeout = getTimeoutMillis();
        Socket socket = new Socket();
        try {
            // On failure the socket is closed before rethrowing, so no unconnected socket stays
            // open.
            socket.connect(new InetSocketAddress(address, SSH_PORT), timeout);
            socket.setSoTimeout(timeout);
        } catch (IOException e) {
            close(socket);
            throw e;
        }
        return socket;
    }

    static void close(Socket socket)
    {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    private static int getTimeoutMillis()
    {
        int seconds = 5;
        try {
            // A value that is not an integer keeps 5, as parseInt throws before the assignment.
            seconds = Integer.parseInt(GlobalSettings.getProperty("NetworkTimeout", "5").trim());
        } catch (NumberFormatException e) {
            myDebug.log(5, "Bad NetworkTimeout setting, using " + seconds);
        }
        // At least one second: "0" or "-3" gives 1000 ms, "10" gives 10000 ms.
        return Math.max(1, seconds) * 1000;
    }
}
