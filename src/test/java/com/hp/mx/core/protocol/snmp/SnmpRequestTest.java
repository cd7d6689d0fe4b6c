/*
 * Tests SnmpRequest and its response lookups against a DeviceStandIn started once from
 * snmp-layer.dev and stopped after all tests. Requests are built with setAsn1Numbers, as
 * comma-separated OIDs each followed by a numeric id in brackets, or with addSnmpGetVarbind. After
 * SnmpGet or SnmpGetNext, getResponseVarbinds gives an SnmpResponse that is searched by id or by
 * OID. Errors come back inside a varbind, through isError and an error code, and are not thrown.
 */
package com.hp.mx.core.protocol.snmp;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.nodesecurity.MxNodeSecurityHandler;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.DeviceStandIn;

/** SnmpRequest against the device stand-in (127.0.0.200; 127.0.0.209 answers nothing). */
class SnmpRequestTest
{
    /**
     * The column walked in getNextWalksAColumnToItsEnd; the device file gives it three rows.
     */
    private static final String COLUMN = "1.3.6.1.4.1.99999.1.1.2";
    private static DeviceStandIn device;

    @BeforeAll
    static void startDevice() throws Exception
    {
        device = DeviceStandIn.start(new File("src/test/resources/devices/snmp-layer.dev"));
    }

    @AfterAll
    static void stopDevice()
    {
        device.stop();
    }

    /**
     * The request only takes the working address from this node.
     */
    private static MxNode node(String address)
    {
        MxNode n = new MxNode();
        n.setWorkingAddress(address);
        return n;
    }

    @Test
    void getFindsAnswersByIdAndByOid()
    {
        SnmpRequest req = new SnmpRequest(node("127.0.0.200"));
        req.setAsn1Numbers("1.3.6.1.2.1.1.3.0[1],1.3.6.1.2.1.1.5.0[2]");
        req.SnmpGet();
        SnmpResponse resp = req.getResponseVarbinds();
        assertEquals("layer-test", resp.findById(2).getValue());
        // 67 is the SNMP TimeTicks tag, and getIntValue reads it as a number.
        assertEquals(123456, resp.findById(1).getIntValue());
        assertEquals(67, resp.findById(1).getIntType());
        assertFalse(resp.findById(1).isError());
        // No entry was asked with id 3, so the lookup gives null and not an error varbind.
        assertNull(resp.findById(3));
        // The OID lookup accepts a leading dot and returns the same varbind object as the id
        // lookup.
        assertSame(resp.findById(2), resp.findResponse(".1.3.6.1.2.1.1.5.0"));

        // OIDs added without an id are found by OID
        req.clearSnmpReqInfo();
        // clearSnmpReqInfo drops the earlier answers as well as the requested OIDs.
        assertNull(req.getResponseVarbinds().findById(1));
        req.addSnmpGetVarbind("1.3.6.1.2.1.1.5.0");
        req.SnmpGet();
        assertEquals("layer-test", req.getResponseVarbinds().findResponse("1.3.6.1.2.1.1.5.0").getValue());
    }

    @Test
    void getNextWalksAColumnToItsEnd()
    {
        SnmpRequest req = new SnmpRequest(node("127.0.0.200"));
        req.setAsn1Numbers(COLUMN + "[0]");
        Vector values = new Vector();
        // The walk is capped at 10 steps. Each GetNext carries on from the OID of the previous
        // answer, since the request is never reset inside the loop.
        for (int i = 0; i < 10; i++) {
            req.SnmpGetNext();
            SnmpResponseVarBind vb = req.getResponseVarbinds().findById(0);
            assertFalse(vb.isError());
            // The first answer outside the column ends the walk, and it must be the first row of
            // the next column.
            if (!vb.getOid().startsWith(COLUMN + ".")) {
                assertEquals("1.3.6.1.4.1.99999.1.1.3.1", vb.getOid());
                break;
            }
            values.add(vb.getValue());
        }
        // Only the three column values are kept. The last request asked for the row ending in .7
        // and got the next column's first row, so both OIDs find that varbind.
        assertEquals(List.of("alpha", "beta", "gamma"), values);
        // found by the OID asked as well as by the OID answered
        assertEquals("1.3.6.1.4.1.99999.1.1.3.1", req.getResponseVarbinds().findResponse(COLUMN + ".7").getOid());

        // past the last object: endOfMibView
        req.setAsn1Numbers("1.3.6.1.4.1.99999.2.5.0[0]");
        // The endOfMibView answer carries the same error code as a missing object.
        req.SnmpGetNext();
        SnmpResponseVarBind end = req.getResponseVarbinds().findById(0);
        assertTrue(end.isError());
        assertEquals(SnmpResponseVarBind.NO_SUCH_NAME_ERROR, end.getErrorCode());
    }

    @Test
    void missingObjectIsNoSuchName()
    {
        SnmpRequest req = new SnmpRequest(node("127.0.0.200"));
        // A missing object in one varbind does not spoil the other answers in the same request.
        req.setAsn1Numbers("1.3.6.1.2.1.1.6.0[1],1.3.6.1.2.1.1.5.0[2]");
        req.SnmpGet();
        SnmpResponseVarBind vb = req.getResponseVarbinds().findById(1);
        assertTrue(vb.isError());
        assertEquals(SnmpResponseVarBind.NO_SUCH_NAME_ERROR, vb.getErrorCode());
        // On error, getIntValue returns the error code itself and getValue returns null, so
        // callers that read numbers check isError first.
        assertEquals(SnmpResponseVarBind.NO_SUCH_NAME_ERROR, vb.getIntValue());
        assertNull(vb.getValue());
        assertEquals("layer-test", req.getResponseVarbinds().findById(2).getValue());
        // The helpers turn the same error into -1 for an int and null for a string. The OID may
        // carry a bracketed id or not, and a null node is accepted when a request is passed.
        assertEquals(-1, SnmpHelperMethods.getIntValueFromMib("1.3.6.1.2.1.1.6.0", null, req, false));
        assertNull(SnmpHelperMethods.getStringValueFromMib("1.3.6.1.2.1.1.6.0[1]", null, req));
    }

    @Test
    void noAnswerIsTimedOut()
    {
        SnmpRequest wrong = new SnmpRequest(node("127.0.0.200"));
        // The device gives no answer to a wrong community, so the request ends as a timeout.
        wrong.setCommunityName("wrong");
        wrong.setAsn1Numbers("1.3.6.1.2.1.1.5.0[2]");
        wrong.SnmpGet();
        SnmpResponseVarBind vb = wrong.getResponseVarbinds().findById(2);
        assertEquals(SnmpResponseVarBind.REQUEST_TIMED_OUT_ERROR, vb.getErrorCode());
        assertEquals(SnmpResponseVarBind.REQUEST_TIMED_OUT_ERROR, vb.getIntValue());
        assertTrue(vb.isError());

        SnmpRequest silent = new SnmpRequest(node("127.0.0.209"));
        silent.setAsn1Numbers("1.3.6.1.2.1.1.5.0[2]");
        silent.SnmpGetNext();
        assertEquals(SnmpResponseVarBind.REQUEST_TIMED_OUT_ERROR, silent.getResponseVarbinds().findById(2).getErrorCode());

        // a node without an address gets no answer either
        SnmpRequest none = new SnmpRequest(null);
        // This form gives the id as a string, here 4.
        none.addSnmpGetVarbind("1.3.6.1.2.1.1.5.0", "4");
        none.SnmpGet();
        assertEquals(SnmpResponseVarBind.REQUEST_TIMED_OUT_ERROR, none.getResponseVarbinds().findById(4).getErrorCode());
    }

    @Test
    void nodeCommunityIsUsed()
    {
        MxNode n = node("127.0.0.200");
        // The community set on the node is read when the request is built.
        MxNodeSecurityHandler.setSnmpMonitorCommunityString(n, "second");
        SnmpRequest req = new SnmpRequest(n);
        assertEquals("second", req.getCommunityName());
        // The helper reads the value with node n and this request.
        assertEquals("layer-test", SnmpHelperMethods.getStringValueFromMib("1.3.6.1.2.1.1.5.0[1]", n, req));
    }

    @Test
    void typeTagsAndValueForms()
    {
        SnmpRequest req = new SnmpRequest(node("127.0.0.200"));
        req.setAsn1Numbers("1.3.6.1.2.1.1.2.0[1],1.3.6.1.4.1.99999.2.1.0[2],1.3.6.1.4.1.99999.2.2.0[3],"
            + "1.3.6.1.4.1.99999.2.3.0[4],1.3.6.1.4.1.99999.2.4.0[5],1.3.6.1.4.1.99999.2.5.0[6],1.3.6.1.2.1.1.5.0[7]");
        req.SnmpGet();
        SnmpResponse resp = req.getResponseVarbinds();
        // The tags are SNMP types: 6 OBJECT IDENTIFIER, 64 IpAddress, 4 OCTET STRING, 66 Gauge32,
        // 65 Counter32 and 2 INTEGER, each read through its own getter.
        assertEquals(6, resp.findById(1).getIntType());
        assertEquals("1.3.6.1.4.1.8072.3.2.10", resp.findById(1).getOidValue());
        assertEquals(64, resp.findById(2).getIntType());
        assertEquals("10.1.2.3", resp.findById(2).getIPAddrValue());

        SnmpResponseVarBind bin = resp.findById(3);
        assertEquals(4, bin.getIntType());
        assertTrue(bin.isBinary());
        // These unprintable octets come back as upper-case hex with isBinary set, while a text
        // string such as id 7 is not binary.
        assertEquals("0001FEFF", bin.getValue());
        assertFalse(resp.findById(7).isBinary());

        assertEquals(66, resp.findById(4).getIntType());
        // 4000000000 is above Integer.MAX_VALUE, so it is checked as a string.
        assertEquals("4000000000", resp.findById(4).getValue());
        assertEquals(65, resp.findById(5).getIntType());
        assertEquals(17, resp.findById(5).getIntValue());
        assertEquals(2, resp.findById(6).getIntType());
        assertEquals(-5, resp.findById(6).getIntValue());
    }

    @Test
    void communityListComesFromTheSettingFreshEachCall()
    {
        // The old value of the system property is kept and put back in finally, so later tests see
        // it unchanged.
        String old = System.getProperty("snmp_communities");
        System.setProperty("snmp_communities", "first, second");
        try {
            List list = SnmpRequest.getDefaultSystemMonitorCommunityList();
            // Entries are split at commas and trimmed of spaces.
            assertEquals(List.of("first", "second"), list);
            list.add(0, "mine");
            // Changing the returned list does not change the next result, since each call reads
            // the property again.
            assertEquals(2, SnmpRequest.getDefaultSystemMonitorCommunityList().size());
            assertEquals("first", SnmpRequest.getDefaultSystemMonitorCommunity());
            // A node without its own community takes the first entry of the list.
            assertEquals("first", new SnmpRequest(node("127.0.0.200")).getCommunityName());
        } finally {
            if (old == null) {
                System.clearProperty("snmp_communities");
            } else {
                System.setProperty("snmp_communities", old);
            }
        }
    }
}
