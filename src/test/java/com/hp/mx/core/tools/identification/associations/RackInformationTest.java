package com.hp.mx.core.tools.identification.associations;

import static com.hp.mx.core.tools.identification.associations.AssocTests.*;
import static org.junit.jupiter.api.Assertions.*;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.MxNode;

import org.junit.jupiter.api.Test;

/** RackEnclosureTopologyHandler.getRackInformation: the rack of an enclosure, found or made by name and id. */
class RackInformationTest {

    private static MxNode enclosure(String name) throws Exception {
        MxNode encl = new MxNode();
        encl.setDeviceName(name);
        encl.setDeviceType("Enclosure");
        MxNodeController.getDefaultControllerNoEx().addNode(new MxCoreTransaction(), encl);
        return encl;
    }

    @Test
    void rackIsFoundOrMadeByIdAndATakenNameGetsTheIdAppended() throws Exception {
        MxNode encl1 = enclosure("riEncl1");
        RackEnclosureTopologyHandler handler = new RackEnclosureTopologyHandler(encl1);
        handler.getRackInformation("ri Rack", "RIUID1", encl1.getDeviceKey());
        MxNode rack = handler.getTheRackDevice();
        assertEquals("ri_Rack", rack.getDeviceName());
        assertEquals("Rack", rack.getDeviceType());
        assertEquals("Rack_RIUID1", rack.getAgentUUID());
        assertTrue(links(encl1).contains(link(encl1, "EnclosureToRack", rack)));

        // the same id finds the same rack, for a second enclosure too
        MxNode encl2 = enclosure("riEncl2");
        RackEnclosureTopologyHandler handler2 = new RackEnclosureTopologyHandler(encl2);
        handler2.getRackInformation("ri Rack", "RIUID1", encl2.getDeviceKey());
        assertEquals(rack.getDeviceKey(), handler2.getTheRackDevice().getDeviceKey());
        assertTrue(links(encl2).contains(link(encl2, "EnclosureToRack", rack)));

        // another rack id under a name that is taken: the id is appended; the enclosure moves
        RackEnclosureTopologyHandler handler3 = new RackEnclosureTopologyHandler(encl2);
        handler3.getRackInformation("ri Rack", "RIUID2", encl2.getDeviceKey());
        MxNode rack2 = handler3.getTheRackDevice();
        assertEquals("ri_Rack_RIUID2", rack2.getDeviceName());
        assertNotEquals(rack.getDeviceKey(), rack2.getDeviceKey());
        assertEquals(rack2.getDeviceKey(), store().getAssociatedDeviceKey(encl2.getDeviceKey(), "EnclosureToRack"));
        assertFalse(links(rack).contains(link(encl2, "EnclosureToRack", rack)));

        // a rack found by its id under a new name is renamed
        new RackEnclosureTopologyHandler(encl1).getRackInformation("ri Rack Renamed", "RIUID1", encl1.getDeviceKey());
        assertEquals("ri_Rack_Renamed", byKey(rack.getDeviceKey()).getDeviceName());
    }
}
