/*
 * Holds a user's pager settings as plain strings, with no parsing or range checks. MxUser keeps
 * one only when the user has a pager, and MxUserClient writes each field to its own pager_ column
 * and reads it back the same way.
 */
package com.hp.mx.core.subjects.usermanager;

/**
 * A user's pager settings, each kept as the text given (the parity bit is E, O or N).
 */
public class MxPagerInfo
{
    private String myDataBit = "";
    private String myStopBit = "";
    /**
     * Parity starts as N while every other field starts empty, so a fresh object reads as no
     * parity with blank settings.
     */
    private String myParityBit = "N";
    private String myPhoneNumber = "";
    private String myPinNumber = "";
    private String myMsgLength = "";
    private String myBaudRate = "";

    public String getDataBit() { return myDataBit; }
    public void setDataBit(String value) { myDataBit = value; }

    public String getStopBit() { return myStopBit; }
    public void setStopBit(String value) { myStopBit = value; }

    public String getParityBit() { return myParityBit; }
    public void setParityBit(String value) { myParityBit = value; }

    public String getPhoneNumber() { return myPhoneNumber; }
    public void setPhoneNumber(String value) { myPhoneNumber = value; }

    public String getPinNumber() { return myPinNumber; }
    public void setPinNumber(String value) { myPinNumber = value; }

    public String getMsgLength() { return myMsgLength; }
    public void setMsgLength(String value) { myMsgLength = value; }

    public String getBaudRate() { return myBaudRate; }
    public void setBaudRate(String value) { myBaudRate = value; }
}
