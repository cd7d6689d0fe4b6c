package com.hp.mx.core.tools.identification;

import java.util.Vector;

/**
 * What the identifiers found out about one device in one identification pass:
 * the candidate identities (type, sub type, model) each with a confidence,
 * of which the highest wins (the first added on a tie), the OS fields, the
 * serial number, and whether a time-out occurred or the device is an HP one.
 */
public class DeviceIdentificationData
{
    /** One candidate identity. */
    public static class IdState
    {
        private String myType;
        private String mySubType;
        private String myModel;
        /**
         * Confidence is only compared and has no range check.
         */
        private int myConfidence;

        IdState(String type, String subType, String model, int confidence)
        {
            myType = type;
            mySubType = subType;
            myModel = model;
            myConfidence = confidence;
        }

        public String getType() { return myType; }
        public String getSubType() { return mySubType; }
        public String getModel() { return myModel; }
        public int getConfidence() { return myConfidence; }

        public String toString()
        {
            // A null sub type or model prints as "null".
            return myType + "/" + mySubType + " \"" + myModel + "\" (" + myConfidence + ")";
        }
    }

    /**
     * Candidates are kept in the order added, and that order decides ties.
     */
    private Vector myIdStates = new Vector();
    private String myOSName;
    private String myOSType;
    private String myOSVendor;
    private String myOSVersion;
    private String myOSDescription;
    private String mySerialNumber;
    private boolean myTimeOutOccurred;
    private boolean myIsCompaqAndHpDevice;

    /** Adds a candidate identity (sub type and model may be null). */
    public void addIdStateInfo(String type, String subType, String model, int confidence)
    {
        myIdStates.addElement(new IdState(type, subType, model, confidence));
    }

    /** The candidate with the highest confidence (the first added on a tie), or null. */
    public IdState getBestIdState()
    {
        IdState best = null;
        for (int i = 0; i < myIdStates.size(); i++) {
            IdState state = (IdState) myIdStates.elementAt(i);
            // The strict comparison keeps the earlier candidate on a tie. For example, confidences
            // 40, 70, 70 give the first 70.
            if (best == null || state.getConfidence() > best.getConfidence()) {
                best = state;
            }
        }
        return best;
    }

    /**
     * This is the live Vector, not a copy, so elements added through it take part in
     * getBestIdState.
     */
    public Vector getIdStates() { return myIdStates; }

    public String getOSName() { return myOSName; }
    public void setOSName(String name) { myOSName = name; }
    public String getOSType() { return myOSType; }
    public void setOSType(String type) { myOSType = type; }
    public String getOSVendor() { return myOSVendor; }
    public void setOSVendor(String vendor) { myOSVendor = vendor; }
    public String getOSVersion() { return myOSVersion; }
    public void setOSVersion(String version) { myOSVersion = version; }
    public String getOSDescription() { return myOSDescription; }
    public void setOSDescription(String description) { myOSDescription = description; }
    public String getSerialNumber() { return mySerialNumber; }
    public void setSerialNumber(String serial) { mySerialNumber = serial; }
    public boolean getTimeOutOccurred() { return myTimeOutOccurred; }
    public void setTimeOutOccurred(boolean timeOut) { myTimeOutOccurred = timeOut; }
    public boolean getIsCompaqAndHpDevice() { return myIsCompaqAndHpDevice; }
    public void setIsCompaqAndHpDevice(boolean hp) { myIsCompaqAndHpDevice = hp; }

    public String toString()
    {
        // The OS description and the HP flag are left out of this text.
        return "states " + myIdStates + " OS " + myOSName + "/" + myOSType + "/" + myOSVendor + "/" + myOSVersion
            + " serial " + mySerialNumber + (myTimeOutOccurred ? " (time-out)" : "");
    }
}
