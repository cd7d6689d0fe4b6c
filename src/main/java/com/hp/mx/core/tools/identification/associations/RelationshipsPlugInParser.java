/*
 * Reads each XML file in the directory given by the NODERELATIONSHIP path property. Each
 * associationHandler element becomes a DeviceAssociationObject, stored in a static table under its
 * name, and the association type strings are gathered into a second static table. Both tables are
 * static, so every caller of getDefaultManager sees the same data. The single instance is created
 * on first request and triggers loading only while the handler table is empty. The two getters
 * hand back these tables themselves, so a change made through one caller is visible to every other
 * caller.
 */
package com.hp.mx.core.tools.identification.associations;

import com.hp.mx.core.nodemanager.DeviceAssociationObject;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;
import com.hp.mx.utilities.MxPathProperty;
import com.hp.mx.utilities.xml.MxXMLFilenameFilter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * This class loads nodeRelationshipPlugins from xml files in the NodeRelationships directory.
 */
public class RelationshipsPlugInParser {

    /** The debug subsystem. */
    public DebugSubsystem myDebug = DebugOutput.getDebugSubsystem("ContainerDevice");

    /** The our object cache. */
    private static Hashtable ourObjectCache = new Hashtable();

    /** The our node relationship types. */
    private static Hashtable ourNodeRelationshipTypes = new Hashtable();

    /** The our relationship types. */
    private static RelationshipsPlugInParser ourRelationshipTypes = null;

    /**
     * This is the RelationshipsPlugInParser class constructor.
     */
    private RelationshipsPlugInParser() {
        // The guard tests the shared static table, not the instance. A load that found no files or
        // no handlers leaves the table empty, so the check alone does not show that files were
        // already read.
        if(ourObjectCache.isEmpty()) {
            loadPlugInFiles();
        }
    }

    /**
     * <p>getDefaultManager.</p>
     * Returns a reference to the only RelationshipsPlugInParser instantiated in this JVM.
     *
     * @return a {@link com.hp.mx.core.tools.identification.associations.RelationshipsPlugInParser} object.
     */
    public static synchronized RelationshipsPlugInParser getDefaultManager() {
        // The method is synchronized, so the null check and the creation happen together.
        // Concurrent first callers therefore share one instance, and the files are parsed by only
        // one constructor run.
        if (null == ourRelationshipTypes) {
            ourRelationshipTypes = new RelationshipsPlugInParser();
        }
        return ourRelationshipTypes;
    }

    /**
     * <p>loadPlugInFiles.</p>
     */
    public void loadPlugInFiles() {
        try {
            if(DebugOutput.debugEnabled) {
                myDebug.log(10,"Loading Association/node relationship plug in files.");
            }
            // Any exception thrown while resolving this path, or anywhere outside the per-file
            // handlers, reaches the outer catch and is only logged.
            File relationshipFilesDir = MxPathProperty.getExpandedPath("NODERELATIONSHIP");
            FilenameFilter filter = new MxXMLFilenameFilter();
            DebugOutput.log(myDebug, 10, "Filter : " + relationshipFilesDir.toString());
            // File.listFiles returns null when the path is not a readable directory. That case
            // goes to the else branch and leaves both tables unchanged.
            File [] xmlFiles = relationshipFilesDir.listFiles(filter);
            Element rootElement = null;
            if(xmlFiles!=null) {
                for(int i = 0; i < xmlFiles.length; i++) {
                    DebugOutput.log(myDebug, 10, "File Name : " + xmlFiles[i].toString());
                    // A new builder is made for every file, so the entity settings below apply to
                    // each parse.
                    SAXBuilder saxBuilder = new SAXBuilder();
                    // Do not resolve external entities from plug in files
                    saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    try {
                        // A JDOMException or IOException from this parse skips only the current
                        // file, and the loop continues with the next one.
                        rootElement = saxBuilder.build(xmlFiles[i]).getRootElement();
                        List nodes = rootElement.getChildren("associationHandler");
                        myDebug.log(10, "Size of nodes retrieved : " + nodes.size());
                        // Any Throwable inside this block ends processing of the rest of the
                        // current file's handlers. Entries already put into the tables stay there.
                        try {
                            Iterator nodeIterator = nodes.iterator();
                            while(nodeIterator.hasNext()) {
                                DeviceAssociationObject dao = new DeviceAssociationObject();
                                Element handlerElement = (Element)nodeIterator.next();

                                // getChildText gives null when the name child is absent. The
                                // setter is then skipped, and the Hashtable put below rejects the
                                // null key with a NullPointerException, which the Throwable
                                // handler absorbs.
                                String nameOfHandler = handlerElement.getChildText("name");
                                myDebug.log(10, "Value of associationHandler Name " + nameOfHandler);
                                if(nameOfHandler!=null) {
                                    dao.setAssociationType(nameOfHandler);
                                }

                                // Each optional child is copied only when present, so a missing
                                // one leaves the object's own default in place. attributeName is
                                // reused for all four values and for the type loop.
                                String attributeName = handlerElement.getChildText("devicetype");
                                myDebug.log(10, "Value of associationHandler devicetype " + attributeName);
                                if(attributeName!=null) {
                                    dao.setProductType(attributeName);
                                }
                                attributeName = handlerElement.getChildText("devicesubtype");
                                myDebug.log(10, "Value of associationHandler devicesubtype " + attributeName);
                                if(attributeName!=null) {
                                    dao.setProductSubType(attributeName);
                                }
                                attributeName = handlerElement.getChildText("productname");
                                myDebug.log(10, "Value of associationHandler productname " + attributeName);
                                if(attributeName!=null) {
                                    dao.setProductModel(attributeName);
                                }
                                attributeName = handlerElement.getChildText("associationdatahandler");
                                myDebug.log(10, "Value of associationHandler datahandlerName " + attributeName);
                                if(attributeName!=null) {
                                    dao.setHandlerName(attributeName);
                                }
                                // Objects are keyed by handler name. A later element or file with
                                // the same name replaces the earlier object, and the file order
                                // comes from listFiles, which does not guarantee any order.
                                ourObjectCache.put(nameOfHandler, dao);
                                List associationTypeList = handlerElement.getChildren("associationtypelist");
                                Iterator typeIterator = associationTypeList.iterator();
                                while(typeIterator.hasNext()) {
                                    Element associationTypeElement = (Element)typeIterator.next();
                                    attributeName = associationTypeElement.getChildText("associationtype");
                                    // Each type string is both key and value, so the table acts as
                                    // a set: the same type listed by two handlers leaves one
                                    // entry. A list element without an associationtype child gives
                                    // a null key, which Hashtable rejects.
                                    ourNodeRelationshipTypes.put(attributeName, attributeName);
                                }
                            }
                        } catch (Throwable ex) {
                            myDebug.log(10, "Exception while processing DMICollectionAttributes");
                            myDebug.log(10, "Exception while processing DMICollectionAttributes" + ex.getMessage());
                        }
                    } catch (JDOMException e) {
                        myDebug.log(10, " " + xmlFiles[i] + " is not a well formed XML document.");
                    } catch (IOException e) {
                        myDebug.log(10, " " + xmlFiles[i] + " IO Exception. " + e);
                    }
                }
            } else {
                DebugOutput.log(myDebug, 10, "XML Files LIst is null");
            }
        } catch (Exception ioe) {
            DebugOutput.log(myDebug, 10, "Error loading Polling Plugins" + ioe);
        }
    }

    /**
     * <p>getRelationshipTypes.</p>
     *
     * @return a {@link java.util.Hashtable} object.
     */
    public Hashtable getRelationshipTypes() {
        // This is the live static table, not a copy.
        return ourNodeRelationshipTypes;
    }

    /**
     * <p>getRelationshipTypeDataHandlers.</p>
     *
     * @return a {@link java.util.Hashtable} object.
     */
    public Hashtable getRelationshipTypeDataHandlers() {
        return ourObjectCache;
    }

}
