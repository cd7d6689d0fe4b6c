package com.hp.mx.core.tools.identification.mgmtproc;

import com.hp.mx.database.GlobalSettings;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Asks a management processor for its XML data over HTTP and parses the
 * answer into a JDOM tree.
 */
public class MgmtProcessorParser
{
  public static DebugSubsystem iLoSimulationDebug = DebugOutput.getDebugSubsystem("iLoSimulation",
      "Ask a simulated management processor (xmldata.asp)");
  public static DebugSubsystem mgmtProcIdentificationDebug = DebugOutput.getDebugSubsystem("mgmtProcIdentification",
      "Management processor XML data");

  private String myXmlData;

  public MgmtProcessorParser()
  {
  }

  /**
   * Sends an HTTP GET to the url and returns the text of the answer, or null
   * when the processor does not answer with HTTP 200 in time. The connect and
   * read time-outs are the NetworkTimeout setting (seconds).
   */
  public String sendTheRequest(String url)
  {
    HttpURLConnection connection = null;
    try
    {
      // The setting is in seconds, so "5" gives 5000 ms for connect and for read. A non-numeric
      // setting throws here and gives null.
      int timeout = Integer.parseInt(GlobalSettings.getProperty("NetworkTimeout", "5").trim()) * 1000;
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
      // Any status but 200 gives null, and the body is not read.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
      {
        DebugOutput.log(mgmtProcIdentificationDebug, 10, "HTTP " + connection.getResponseCode() + " from " + url);
        return null;
      }
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) != -1)
      {
        out.write(buffer, 0, n);
      }
      in.close();
      // All bytes are collected before decoding as UTF-8, so a character split across reads stays
      // whole.
      return new String(out.toByteArray(), "UTF-8");
    }
    catch (Exception e)
    {
      DebugOutput.log(mgmtProcIdentificationDebug, 10, "No answer from " + url + ": " + e);
      return null;
    }
    finally
    {
      // The connection is disconnected on every path, including errors and non-200 answers.
      if (connection != null)
        connection.disconnect();
    }
  }

  public void setXmlData(String xmlData)
  {
    myXmlData = xmlData;
  }

  /** The root element of the XML data set last, or null when there is none or it does not parse. */
  public Element getXmlRootElement()
  {
    // The data is parsed anew on every call.
    if (myXmlData == null)
      return null;
    try
    {
      Document doc = new SAXBuilder().build(new StringReader(myXmlData));
      return doc.getRootElement();
    }
    catch (Exception e)
    {
      // A parse failure is logged and gives null, the same as when no data is set.
      DebugOutput.log(mgmtProcIdentificationDebug, 5, "The management processor XML does not parse: " + e);
      return null;
    }
  }
}
