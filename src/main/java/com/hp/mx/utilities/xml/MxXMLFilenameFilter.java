package com.hp.mx.utilities.xml;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A FilenameFilter that accepts the files whose name ends in ".xml" (any case), such as the
 * NodeRelationships plug-in files.
 */
public class MxXMLFilenameFilter implements FilenameFilter {

    public boolean accept(File dir, String name) {
        // Case is ignored, so "Plugin.XML" passes; a null name is rejected.
        return name != null && name.toLowerCase().endsWith(".xml");
    }
}
