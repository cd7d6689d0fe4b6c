package com.hp.mx.dtf.sshClient;

import com.hp.mx.exceptions.MxException;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * The program's own SSH client: reads a server's identification line over TCP 22
 * (the first line that starts with "SSH-", as the SSH transport protocol sends it
 * before anything else; other lines before it are skipped).
 */
public class MxSshClient implements MxSshClientIfc
{
    // the server may send at most this many lines before its identification line
    private static final int MAX_LINES = 20;
    // longest line we read (the protocol allows 255 characters)
    private static final int MAX_LINE_LENGTH = 255;

    private static DebugSubsystem myDebug = DebugOutput.getDebugSubsystem("SshClient");

    public String getServerIdString(String address) throws MxException
    {
        Socket socket = null;
        try {
            socket = MxSshClientUtils.connect(address);
            InputStream in = socket.getInputStream();
            // Gives up after MAX_LINES lines with no "SSH-" line and returns null, as for a closed
            // stream.
            for (int i = 0; i < MAX_LINES; i++) {
                String line = readLine(in);
                if (line == null) {
                    break;
                }
                if (line.startsWith("SSH-")) {
                    myDebug.log(10, "SSH server " + address + " sent " + line);
                    return line;
                }
            }
            return null;
        } catch (IOException e) {
            throw new MxException("Cannot read the SSH identification of " + address, e);
        } finally {
            // connect closes its own socket when it fails, so socket is null here in that case.
            MxSshClientUtils.close(socket);
        }
    }

    /** One line without its CR LF; null at the end of the stream before any character. */
    private String readLine(InputStream in) throws IOException
    {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = in.read()) != -1) {
            // LF ends a line and CR is dropped wherever it appears. Characters past
            // MAX_LINE_LENGTH are still read, so the next call starts on the next line.
            if (c == '\n') {
                break;
            }
            if (c != '\r' && line.length() < MAX_LINE_LENGTH) {
                line.append((char) c);
            }
        }
        // A lone LF gives "", not null; a last line without LF is still returned.
        if (c == -1 && line.length() == 0) {
            return null;
        }
        return line.toString();
    }
}
