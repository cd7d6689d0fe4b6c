package com.hp.mx.core.tools.identification.associations;

import static com.hp.mx.core.tools.identification.associations.AssocTests.*;
import static org.junit.jupiter.api.Assertions.*;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociations;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.DeviceStandIn;

/** RiloeAssociationDataHandler: a RILOE board and the server it is in, through the start (127.0.0.145-146). */
class RiloeAssociationTest {

    private static List<DeviceStandIn> devices;

    @BeforeAll
    static void startDevices() throws Exception {
        devices = start("assoc-t-riloe.dev", "assoc-t-riloe-server.dev");
    }

    @AfterAll
    static void stopDevices() {
        stop(devices);
    }

    @Test
    void boardIsLinkedToTheServerWithItsGuidAndLoadsBack() throws Exception {
        // The server is discovered first, and the board's link to it is expected right after the
        // board's own discovery.
        MxNode server = discover("127.0.0.146");
        MxNode board = discover("127.0.0.145");
        assertEquals("MgmtProc", board.getDeviceType());
        assertEquals("Remote Insight Lights-Out Edition", board.getModel());
        // Board and server must be distinct stored nodes; a shared key would make the link point
        // from a node to itself.
        assertNotEquals(board.getDeviceKey(), server.getDeviceKey());
        // The list must equal exactly one link, so duplicate or extra associations would fail.
        assertEquals(List.of(link(board, "MgmtProcToServer_Rib", server)), links(board));

        NodeAssociations na = new RiloeAssociationDataHandler(board).loadAssociationDataFromDb(board);
        // The same single link must come back when loaded from the database, not only from the
        // discovery pass.
        assertEquals(List.of(link(board, "MgmtProcToServer_Rib", server)), links(na));
    }
}
