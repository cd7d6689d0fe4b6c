package com.hp.mx.core.nodemanager;

import java.util.Hashtable;

/**
 * A kind of link a device can carry (for example its preferred management
 * URL): a unique name, a root name that groups types, the class that builds
 * the link and its display text per language. NodeUrlTypeManager stores it.
 */
public class DeviceUrlType
{
    private int myId;
    private String myName;
    private int myKind;
    private String myRootName;
    private String myBuilderClassName;
    private Hashtable myLinkDisplay = new Hashtable();

    /**
     * Only classes in this package can create a type.
     */
    DeviceUrlType(int id, String name, int kind, String rootName, String builderClassName)
    {
        myId = id;
        myName = name;
        myKind = kind;
        myRootName = rootName;
        myBuilderClassName = builderClassName;
    }

    public int getId() { return myId; }
    public String getName() { return myName; }
    public int getKind() { return myKind; }
    public String getRootName() { return myRootName; }
    public String getBuilderClassName() { return myBuilderClassName; }

    /** The link text shown for this type in the language, or the type name. */
    public String getUrlLinkDisplay(String language)
    {
        String text = (String) myLinkDisplay.get(language);
        // A language with no text falls back to the type name. A null language throws, since
        // Hashtable rejects null keys.
        return text == null ? myName : text;
    }

    /** Sets the link text for the language and stores it. */
    public void setUrlLinkDisplay(String language, String text)
    {
        // Memory is updated before the store call; a null text throws here, before anything is
        // stored.
        myLinkDisplay.put(language, text);
        NodeUrlTypeManager.getDefaultManager().storeLinkDisplay(this, language, text);
    }

    /**
     * Changes memory only; nothing is stored.
     */
    void putLinkDisplay(String language, String text)
    {
        myLinkDisplay.put(language, text);
    }

    public String toString()
    {
        return myName;
    }
}
