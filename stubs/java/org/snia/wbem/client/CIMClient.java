// STAND-IN (stubs/): replaces the WBEM client library, which no registry serves; see the class comment.
package org.snia.wbem.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;

/**
 * Stand-in for the WBEM client library (no registry serves it): only what
 * MxWBEMConnect and WbemGatherData call. It sends one CIM-XML
 * EnumerateInstances request over HTTP POST (DSP0200) and reads the
 * instances' properties from the answer.
 */
public class CIMClient
{
  private String myHost;
  private int myPort;
  private String myUser;
  private String myPassword;
  private int myTimeout = 5000;

  public CIMClient(String host, int port, String user, String password)
  {
    myHost = host;
    myPort = port;
    myUser = user;
    myPassword = password;
  }

  /** Connect and read time-out in milliseconds. */
  public void setTimeout(int milliseconds)
  {
    myTimeout = milliseconds;
  }

  /**
   * The instances of the class in the namespace ("root/cimv2"; empty path
   * parts are skipped), each a Hashtable of property name to value text
   * (properties without a value are left out).
   */
  public Vector enumerateInstances(String namespace, String className) throws IOException
  {
    StringBuffer body = new StringBuffer();
    body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    body.append("<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\"1\" PROTOCOLVERSION=\"1.0\"><SIMPLEREQ>");
    body.append("<IMETHODCALL NAME=\"EnumerateInstances\"><LOCALNAMESPACEPATH>");
    StringTokenizer st = new StringTokenizer(namespace, "/");
    StringBuffer cleanNamespace = new StringBuffer();
    while (st.hasMoreTokens())
    {
      String part = st.nextToken();
      body.append("<NAMESPACE NAME=\"").append(escape(part)).append("\"/>");
      if (cleanNamespace.length() > 0)
        cleanNamespace.append('/');
      cleanNamespace.append(part);
    }
    body.append("</LOCALNAMESPACEPATH><IPARAMVALUE NAME=\"ClassName\"><CLASSNAME NAME=\"");
    body.append(escape(className)).append("\"/></IPARAMVALUE></IMETHODCALL></SIMPLEREQ></MESSAGE></CIM>");

    HttpURLConnection connection = (HttpURLConnection) new URL("http", myHost, myPort, "/cimom").openConnection();
    try
    {
      connection.setConnectTimeout(myTimeout);
      connection.setReadTimeout(myTimeout);
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/xml; charset=\"utf-8\"");
      connection.setRequestProperty("CIMOperation", "MethodCall");
      connection.setRequestProperty("CIMMethod", "EnumerateInstances");
      connection.setRequestProperty("CIMObject", URLEncoder.encode(cleanNamespace.toString(), "UTF-8"));
      if (myUser != null && myUser.length() > 0)
      {
        String credentials = myUser + ":" + (myPassword == null ? "" : myPassword);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
      }
      OutputStream out = connection.getOutputStream();
      out.write(body.toString().getBytes("UTF-8"));
      out.close();
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IOException("CIM server " + myHost + ":" + myPort + " answered HTTP " + connection.getResponseCode());
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream answer = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) != -1)
        answer.write(buffer, 0, n);
      in.close();
      return parseInstances(new String(answer.toByteArray(), "UTF-8"));
    }
    finally
    {
      connection.disconnect();
    }
  }

  public void close()
  {
  }

  private Vector parseInstances(String xml) throws IOException
  {
    Document doc;
    try
    {
      doc = new SAXBuilder().build(new StringReader(xml));
    }
    catch (Exception e)
    {
      throw new IOException("The CIM-XML answer does not parse: " + e.getMessage());
    }
    Iterator errors = doc.getRootElement().getDescendants(new ElementFilter("ERROR"));
    if (errors.hasNext())
    {
      Element error = (Element) errors.next();
      throw new IOException("CIM error " + error.getAttributeValue("CODE") + ": " + error.getAttributeValue("DESCRIPTION"));
    }
    Vector instances = new Vector();
    Iterator i = doc.getRootElement().getDescendants(new ElementFilter("INSTANCE"));
    while (i.hasNext())
    {
      Element instance = (Element) i.next();
      Hashtable properties = new Hashtable();
      Iterator p = instance.getChildren("PROPERTY").iterator();
      while (p.hasNext())
      {
        Element property = (Element) p.next();
        String value = property.getChildText("VALUE");
        if (property.getAttributeValue("NAME") != null && value != null)
          properties.put(property.getAttributeValue("NAME"), value);
      }
      instances.addElement(properties);
    }
    return instances;
  }

  private static String escape(String text)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '<')
        sb.append("&lt;");
      else if (c == '>')
        sb.append("&gt;");
      else if (c == '&')
        sb.append("&amp;");
      else if (c == '"')
        sb.append("&quot;");
      else
        sb.append(c);
    }
    return sb.toString();
  }
}
