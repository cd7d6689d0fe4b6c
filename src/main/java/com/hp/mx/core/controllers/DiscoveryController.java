package com.hp.mx.core.controllers;

import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.daemon.MxInvalidTransactionException;
import com.hp.mx.core.nodemanager.MgmtProtoType_t;
import com.hp.mx.core.nodemanager.MxDuplicateNodeException;
import com.hp.mx.core.nodemanager.MxInvalidIPAddressException;
import com.hp.mx.core.nodemanager.MxInvalidNodeNameException;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.nodemanager.NodeUrlTypeManager;
import com.hp.mx.core.objectmodel.MxObjectPersistenceException;
import com.hp.mx.core.tools.discovery.DiscoverySystemResolver;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.core.tools.identification.IdentificationComponent;
import com.hp.mx.core.tools.identification.systypmgr.STMUtil;
import com.hp.mx.core.tools.identification.associations.NodeRelationshipRunner;
import com.hp.mx.exceptions.MxException;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Discovers systems: puts the node for an address in the store, resolves its
 * identity, identifies it and stores the result.
 */
public class DiscoveryController
{
    private static DiscoveryController myDefaultController;
    private static DebugSubsystem myDebug = DebugOutput.getDebugSubsystem("discovery", "system discovery");

    private DiscoveryController()
    {
    }

    /**
     * Created on the first call; synchronized so concurrent first calls share one instance.
     */
    public static synchronized DiscoveryController getDefaultController()
    {
        if (myDefaultController == null) {
            myDefaultController = new DiscoveryController();
        }
        return myDefaultController;
    }

    /**
     * Discovers the system at the node's working address and returns the
     * stored node that stands for it. A node without a key is looked up by
     * its address and added when there is none. The node is marked pending
     * while this runs; a node already pending is returned as it is (a
     * discovery of it is running). It is resolved through the discovery
     * resolver, its protocols and identity are found and stored; if SNMP
     * came up only now, it is resolved again (the GUID is read over SNMP).
     * rediscover and source are logged; runHandlers also runs the
     * association handlers on it.
     */
    public MxNode discoverASystem(MxCoreTransaction transaction, MxNode node, boolean rediscover, String source,
                                  boolean runHandlers)
        throws MxInvalidIPAddressException, MxInvalidTransactionException, MxInvalidNodeNameException
    {
        // Both checks run before the store is read or written.
        if (transaction == null) {
            throw new MxInvalidTransactionException("No transaction given");
        }
        String address = node.getWorkingAddress();
        if (address == null || address.trim().length() == 0) {
            throw new MxInvalidIPAddressException("No address to discover for " + node);
        }
        try {
            // The address must resolve, as a literal or through a name lookup that may wait on
            // DNS; otherwise nothing is stored.
            InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new MxInvalidIPAddressException("Unknown host " + address);
        }
        // The flag is set below for the whole run and cleared in the finally, so a second call on
        // the same node object returns at once.
        if (node.isDevicePending()) {
            myDebug.log(10, "discovery of " + node + " runs already");
            return node;
        }
        myDebug.log(10, (rediscover ? "rediscovering " : "discovering ") + address + " (" + source + ")");
        MxNodeController controller = MxNodeController.getDefaultController();
        IdentificationComponent identification = IdentificationComponent.getDefaultComponent();

        // A key below 0 means not stored yet. A stored node found by name or address is reused
        // with this address; otherwise the node is added.
        if (node.getDeviceKey() < 0) {
            MxNode stored = null;
            try {
                stored = controller.getNodeByNodeOrHostName(address, true);
            } catch (MxUndefinedNodeException e) {
                stored = null;
            }
            if (stored != null) {
                stored.setWorkingAddress(address);
                // The stored copy's flag is cleared here and set again for this run before the
                // resolve.
                stored.setDevicePending(false);
                node = stored;
            } else {
                try {
                    controller.addNode(transaction, node);
                } catch (MxDuplicateNodeException e) {
                    // A duplicate name becomes the declared MxInvalidNodeNameException; a store
                    // failure becomes an unchecked IllegalStateException.
                    throw new MxInvalidNodeNameException(e.getMessage());
                } catch (MxObjectPersistenceException e) {
                    throw new IllegalStateException(e.getMessage());
                }
            }
        }

        DeviceIdentificationData idData;
        // Read before identifyProtocols, so the second resolve runs only when SNMP turns up in
        // this run.
        boolean hadSnmp = node.getIsProtocolSupported(MgmtProtoType_t.SNMP_PROTO);
        node.setDevicePending(true);
        // Pending is stored before the long steps; the finally clears and stores it even when they
        // throw.
        store(transaction, node);
        try {
            // May return another stored node with the same GUID; from here on that node is the one
            // changed and returned.
            node = resolve(transaction, node);
            identification.identifyProtocols(node);
            if (!hadSnmp && node.getIsProtocolSupported(MgmtProtoType_t.SNMP_PROTO)) {
                node = resolve(transaction, node);
            }
            idData = identification.identifySystem(node);
            // A null model matches nothing; the match ignores case.
            String model = node.getModel() == null ? "" : node.getModel().toLowerCase();
            if ("MgmtProc".equals(node.getDeviceType()) && (model.indexOf("integrated lights-out") != -1
                    || model.indexOf("remote insight lights-out edition ii") != -1)) {
                // the link under which IloAssociationDataHandler asks the processor for its XML
                STMUtil.addUrl(node, "/", NodeUrlTypeManager.MGMT_PROC_URL_TYPE);
            }
        } finally {
            // Clears the flag on the node resolve returned, which may not be the one passed in.
            node.setDevicePending(false);
            store(transaction, node);
        }
        // Handlers run only after the cleared flag is stored, and only when identification
        // finished without throwing.
        if (runHandlers) {
            NodeRelationshipRunner.runHandlers(node, idData);
        }
        return node;
    }

    /**
     * The node the resolver says stands for this system. When that is another
     * stored node (same GUID), it takes over this node's address and this
     * node is removed.
     */
    private MxNode resolve(MxCoreTransaction transaction, MxNode node) throws MxInvalidTransactionException
    {
        // Keeps node when the resolver gives nothing, the same object or the same key; a distinct
        // object with the same key only lends its agent UUID. Example: node key 12, resolver
        // returns key 7: key 7 takes the working address, row 12 is deleted, key 7 is returned.
        MxNode resolved = DiscoverySystemResolver.resolveSystem(node);
        if (resolved == null || resolved == node || resolved.getDeviceKey() == node.getDeviceKey()) {
            if (resolved != null && resolved != node) {
                node.setAgentUUID(resolved.getAgentUUID());
            }
            return node;
        }
        myDebug.log(10, "node " + node + " is the system of node " + resolved);
        resolved.setWorkingAddress(node.getWorkingAddress());
        resolved.setDevicePending(true);
        try {
            // An unstored resolved node takes this node's key, so the existing row is reused
            // instead of deleted.
            if (resolved.getDeviceKey() < 0) {
                resolved.setDeviceKey(node.getDeviceKey());
            } else if (node.getDeviceKey() >= 0) {
                MxNodeController.getDefaultController().deleteNode(transaction, node);
            }
        } catch (MxObjectPersistenceException e) {
            // A failed delete is only logged; the resolved node is still stored.
            myDebug.exception(e);
        }
        store(transaction, resolved);
        return resolved;
    }

    /**
     * Stores with checkName false. Only transaction errors reach the caller; an unknown node, a
     * duplicate name or a persistence error is logged and discovery goes on.
     */
    private void store(MxCoreTransaction transaction, MxNode node) throws MxInvalidTransactionException
    {
        try {
            MxNodeController.getDefaultController().modifyNode(transaction, node, false);
        } catch (MxInvalidTransactionException e) {
            throw e;
        } catch (MxException e) {
            myDebug.log(5, "cannot store " + node + ": " + e.getMessage());
        }
    }
}
