package com.hp.mx.core.toolmanager;

/**
 * An automation tool (type AUTOMATION): run by the server on the message it is bound to.
 */
public class MxAutomationTool extends MxTool
{
    /**
     * Stays "" when the definition gives no messageID.
     */
    String myMessageID = "";

    public MxAutomationTool()
    {
        super("AUTOMATION");
    }

    public String getMessageID()
    {
        return myMessageID;
    }
}
