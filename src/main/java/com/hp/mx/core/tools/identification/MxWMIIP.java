package com.hp.mx.core.tools.identification;

/**
 * Writes a host address the way a WMI proxy takes its target in a namespace
 * path: "//host/", an IPv6 address in its ipv6-literal.net name form.
 */
public class MxWMIIP
{
  public static String getWMIIPFormat(String hostOrIp)
  {
    String host = hostOrIp;
    // A colon marks IPv6: "fe80::1%4" becomes "//fe80--1s4.ipv6-literal.net/".
    if (host.indexOf(':') != -1)
      host = host.replace(':', '-').replace('%', 's') + ".ipv6-literal.net";
    return "//" + host + "/";
  }
}
