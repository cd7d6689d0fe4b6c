package com.hp.mx.core.toolmanager.filter;

import java.util.Vector;

/**
 * The values a tool is limited to (operating systems, hardware or protocols); prints as the values
 * separated by ", ".
 */
public class MxToolFilter
{
    private Vector myValues = new Vector();

    /**
     * Takes the values from a comma-separated list, each trimmed, empty ones dropped.
     */
    public MxToolFilter(String commaSeparatedValues)
    {
        // A null argument throws NullPointerException. For example, " a, ,b " keeps [a, b], which
        // prints as "a, b".
        String[] values = commaSeparatedValues.split(",");
        for (int i = 0; i < values.length; i++) {
            if (values[i].trim().length() > 0) {
                myValues.add(values[i].trim());
            }
        }
    }

    public String toString()
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < myValues.size(); i++) {
            // The separator goes only between values, so a filter with no values prints as "".
            if (i > 0) {
                text.append(", ");
            }
            text.append(myValues.get(i));
        }
        return text.toString();
    }
}
