package com.hp.mx.core.tools.identification;

import com.hp.mx.core.controllers.DiscoveryController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.DeviceUrl;
import com.hp.mx.core.nodemanager.MgmtProtoType_t;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeUrlManager;
import com.hp.mx.core.tools.identification.associations.NodeRelationshipRunner;
import com.hp.mx.exceptions.MxException;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

import java.io.PrintStream;
import java.util.Vector;

/**
 * Runs the device identifiers on a node: first the protocol identifiers
 * (SNMP, SSH, then the WBEM check), then the system identifiers (ProLiant,
 * NetServer, system type rules) into one DeviceIdentificationData, whose best
 * result it applies to the node. Its main is the identification start
 * (bin/identify ADDRESS...): it discovers each address and prints the node's
 * identity and associations.
 */
public class IdentificationComponent
{
    public static DebugSubsystem identificationDebug = DebugOutput.getDebugSubsystem("identification",
        "device identification");

    /**
     * This is created lazily under the class lock in getDefaultComponent.
     */
    private static IdentificationComponent myDefaultComponent;

    private BaseIdentifier[] myProtocolIdentifiers;
    private BaseIdentifier[] mySystemIdentifiers;

    private IdentificationComponent()
    {
        // The SNMP identifier runs before the SSH one, and the WBEM check follows both in
        // identifyProtocols.
        myProtocolIdentifiers = new BaseIdentifier[] {
            new SnmpProtocolIdentifier(), new SSHProtocolIdentifier()
        };
        // the ProLiant identifier registers itself with the discovery resolver here
        mySystemIdentifiers = new BaseIdentifier[] {
            new ProliantSnmpIdentifier(), new NetServerSnmpIdentifier(), new SnmpSTMIdentifier()
        };
    }

    /** The component, its identifiers created (so they are registered before the first discovery). */
    public static synchronized IdentificationComponent getDefaultComponent()
    {
        if (myDefaultComponent == null) {
            myDefaultComponent = new IdentificationComponent();
        }
        return myDefaultComponent;
    }

    /** Finds out which management protocols the node answers; each identifier stores the node. */
    public void identifyProtocols(MxNode node)
    {
        // Anything the protocol identifiers add here is discarded. Only what they set on the node
        // counts.
        DeviceIdentificationData unused = new DeviceIdentificationData();
        for (int i = 0; i < myProtocolIdentifiers.length; i++) {
            runIdentifier(myProtocolIdentifiers[i], node, unused);
        }
        // The WBEM check gets its own catch, so a RuntimeException there is logged instead of
        // ending identification.
        try {
            MxWBEMConnect.checkWbemSupport(node);
        } catch (RuntimeException e) {
            identificationDebug.log(5, "WBEM check failed on " + node + ": " + e);
            identificationDebug.exception(e);
        }
    }

    /** Runs the system identifiers and applies their best result to the node (not stored here). */
    public DeviceIdentificationData identifySystem(MxNode node)
    {
        DeviceIdentificationData idData = new DeviceIdentificationData();
        // All system identifiers add to the same data, so their candidates compete in one
        // getBestIdState.
        for (int i = 0; i < mySystemIdentifiers.length; i++) {
            runIdentifier(mySystemIdentifiers[i], node, idData);
        }
        identificationDebug.log(10, "identification of " + node + ": " + idData);
        applyIdentification(node, idData);
        return idData;
    }

    private void runIdentifier(BaseIdentifier identifier, MxNode node, DeviceIdentificationData idData)
    {
        // Only RuntimeException is caught. A failing identifier is logged and the rest still run,
        // while Errors propagate.
        try {
            identifier.identifyNode(node, idData);
        } catch (RuntimeException e) {
            identificationDebug.log(5, identifier.getClass().getName() + " failed on " + node + ": " + e);
            identificationDebug.exception(e);
        }
    }

    /**
     * Gives the node the identity with the highest confidence, and the serial
     * number and OS fields found. After a time-out a guess below confidence 50
     * does not replace a type the node already has.
     */
    public static void applyIdentification(MxNode node, DeviceIdentificationData idData)
    {
        DeviceIdentificationData.IdState best = idData.getBestIdState();
        // A null type or "Unknown" counts as no type.
        boolean knownType = node.getDeviceType() != null && !node.getDeviceType().equals("Unknown");
        // For example, after a time-out a best guess of 30 leaves a node typed "Server" as it is,
        // while 50, or no time-out, replaces it. The serial number and OS fields are applied
        // either way.
        if (best != null && !(idData.getTimeOutOccurred() && best.getConfidence() < 50 && knownType)) {
            node.setDeviceType(best.getType());
            // The sub type is replaced even when the candidate's is null, but the model only when
            // one was found.
            node.setDeviceSubType(best.getSubType());
            if (best.getModel() != null) {
                node.setModel(best.getModel());
            }
        }
        // A field left null in the data leaves the node's value as it is. Only the serial number
        // is trimmed.
        if (idData.getSerialNumber() != null) {
            node.setSerialNumber(idData.getSerialNumber().trim());
        }
        if (idData.getOSName() != null) {
            node.setOSName(idData.getOSName());
        }
        if (idData.getOSType() != null) {
            node.setOSType(idData.getOSType());
        }
        if (idData.getOSVendor() != null) {
            node.setOSVendor(idData.getOSVendor());
        }
        if (idData.getOSVersion() != null) {
            node.setOSVersion(idData.getOSVersion());
        }
        if (idData.getOSDescription() != null) {
            node.setOSDescription(idData.getOSDescription());
        }
    }

    /** Prints the node's identity, one "label: value" a line. */
    public static void printNode(MxNode node, PrintStream out)
    {
        out.println("Node " + node.getWorkingAddress() + " (key " + node.getDeviceKey() + ")");
        out.println("  name:       " + show(node.getDeviceName()));
        out.println("  type:       " + show(node.getDeviceType()));
        out.println("  sub type:   " + show(node.getDeviceSubType()));
        out.println("  model:      " + show(node.getModel()));
        out.println("  serial:     " + show(node.getSerialNumber()));
        out.println("  OS name:    " + show(node.getOSName()));
        out.println("  OS type:    " + show(node.getOSType()));
        out.println("  OS vendor:  " + show(node.getOSVendor()));
        out.println("  OS version: " + show(node.getOSVersion()));
        StringBuffer protocols = new StringBuffer();
        MgmtProtoType_t[] all = { MgmtProtoType_t.SNMP_PROTO, MgmtProtoType_t.SSH_PROTO, MgmtProtoType_t.WBEM_PROTO };
        for (int i = 0; i < all.length; i++) {
            if (node.getIsProtocolSupported(all[i])) {
                // A separator goes before each protocol after the first, as in "SNMP 1.0, SSH".
                protocols.append(protocols.length() == 0 ? "" : ", ").append(all[i].getName());
                String version = node.getProtocolVersion(all[i]);
                if (version != null && version.length() > 0) {
                    protocols.append(" ").append(version);
                }
            }
        }
        out.println("  protocols:  " + (protocols.length() == 0 ? "none" : protocols.toString()));
        // A negative device key is not looked up and prints as no URLs.
        Vector urls = node.getDeviceKey() < 0 ? new Vector() : NodeUrlManager.getDefaultManager().getDeviceUrls(node.getDeviceKey());
        if (urls.isEmpty()) {
            out.println("  URLs:       none");
        }
        for (int i = 0; i < urls.size(); i++) {
            DeviceUrl url = (DeviceUrl) urls.elementAt(i);
            // Link labels are shown in "en".
            out.println("  URL:        " + url.getUrlType().getUrlLinkDisplay("en") + " = " + url.getUrlInfo());
        }
    }

    private static String show(String value)
    {
        return (value == null || value.length() == 0) ? "-" : value;
    }

    /** The identification start: discovers and identifies each address given, then prints each node. */
    public static void main(String[] args)
    {
        if (args.length == 0) {
            System.err.println("usage: identify ADDRESS...");
            // The exit status is 2 for a usage error, 1 if any address failed, and 0 otherwise.
            System.exit(2);
        }
        int failures = 0;
        for (int i = 0; i < args.length; i++) {
            MxNode node = new MxNode();
            node.setWorkingAddress(args[i]);
            try {
                // The node returned may differ from the one built above, and the returned one is
                // printed.
                node = DiscoveryController.getDefaultController().discoverASystem(new MxCoreTransaction(), node, false,
                                                                                  "identify", true);
                printNode(node, System.out);
                NodeRelationshipRunner.printAssociations(node, System.out);
            } catch (MxException e) {
                failures++;
                System.err.println("identify: " + args[i] + ": " + e.getMessage());
            }
            // A blank line follows each address, failed ones included.
            System.out.println();
        }
        System.exit(failures == 0 ? 0 : 1);
    }
}
