package com.hp.mx.core.protocol.snmp;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.AssignableFromLong;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

/**
 * One answered (or unanswered) variable binding of an SnmpRequest: the id it was
 * asked under, the OID asked for, the OID and value the device returned, and an
 * error code (0 when the device gave a value).
 */
public class SnmpResponseVarBind
{
    /** No answer from the device (time-out, unknown address, transport failure). */
    public static final int REQUEST_TIMED_OUT_ERROR = SnmpConstants.SNMP_ERROR_TIMEOUT;   // -1
    /** The object is missing: noSuchObject, noSuchInstance or endOfMibView. */
    public static final int NO_SUCH_NAME_ERROR = SnmpConstants.SNMP_ERROR_NO_SUCH_NAME;   // 2

    private int myId;
    private String myRequestOid;
    private String myOid;
    private Variable myVariable;
    private int myErrorCode;

    SnmpResponseVarBind(int id, String requestOid, String oid, Variable variable, int errorCode)
    {
        myId = id;
        myRequestOid = requestOid;
        // Without an answered OID the asked one is used, so getOid is null only when the asked OID
        // is.
        myOid = (oid == null) ? requestOid : oid;
        myVariable = variable;
        myErrorCode = errorCode;
    }

    /** The id given in setAsn1Numbers / addSnmpGetVarbind (-1 when none was given). */
    public int getId()
    {
        return myId;
    }

    /** The OID that was asked for. */
    String getRequestOid()
    {
        return myRequestOid;
    }

    /** The OID the device answered with (after a GETNEXT, the next object's OID). */
    public String getOid()
    {
        return myOid;
    }

    /** 0 when the device gave a value, else REQUEST_TIMED_OUT_ERROR, NO_SUCH_NAME_ERROR or the PDU's error status. */
    public int getErrorCode()
    {
        return myErrorCode;
    }

    public boolean isError()
    {
        return myErrorCode != 0;
    }

    /**
     * The ASN.1 tag of the value: 2 integer, 4 octet string, 5 null, 6 object id, 64 IpAddress,
     * 65 counter, 66 gauge, 67 timeticks, 70 counter64; 128-130 for the SNMPv2 exceptions.
     * A varbind that got no answer is 5 (null).
     */
    public int getIntType()
    {
        if (myVariable == null) {
            // Also the case for every varbind in error.
            return SMIConstants.SYNTAX_NULL;
        }
        return myVariable.getSyntax();
    }

    /**
     * The value in string form: printable octet strings as text, other octet strings as hex
     * digits (two upper case digits per octet, no separators), numbers in decimal, object ids
     * and IP addresses dotted. null for a varbind in error.
     */
    public String getValue()
    {
        // A varbind in error gives null; an SNMP NULL value gives "" below.
        if (isError() || myVariable == null) {
            return null;
        }
        if (myVariable instanceof OctetString) {
            byte[] bytes = ((OctetString) myVariable).getValue();
            // Bytes that are not printable UTF-8 become hex, e.g. 0x0A 0xFF gives "0AFF".
            String text = decodeText(bytes);
            if (text != null) {
                return text;
            }
            return toHex(bytes);
        }
        // Counter64 and Counter32 values beyond int range come out in full here.
        if (myVariable instanceof Integer32 || myVariable instanceof AssignableFromLong) {
            // Integer32, Counter32, Gauge32, TimeTicks, Counter64: the plain number
            return Long.toString(myVariable.toLong());
        }
        if (myVariable instanceof OID) {
            return ((OID) myVariable).toDottedString();
        }
        if (myVariable.getSyntax() == SMIConstants.SYNTAX_NULL) {
            return "";
        }
        return myVariable.toString();
    }

    /**
     * The value as an int: numbers as they are, text holding a number parsed, -1 otherwise.
     * For a varbind in error this is the error code, so callers may compare it with
     * REQUEST_TIMED_OUT_ERROR / NO_SUCH_NAME_ERROR.
     */
    public int getIntValue()
    {
        if (isError()) {
            // REQUEST_TIMED_OUT_ERROR is -1, the same as the "not a number" result.
            return myErrorCode;
        }
        if (myVariable instanceof Integer32 || myVariable instanceof AssignableFromLong) {
            // The cast keeps the low 32 bits, e.g. a counter of 3000000000 comes back as
            // -1294967296.
            return (int) myVariable.toLong();
        }
        String value = getValue();
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // not a number
            }
        }
        return -1;
    }

    /** The value of an object id varbind in dotted form (other types: getValue()). */
    public String getOidValue()
    {
        return getValue();
    }

    /** The value of an IpAddress varbind as a dotted quad (other types: getValue()). */
    public String getIPAddrValue()
    {
        return getValue();
    }

    /** True for an octet string that is not printable text. */
    public boolean isBinary()
    {
        if (isError() || !(myVariable instanceof OctetString)) {
            return false;
        }
        return decodeText(((OctetString) myVariable).getValue()) == null;
    }

    /** The bytes as text when they are valid UTF-8 without control characters (tab, CR, LF allowed), else null. */
    private static String decodeText(byte[] bytes)
    {
        String text;
        try {
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
            // REPORT makes invalid bytes throw instead of turning into U+FFFD, which would let
            // binary data pass as text.
            decoder.onMalformedInput(CodingErrorAction.REPORT);
            decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
            text = decoder.decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // isISOControl covers U+0000-U+001F and U+007F-U+009F.
            if (Character.isISOControl(c) && c != '\t' && c != '\r' && c != '\n') {
                return null;
            }
        }
        return text;
    }

    private static String toHex(byte[] bytes)
    {
        StringBuffer buf = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0..255, e.g. -1 becomes 255 and gives "FF";
            // forDigit returns lower case, hence toUpperCase.
            int b = bytes[i] & 0xFF;
            buf.append(Character.toUpperCase(Character.forDigit(b >> 4, 16)));
            buf.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
        }
        return buf.toString();
    }

    public String toString()
    {
        // Shows the answered OID, not the asked one.
        return myOid + (isError() ? " error " + myErrorCode : " = " + getValue());
    }
}
