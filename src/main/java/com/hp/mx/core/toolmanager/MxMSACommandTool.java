package com.hp.mx.core.toolmanager;

/**
 * A multiple-system-aware command tool (type MSA): runs once, on its manager node (null when
 * none is set), for all its targets.
 */
public class MxMSACommandTool extends MxCommandTool
{
    /**
     * Null, not "", when absent, unlike the other text fields.
     */
    String myMsaManagerNode = null;

    public MxMSACommandTool()
    {
        super("MSA");
    }

    public String getMsaManagerNode()
    {
        return myMsaManagerNode;
    }
}
