package com.hp.mx.core.nodemanager;

import com.hp.mx.utilities.enum_.MxEnum;

/**
 * Operating system names with the OS type code stored on a node.
 */
public class MxOsNames_t extends MxEnum
{
    /**
     * Each constant gives the display name and ordinal to MxEnum, plus the OS type code that
     * getOsCode returns.
     */
    public static final MxOsNames_t HT_OS_NAME_STRING_UNIX = new MxOsNames_t("UNIX", 1, "UNIX");
    public static final MxOsNames_t HT_OS_NAME_STRING_OS2 = new MxOsNames_t("OS/2", 2, "OS2");
    public static final MxOsNames_t HT_OS_NAME_STRING_VMS = new MxOsNames_t("OpenVMS", 3, "VMS");
    public static final MxOsNames_t HT_OS_NAME_STRING_NSK = new MxOsNames_t("NonStop Kernel", 4, "NSK");

    private String myOsCode;

    /**
     * Private, so the four constants above are the only instances.
     */
    private MxOsNames_t(String name, int ordinal, String osCode)
    {
        super(name, ordinal);
        myOsCode = osCode;
    }

    /** The OS type code a node carries for this OS. */
    public String getOsCode()
    {
        return myOsCode;
    }
}
