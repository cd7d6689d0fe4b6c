package com.hp.mx.core.toolmanager;

/**
 * A parameter a tool asks for when it runs: its prompt and whether it is required.
 */
public class MxParameter
{
    private String myPrompt;
    private boolean myRequired;

    /**
     * required is true only for the exact text "true". A missing prompt is "".
     */
    public MxParameter(String prompt, boolean required)
    {
        myPrompt = prompt;
        myRequired = required;
    }

    public String getPrompt()
    {
        return myPrompt;
    }

    public boolean getRequired()
    {
        return myRequired;
    }
}
