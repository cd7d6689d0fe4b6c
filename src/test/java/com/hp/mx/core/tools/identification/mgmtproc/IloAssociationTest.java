package com.hp.mx.core.tools.identification.mgmtproc;

import static com.hp.mx.core.tools.identification.associations.AssocTests.*;
import static org.junit.jupiter.api.Assertions.*;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.DeviceUrl;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeUrlManager;
import com.hp.mx.core.nodemanager.NodeUrlTypeManager;
import com.hp.mx.core.tools.identification.associations.IloAssociationDataHandler;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.DeviceStandIn;

/**
 * The iLO association (IloAssociationDataHandler over MgmtProcessorParser): the processor's XML
 * read over HTTP from the stand-in (127.0.0.170, 127.0.0.180-189).
 */
class IloAssociationTest {

    private static final String ILO_LINK = "MgmtProcToServer_Ilo";
    private static List<DeviceStandIn> devices;

    @BeforeAll
    static void startDevices() throws Exception {
        devices = start("ilo-t-server.dev", "ilo-t-ilo.dev", "ilo-t-orphan.dev", "ilo-t-nouuid.dev", "ilo-t-tworacks.dev");
    }

    @AfterAll
    static void stopDevices() {
        stop(devices);
    }

    @Test
    void identifiedIloGetsItsDataFromTheXmlAndIsLinkedToItsServer() throws Exception {
        MxNode server = discover("127.0.0.180");
        MxNode ilo = discover("127.0.0.181");

        // The node is re-read by key so that the values come from what was stored, not from the
        // discovered object.
        MxNode stored = byKey(ilo.getDeviceKey());
        assertEquals("MgmtProc", stored.getDeviceType());
        assertEquals("Integrated Lights-Out 2", stored.getModel());
        assertEquals("TILO0181XML", stored.getSerialNumber());
        // Model and serial come from the processor's XML, and the iLO link points to the server
        // discovered first.
        assertEquals(server.getDeviceKey(), store().getAssociatedDeviceKey(ilo.getDeviceKey(), ILO_LINK));
        // The enclosure and rack named in the XML exist as nodes of their types after discovery.
        assertEquals("Enclosure", byName("tIloEnc181").getDeviceType());
        assertEquals("Rack", byName("tIloRack181").getDeviceType());

        NodeAssociations loaded = new IloAssociationDataHandler(ilo).loadAssociationDataFromDb(ilo);
        assertTrue(links(loaded).contains(link(ilo, ILO_LINK, server)));
    }

    @Test
    void unknownServerInABladeEnclosureIsCreatedInItsSlotWhenIloDiscoveryIsOn() throws Exception {
        // With "checked", the handler creates a server that is not yet known.
        System.setProperty("iloDisc_enabled_state", "checked");
        MxNode ilo;
        try {
            ilo = iloNode("127.0.0.182", "t-ilo-orphan", "Integrated Lights-Out");
            run(ilo);
            // the handler places the server after it stores the rack topology, so its enclosure,
            // empty until then, enters the rack on the next pass
            run(ilo);
        } finally {
            System.clearProperty("iloDisc_enabled_state");
        }
        // The created server is named "Serv_" plus the server serial from the XML (TSRV0182), and
        // its UUID comes from the XML as well.
        MxNode serv = byName("Serv_TSRV0182");
        assertEquals("Server", serv.getDeviceType());
        assertEquals("182A0E21B7D94F6A8C2E1D0F3B4A5968", serv.getAgentUUID());
        assertEquals(serv.getDeviceKey(), store().getAssociatedDeviceKey(ilo.getDeviceKey(), ILO_LINK));
        MxNode encl = byName("tIloEnc182");
        NodeAssociations servNa = store().getNodeAssociations(serv.getDeviceKey());
        assertEquals(6, servNa.getSlotNumber());
        assertEquals(262, servNa.getMmHeight());
        assertEquals(encl.getDeviceKey(), store().getAssociatedDeviceKey(serv.getDeviceKey(), "ServerToEnclosure"));
        assertEquals(byName("tIloRack182").getDeviceKey(), store().getAssociatedDeviceKey(encl.getDeviceKey(), "EnclosureToRack"));
    }

    @Test
    void serverWhoseEnclosureIsInTheSecondRackBlockIsPlacedInThatEnclosure() throws Exception {
        System.setProperty("iloDisc_enabled_state", "checked");
        try {
            // Unlike the orphan case, one pass is enough here to put the server in the enclosure
            // listed in the second rack block.
            run(iloNode("127.0.0.170", "t-ilo-tworacks", "Integrated Lights-Out"));
        } finally {
            System.clearProperty("iloDisc_enabled_state");
        }
        MxNode serv = byName("Serv_TSRV0170");
        assertEquals(byName("tIloEnc170").getDeviceKey(), store().getAssociatedDeviceKey(serv.getDeviceKey(), "ServerToEnclosure"));
    }

    @Test
    void withIloDiscoveryOffTheServerSerialIsKeptOnTheProcessor() throws Exception {
        // With "unchecked", no server is created; only its serial is recorded.
        System.setProperty("iloDisc_enabled_state", "unchecked");
        MxNode ilo;
        try {
            ilo = iloNode("127.0.0.183", "t-ilo-nouuid", "Integrated Lights-Out");
            run(ilo);
        } finally {
            System.clearProperty("iloDisc_enabled_state");
        }
        MxNode stored = byKey(ilo.getDeviceKey());
        // The server serial is kept as a device property on the processor, under the property name
        // the store supplies, while the processor's own serial becomes TILO0183.
        assertEquals("TSRV0183", stored.getSWAttribute(store().getAssociatedSerialNumberDevicePropertyString()));
        assertEquals("TILO0183", stored.getSerialNumber());
        assertNull(byName("Serv_TSRV0183"));
        // 0 is the key the store returns when there is no associated device.
        assertEquals(0, store().getAssociatedDeviceKey(ilo.getDeviceKey(), ILO_LINK));
    }

    @Test
    void processorThatDoesNotAnswerChangesNothing() throws Exception {
        MxNode server = serverNode("t-ilo-mute-srv");
        MxNode ilo = iloNode("127.0.0.189", "t-ilo-mute", "Integrated Lights-Out");
        linkIlo(ilo, server);
        run(ilo);
        MxNode stored = byKey(ilo.getDeviceKey());
        assertEquals("Integrated Lights-Out", stored.getModel());
        assertEquals("TMUTE", stored.getSerialNumber());
        // The link made before the run survives a processor that does not answer.
        assertEquals(server.getDeviceKey(), store().getAssociatedDeviceKey(ilo.getDeviceKey(), ILO_LINK));
    }

    @Test
    void managementProcessorOfAnotherModelLosesItsIloLinks() throws Exception {
        MxNode server = serverNode("t-riloe-srv");
        // The model is the RILOE one, so the run removes the iLO link that linkIlo made.
        MxNode mp = iloNode("127.0.0.188", "t-riloe-mp", "Remote Insight Lights-Out Edition");
        linkIlo(mp, server);
        run(mp);
        assertEquals(0, store().getAssociatedDeviceKey(mp.getDeviceKey(), ILO_LINK));
    }

    /** A stored management processor with the management processor URL identification gives it. */
    private static MxNode iloNode(String address, String name, String model) throws Exception {
        MxNode node = new MxNode();
        node.setDeviceName(name);
        node.setWorkingAddress(address);
        node.setDeviceType("MgmtProc");
        node.setModel(model);
        // Every node starts with the serial TMUTE, so a test can tell whether the XML replaced it.
        node.setSerialNumber("TMUTE");
        MxNodeController.getDefaultControllerNoEx().addNode(new MxCoreTransaction(), node);
        // The handler fetches the processor XML from this URL, stored under the management
        // processor URL type.
        NodeUrlManager.getDefaultManager().addDeviceUrl(new DeviceUrl(node.getDeviceKey(),
            NodeUrlTypeManager.getDefaultManager().getUrlTypeByRootName("compaq.hmmd.MANAGEMENTPROCESSOR"), "http://" + address + "/"));
        return node;
    }

    private static MxNode serverNode(String name) throws Exception {
        MxNode node = new MxNode();
        node.setDeviceName(name);
        node.setDeviceType("Server");
        MxNodeController.getDefaultControllerNoEx().addNode(new MxCoreTransaction(), node);
        return node;
    }

    private static void linkIlo(MxNode mp, MxNode server) throws Exception {
        // The link is written through the store so that the handler sees it before the run.
        NodeAssociations na = store().getNodeAssociations(mp.getDeviceKey());
        na.setTheAssociation(mp.getDeviceKey(), server.getDeviceKey(), ILO_LINK, true);
        store().update(na);
    }

    private static void run(MxNode node) {
        // The handler is built for the node it then runs on, with null as the second argument.
        new IloAssociationDataHandler(node).getAssociationData(node, null);
    }
}
