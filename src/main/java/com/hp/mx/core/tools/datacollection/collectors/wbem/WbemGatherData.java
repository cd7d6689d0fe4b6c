package com.hp.mx.core.tools.datacollection.collectors.wbem;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.snia.wbem.client.CIMClient;

/**
 * Reads property values of CIM instances through a CIM client.
 */
public class WbemGatherData
{
  public WbemGatherData()
  {
  }

  /** The value of the property in the first instance of the class that has it, or null. */
  public String getPropertySingleValue(CIMClient client, String namespace, String className, String property) throws IOException
  {
    Vector instances = client.enumerateInstances(namespace, className);
    for (int i = 0; i < instances.size(); i++)
    {
      // Each instance is read as a Hashtable of property name to value. A value that is not a
      // String throws ClassCastException.
      String value = (String) ((Hashtable) instances.elementAt(i)).get(property);
      if (value != null)
        return value;
    }
    // This is also the result when the class has no instances.
    return null;
  }
}
