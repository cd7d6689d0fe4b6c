package com.hp.mx.core.wmiproxymanager;

/**
 * A WMI proxy: the host (address and port) that answers WBEM requests for
 * Windows systems that have no WBEM service of their own.
 */
public class MxWMIProxy
{
  private long myId;
  private String myWmiProxyIP;
  private int myPort;

  /**
   * Nothing is checked here: the id, address and port are kept exactly as given.
   */
  public MxWMIProxy(long id, String wmiProxyIP, int port)
  {
    myId = id;
    myWmiProxyIP = wmiProxyIP;
    myPort = port;
  }

  public long getId()
  {
    return myId;
  }

  public String getWmiProxyIP()
  {
    return myWmiProxyIP;
  }

  public int getPort()
  {
    return myPort;
  }
}
