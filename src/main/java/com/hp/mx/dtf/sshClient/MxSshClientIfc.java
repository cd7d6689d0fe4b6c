package com.hp.mx.dtf.sshClient;

import com.hp.mx.exceptions.MxException;

/**
 * The SSH client service: what the program asks of a device's SSH server.
 * MxRMIUtil.getIfc("MX_SshClient") hands back the implementation (MxSshClient).
 */
public interface MxSshClientIfc
{
    /**
     * The identification line the SSH server at the address sends on TCP port 22
     * (for example "SSH-2.0-OpenSSH_9.2p1"), or null when it sends none.
     */
    public String getServerIdString(String address) throws MxException;
}
