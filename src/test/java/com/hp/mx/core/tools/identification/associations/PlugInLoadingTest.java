/*
 * Checks that the default RelationshipsPlugInParser loads every association handler and
 * association type from the plug-in files, and that NodeRelationshipRunner can build each handler
 * by class name. It also checks the order in which the runner returns handlers for a server node.
 * The second test points mx.home at a temporary directory holding broken, nameless, good and
 * non-XML files, reloads, and expects only the good handler to be added. Both tests share the
 * parser singleton, so the second test removes what it added before it finishes.
 */
package com.hp.mx.core.tools.identification.associations;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.mx.core.nodemanager.DeviceAssociationObject;
import com.hp.mx.core.nodemanager.MxNode;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RelationshipsPlugInParser over config/NodeRelationships, and the order the runner runs them in. */
class PlugInLoadingTest {

    /**
     * Plug-in XML for one handler with the device type fixed to Server; the three slots are the
     * handler name, the data handler class and its single association type.
     */
    private static final String HANDLER =
            "<associationHandler><name>%s</name><devicetype>Server</devicetype>"
            + "<associationdatahandler>%s</associationdatahandler>"
            + "<associationtypelist><associationtype>%s</associationtype></associationtypelist></associationHandler>";

    @Test
    void thePlugInFilesNameEveryHandlerAndTheTypesItMakes() throws Exception {
        RelationshipsPlugInParser parser = RelationshipsPlugInParser.getDefaultManager();
        // The test reads this table before reloading and checks it afterwards, so it relies on
        // loadPlugInFiles filling the same table rather than a new one.
        Hashtable handlers = parser.getRelationshipTypeDataHandlers();
        // Each row holds the plug-in name, the handler's simple class name (checked with the
        // parser's package prepended) and the product type the plug-in declares.
        String[][] expected = {
            {"RackEnclosureTopology", "RackEnclosureTopologyHandler", "Enclosure"},
            {"EClassServerBlade", "EClassServerHandler", "Server"},
            {"PClassServerBlade", "PClassServerHandler", "Server"},
            {"EClassIntegratedAdministrator", "PbleClassAssociationDataHandler", "MgmtProc"},
            {"SwitchBlade", "SwitchAssociationDataHandler", "Switch"},
            {"Riloe", "RiloeAssociationDataHandler", "MgmtProc"},
            {"Ilo", "IloAssociationDataHandler", "MgmtProc"},
            {"Desktop", "DesktopAssociationDataHandler", "Desktop"}};
        for (String[] e : expected) {
            DeviceAssociationObject dao = (DeviceAssociationObject) handlers.get(e[0]);
            assertNotNull(dao, e[0]);
            assertEquals(RelationshipsPlugInParser.class.getPackageName() + "." + e[1], dao.getHandlerName());
            assertEquals(e[2], dao.getProductType());
            // makeHandler builds the handler from its stored class name for a node; a non-null
            // result shows that the named class can be instantiated.
            assertNotNull(NodeRelationshipRunner.makeHandler(dao.getHandlerName(), new MxNode()), e[1]);
        }
        // The association types the plug-ins list are registered separately from the handlers,
        // keyed by type name.
        for (String type : new String[] {"EnclosureToRack", "ServerToEnclosure", "MgmtProcToServer_Ia", "MgmtProcToEnclosure",
                "SwitchToEnclosure", "MgmtProcToServer_Rib", "MgmtProcToServer_Rcc", "MgmtProcToServer_Ilo",
                "MgmtProcToDesktop_Ia", "DesktopToEnclosure"}) {
            assertTrue(parser.getRelationshipTypes().containsKey(type), type);
        }

        // a server's own handlers run after the others, which only clear what they made
        MxNode server = new MxNode();
        server.setDeviceType("Server");
        // The runner returns every loaded handler, not only those for the node's device type,
        // which is why the sizes must match.
        Vector order = NodeRelationshipRunner.getHandlerObjects(server);
        assertEquals(handlers.size(), order.size());
        for (int i = 0; i < order.size(); i++) {
            boolean own = "Server".equals(((DeviceAssociationObject) order.elementAt(i)).getProductType());
            // Only the last two entries may be Server handlers (EClassServerBlade and
            // PClassServerBlade); for example, with eight loaded, exactly indices 6 and 7 pass as
            // own.
            assertEquals(i >= order.size() - 2, own);
        }
    }

    @Test
    void brokenOrNamelessFilesAreSkippedWithoutLosingTheOthers(@TempDir File home) throws Exception {
        RelationshipsPlugInParser parser = RelationshipsPlugInParser.getDefaultManager();
        Hashtable handlers = parser.getRelationshipTypeDataHandlers();
        // This is the baseline count, so the final size shows exactly how many handlers the reload
        // added.
        int loaded = handlers.size();
        File dir = new File(home, "config/NodeRelationships");
        dir.mkdirs();
        // The file stops mid-element, so it is not well-formed and TestBroken must not appear.
        Files.writeString(new File(dir, "a-broken.xml").toPath(), "<plugins><associationHandler><name>TestBroken</name>");
        // The first handler loses its name element, and the valid handler after it in the same
        // file must also be missing; the whole file is dropped, not just the nameless entry.
        Files.writeString(new File(dir, "b-nameless.xml").toPath(), "<plugins>"
                + String.format(HANDLER, "", "x.Nameless", "TestNamelessLink").replace("<name></name>", "")
                + String.format(HANDLER, "TestAfterNameless", "x.After", "TestAfterLink") + "</plugins>");
        Files.writeString(new File(dir, "c-good.xml").toPath(), "<plugins>"
                + String.format(HANDLER, "TestGood", "x.Good", "TestGoodLink") + "</plugins>");
        // This text is a valid handler, but the file does not end in .xml, so it must not be read.
        Files.writeString(new File(dir, "notes.txt").toPath(), String.format(HANDLER, "TestText", "x.Text", "TestTextLink"));

        String realHome = System.getProperty("mx.home");
        // loadPlugInFiles looks for config/NodeRelationships under mx.home, and the real value is
        // restored in finally even if loading throws.
        System.setProperty("mx.home", home.getPath());
        try {
            parser.loadPlugInFiles();
        } finally {
            System.setProperty("mx.home", realHome);
        }
        try {
            assertEquals("x.Good", ((DeviceAssociationObject) handlers.get("TestGood")).getHandlerName());
            assertTrue(parser.getRelationshipTypes().containsKey("TestGoodLink"));
            for (String gone : List.of("TestBroken", "TestAfterNameless", "TestText")) {
                assertFalse(handlers.containsKey(gone), gone);
            }
            // The count grows by one (TestGood only), and a default handler is still present, so
            // skipped files do not wipe what was already loaded.
            assertEquals(loaded + 1, handlers.size());
            assertNotNull(handlers.get("EClassServerBlade"));
        } finally {
            // The parser is a shared singleton, so the test entries are removed to keep them out
            // of other tests.
            handlers.remove("TestGood");
            parser.getRelationshipTypes().remove("TestGoodLink");
        }
    }
}
