package com.hp.mx.core.tools.identification.associations;

import com.hp.mx.core.nodemanager.MxNode;

/**
 * The base of the handlers that read the remote management board (SM2, 1.3.6.1.4.1.232.9) MIB of
 * a management processor, such as RiloeAssociationDataHandler.
 */
public abstract class SnmpSm2MibHandler extends BaseNodeRelationshipHandler {

    public SnmpSm2MibHandler(MxNode d) {
        // The base sets up the device, the store, its associations and the SNMP helper.
        super(d);
    }
}
