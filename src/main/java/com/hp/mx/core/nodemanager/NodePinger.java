package com.hp.mx.core.nodemanager;

import com.hp.mx.database.GlobalSettings;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Pings a node: whether its working address answers (ICMP echo, as InetAddress.isReachable
 * does it) within the node's ICMP timeout (seconds; the setting IcmpTimeout when the node has
 * none), tried again as many times as its ICMP retries (setting IcmpRetries).
 */
public class NodePinger
{
    private static DebugSubsystem myDebug = DebugOutput.getDebugSubsystem("NodePinger");

    public static boolean Ping(MxNode node)
    {
        String address = node.getWorkingAddress();
        // A node without a working address counts as unreachable, with no lookup attempted.
        if (address == null) {
            return false;
        }
        int timeout = getValue(node.getIcmpTimeOut(), "IcmpTimeout", 5);
        int retries = getValue(node.getIcmpRetry(), "IcmpRetries", 2);
        try {
            InetAddress inetAddress = InetAddress.getByName(address);
            // Makes retries + 1 attempts in all; with the default of 2 retries, up to 3 attempts.
            for (int i = 0; i <= retries; i++) {
                // The timeout is in seconds and at least 1, so a value of 0 or less still waits
                // 1000 ms per attempt.
                if (inetAddress.isReachable(Math.max(1, timeout) * 1000)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A lookup or network error ends all attempts and counts as no answer.
            myDebug.log(10, "Ping of " + address + " failed: " + e);
        }
        myDebug.log(10, address + " does not answer ping");
        return false;
    }

    private static int getValue(Integer nodeValue, String setting, int defaultValue)
    {
        // The node's own value wins even when it is zero or negative.
        if (nodeValue != null) {
            return nodeValue.intValue();
        }
        try {
            return Integer.parseInt(GlobalSettings.getProperty(setting, "" + defaultValue).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
