package com.hp.mx.core.tools.identification;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.controllers.MxWMIProxyController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.MgmtProtoType_t;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.wmiproxymanager.MxWMIProxy;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.snia.wbem.client.CIMClient;

/**
 * A WBEM connection to a managed system, directly or through a WMI proxy:
 * finds the port that answers and hands out the CIM client for it.
 */
public class MxWBEMConnect
{
  private static final int WBEM_HTTP_PORT = 5988;
  private static final String DEFAULT_NAMESPACE = "root/cimv2";

  private static DebugSubsystem wbemDebug = DebugOutput.getDebugSubsystem("wbemConnect", "WBEM connections");

  private String myUser;
  private String myPasswd;
  private String myManagedSystem;
  private String myProxy;
  private int myPort = -1;
  private boolean myPortFixed = false;
  private String myNamespace = DEFAULT_NAMESPACE;
  private CIMClient myClient;

  public MxWBEMConnect()
  {
  }

  /**
   * Marks the node as supporting WBEM when its WBEM port (or that of its WMI
   * proxy) answers, clears the mark otherwise, and stores the node. Does
   * nothing when WBEM is disabled by the wbemEnableState setting.
   */
  public static void checkWbemSupport(MxNode node)
  {
    // WBEM counts as enabled only when the setting is exactly "enabled", which is the default when
    // it is unset. A node without a working address is left as it is and is not stored.
    if (!GlobalSettings.getProperty("wbemEnableState", "enabled").equals("enabled") || node.getWorkingAddress() == null)
      return;
    MxWBEMConnect connection = new MxWBEMConnect();
    connection.setManagedSystem(node.getWorkingAddress());
    int port;
    MxWMIProxy proxy = null;
    try
    {
      // A proxy ID of 0 or less means there is no WMI proxy. A failed lookup is only logged, and
      // the node is then tried directly.
      if (node.getWmiProxyID() > 0)
        proxy = MxWMIProxyController.getDefaultController().getWMIProxy(node.getWmiProxyID());
    }
    catch (Exception e)
    {
      DebugOutput.log(wbemDebug, 5, "WMI proxy " + node.getWmiProxyID() + " of " + node.getDeviceName() + ": " + e);
    }
    if (proxy != null)
    {
      connection.setProxy(proxy.getWmiProxyIP());
      port = connection.determineConnectionPort(MxWMIIP.getWMIIPFormat(node.getWorkingAddress()) + DEFAULT_NAMESPACE, proxy.getPort());
    }
    else
      port = connection.determineConnectionPort();

    // Any positive port counts as support. The mark is cleared, not just left unset, so a node
    // that stopped answering loses it.
    if (port > 0)
      node.addProtocolSupport(MgmtProtoType_t.WBEM_PROTO, null);
    else
      node.removeProtocolSupport(MgmtProtoType_t.WBEM_PROTO);
    DebugOutput.log(wbemDebug, 10, node.getWorkingAddress() + " WBEM support: " + (port > 0));
    try
    {
      // The node is stored whether or not the mark changed; a failure here is only logged.
      MxNodeController.getDefaultControllerNoEx().modifyNode(new MxCoreTransaction(), node, false);
    }
    catch (Exception e)
    {
      DebugOutput.log(wbemDebug, 5, "Cannot store the WBEM support of " + node.getDeviceName() + ": " + e);
    }
  }

  public void setUser(String user)
  {
    myUser = user;
  }

  public void setPasswd(String passwd)
  {
    myPasswd = passwd;
  }

  public void setManagedSystem(String managedSystem)
  {
    myManagedSystem = managedSystem;
  }

  /** The WMI proxy host the requests go to instead of the managed system (null: none). */
  public void setProxy(String proxy)
  {
    myProxy = proxy;
  }

  public String getProxy()
  {
    return myProxy;
  }

  /** Sets the port; when fixed, determineConnectionPort() tries only this one. */
  public void setPort(int port, boolean fixed)
  {
    myPort = port;
    myPortFixed = fixed;
  }

  public String getNamespace()
  {
    return myNamespace;
  }

  /** Tries the WBEM port (5988, or the fixed port) of the managed system or proxy; returns it, or -1. */
  public int determineConnectionPort()
  {
    // Unless the port is fixed, 5988 is tried even when setPort gave another port.
    return determineConnectionPort(myNamespace, myPortFixed ? myPort : WBEM_HTTP_PORT);
  }

  /**
   * Uses the namespace and tries the port on the host asked (the proxy when
   * one is set, else the managed system); returns the port when it answers,
   * else -1.
   */
  public int determineConnectionPort(String namespace, int port)
  {
    myNamespace = namespace;
    // The port is reset before the attempt, so a failed attempt leaves -1 and getConnectHandle
    // then refuses to make a client.
    myPort = -1;
    Socket socket = new Socket();
    try
    {
      // This is only a TCP connect within NetworkTimeout, with no CIM request; an open port counts
      // as answering.
      socket.connect(new InetSocketAddress(getConnectionHost(), port), getTimeout());
      myPort = port;
    }
    catch (Exception e)
    {
      DebugOutput.log(wbemDebug, 10, "WBEM port " + port + " of " + getConnectionHost() + " does not answer: " + e);
    }
    finally
    {
      try
      {
        socket.close();
      }
      catch (IOException e)
      {
        // nothing to close
      }
    }
    return myPort;
  }

  /** The CIM client for the port found by determineConnectionPort. */
  public CIMClient getConnectHandle() throws IOException
  {
    // The client is made once and reused until disconnect(); a later port change does not reach
    // it.
    if (myClient == null)
    {
      if (myPort <= 0)
        throw new IOException("No WBEM port answers on " + getConnectionHost());
      myClient = new CIMClient(getConnectionHost(), myPort, myUser, myPasswd);
      myClient.setTimeout(getTimeout());
    }
    return myClient;
  }

  public void disconnect()
  {
    if (myClient != null)
      myClient.close();
    // Clearing the client makes the next getConnectHandle build a new one.
    myClient = null;
  }

  private String getConnectionHost()
  {
    // A set proxy replaces the managed system both for the port test and for the client.
    return myProxy != null ? myProxy : myManagedSystem;
  }

  private static int getTimeout()
  {
    // NetworkTimeout is in seconds, so "5" gives 5000 ms.
    return Integer.parseInt(GlobalSettings.getProperty("NetworkTimeout", "5").trim()) * 1000;
  }
}
