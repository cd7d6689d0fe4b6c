package com.hp.mx.utilities.rmi;

import com.hp.mx.dtf.sshClient.MxSshClient;
import com.hp.mx.exceptions.MxException;

/**
 * Hands back the program's service interfaces by name. They all run in this
 * process (no RMI registry is started): "MX_SshClient" is the SSH client.
 */
public class MxRMIUtil
{
    public static final String SSH_CLIENT = "MX_SshClient";

    /**
     * One client, made at class load and shared by every caller.
     */
    private static MxSshClient mySshClient = new MxSshClient();

    public static Object getIfc(String name) throws MxException
    {
        if (SSH_CLIENT.equals(name)) {
            return mySshClient;
        }
        // Any other name, null included, throws.
        throw new MxException("No service interface named " + name);
    }
}
