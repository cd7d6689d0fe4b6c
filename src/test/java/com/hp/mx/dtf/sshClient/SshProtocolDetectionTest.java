package com.hp.mx.dtf.sshClient;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.MgmtProtoType_t;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.core.tools.identification.SSHProtocolIdentifier;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.DeviceStandIn;

/** SSH detection (SSHProtocolIdentifier) against stand-ins on 127.0.0.130/131; 127.0.0.132 has no SSH. */
class SshProtocolDetectionTest
{
    private static DeviceStandIn shortLine;
    private static DeviceStandIn longLine;

    @BeforeAll
    static void startDevices() throws Exception
    {
        // start throws if a file is bad or if its address or a configured port cannot be bound,
        // and then none of the tests run.
        shortLine = DeviceStandIn.start(new File("src/test/resources/devices/ssh-t-short.dev"));
        longLine = DeviceStandIn.start(new File("src/test/resources/devices/ssh-t-long.dev"));
    }

    @AfterAll
    static void stopDevices()
    {
        shortLine.stop();
        longLine.stop();
    }

    /** Runs SSH detection on a stored node at the address and returns the node as stored after it. */
    private static MxNode detect(String address, boolean hadSsh) throws Exception
    {
        MxNodeController controller = MxNodeController.getDefaultController();
        MxNode node = new MxNode();
        node.setWorkingAddress(address);
        node.setDeviceName("ssh-detect-" + address);
        // Seeds an older SSH entry so the no-SSH test can show that detection clears an existing
        // flag, and not only that it adds none.
        if (hadSsh) {
            node.addProtocolSupport(MgmtProtoType_t.SSH_PROTO, "SSH-1.99-old");
        }
        controller.addNode(new MxCoreTransaction(), node);
        new SSHProtocolIdentifier().identifyNode(node, new DeviceIdentificationData());
        // Reading the node back by its key checks what the controller holds after detection, not
        // just the local object that was passed in.
        return controller.getNodeByKey(node.getDeviceKey());
    }

    @Test
    void deviceWithSshGetsSshSupportWithItsServerString() throws Exception
    {
        MxNode node = detect("127.0.0.130", false);
        assertTrue(node.getIsProtocolSupported(MgmtProtoType_t.SSH_PROTO));
        assertEquals("SSH-2.0-OpenSSH_9.2p1", node.getProtocolVersion(MgmtProtoType_t.SSH_PROTO));
    }

    @Test
    void longServerStringIsCutTo64Characters() throws Exception
    {
        // The expected text is exactly 64 characters and stops mid-word, so a cut at any other
        // length fails this test.
        MxNode node = detect("127.0.0.131", false);
        assertEquals("SSH-2.0-ExampleSSHServer_1.2.3 with a comment that makes this li",
                     node.getProtocolVersion(MgmtProtoType_t.SSH_PROTO));
    }

    @Test
    void deviceWithoutSshLosesIt() throws Exception
    {
        MxNode node = detect("127.0.0.132", true);
        assertFalse(node.getIsProtocolSupported(MgmtProtoType_t.SSH_PROTO));
    }
}
