// STAND-IN (stubs/): answers for the managed devices, which this machine lacks; see the class comment.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * STAND-IN for real managed devices (servers, management processors, switches, desktops):
 * these hosts are not available here, so this program answers for each sample device on
 * its own loopback address, from one data file (.dev) per device and nothing else:
 * SNMP v2c GET/GETNEXT on UDP 161 (SNMP4J), an SSH identification line on TCP 22,
 * HTTP GET of files on TCP 80 and CIM-XML EnumerateInstances over HTTP on TCP 5988.
 * Only the services a file configures are started.
 *
 * Data file (UTF-8, '#' starts a comment line):
 *   address 127.0.0.2                    the address the device answers on (required)
 *   community public                     accepted SNMP v2c community (repeatable; default public)
 *   ssh SSH-2.0-OpenSSH_9.2p1            TCP 22: sends this line, then closes
 *   http /xmldata?item=All ilo.xml       TCP 80: GET of that exact path+query gives that file
 *                                        (beside the .dev) as text/xml; 404 otherwise
 *   wbem root/cimv2 CLASS Name=Value     TCP 5988: EnumerateInstances of CLASS in that namespace
 *                                        answers one instance with the class's properties
 *                                        (repeatable); an unknown namespace or class answers
 *                                        CIM error 3 / 5
 *   1.3.6.1.2.1.1.5.0 s some text        SNMP object: OID TYPE VALUE; s text, x hex octets
 *                                        ("00 0A FF"), i Integer32, u Gauge32, c Counter32,
 *                                        t TimeTicks, o object id, a IpAddress
 * A request with another community gets no answer at all.
 *
 * Run: bin/devices [FILE.dev...] (default stubs/devices/*.dev); tests call start(File) / stop().
 */
public class DeviceStandIn implements CommandResponder
{
    private File myFile;
    private String myAddress;
    private Vector myCommunities = new Vector();
    private TreeMap myObjects = new TreeMap();          // OID -> Variable, in OID order
    private String mySshLine;
    private Hashtable myHttpFiles = new Hashtable();     // "path?query" -> File
    private Vector myWbemLines = new Vector();           // String[] {namespace, class, name, value}

    private Snmp mySnmp;
    private ServerSocket mySshSocket;
    private HttpServer myHttpServer;
    private HttpServer myCimServer;
    private Vector myServices = new Vector();

    private DeviceStandIn(File devFile)
    {
        myFile = devFile;
    }

    /** Reads the data file and starts the services it configures on its address. */
    public static DeviceStandIn start(File devFile) throws IOException
    {
        DeviceStandIn device = new DeviceStandIn(devFile);
        device.readFile();
        try {
            device.startServices();
        } catch (IOException e) {
            device.stop();
            throw new IOException(devFile + " (" + device.myAddress + "): " + e.getMessage(), e);
        }
        return device;
    }

    /** Stops every service of this device. */
    public void stop()
    {
        if (mySnmp != null) {
            try {
                mySnmp.close();
            } catch (IOException e) {
                // already closed
            }
            mySnmp = null;
        }
        if (mySshSocket != null) {
            try {
                mySshSocket.close();
            } catch (IOException e) {
                // already closed
            }
            mySshSocket = null;
        }
        if (myHttpServer != null) {
            myHttpServer.stop(0);
            myHttpServer = null;
        }
        if (myCimServer != null) {
            myCimServer.stop(0);
            myCimServer = null;
        }
    }

    public String getAddress()
    {
        return myAddress;
    }

    /** One line naming the device and its services. */
    public String describe()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(myAddress).append("  ").append(myFile.getName()).append(":");
        for (Iterator it = myServices.iterator(); it.hasNext();) {
            buf.append(' ').append(it.next());
        }
        if (myServices.isEmpty()) {
            buf.append(" (no services)");
        }
        return buf.toString();
    }

    // ------------------------------------------------------------------ data file

    private void readFile() throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(myFile), StandardCharsets.UTF_8));
        try {
            String line;
            int lineNo = 0;
            while ((line = in.readLine()) != null) {
                lineNo++;
                String trimmed = line.trim();
                if (trimmed.length() == 0 || trimmed.startsWith("#")) {
                    continue;
                }
                try {
                    readLine(trimmed);
                } catch (RuntimeException e) {
                    throw new IOException(myFile + ":" + lineNo + ": " + e.getMessage() + ": " + trimmed);
                }
            }
        } finally {
            in.close();
        }
        if (myAddress == null) {
            throw new IOException(myFile + ": no address line");
        }
        if (myCommunities.isEmpty()) {
            myCommunities.addElement("public");
        }
    }

    private void readLine(String line)
    {
        String[] parts = line.split("\\s+", 2);
        String key = parts[0];
        String rest = parts.length > 1 ? parts[1] : "";
        if (Character.isDigit(key.charAt(0)) || key.startsWith(".")) {
            String[] typeValue = rest.split(" ", 2);
            if (typeValue[0].length() == 0) {
                throw new IllegalArgumentException("no type");
            }
            OID oid = new OID(key.startsWith(".") ? key.substring(1) : key);
            myObjects.put(oid, toVariable(typeValue[0], typeValue.length > 1 ? typeValue[1] : ""));
        } else if (key.equals("address")) {
            myAddress = rest.trim();
        } else if (key.equals("community")) {
            myCommunities.addElement(rest.trim());
        } else if (key.equals("ssh")) {
            mySshLine = rest;
        } else if (key.equals("http")) {
            String[] pathFile = rest.trim().split("\\s+", 2);
            if (pathFile.length < 2) {
                throw new IllegalArgumentException("http needs a path and a file");
            }
            myHttpFiles.put(pathFile[0], new File(myFile.getAbsoluteFile().getParentFile(), pathFile[1].trim()));
        } else if (key.equals("wbem")) {
            String[] w = rest.trim().split("\\s+", 3);
            int eq = (w.length == 3) ? w[2].indexOf('=') : -1;
            if (eq <= 0) {
                throw new IllegalArgumentException("wbem needs NAMESPACE CLASS Name=Value");
            }
            myWbemLines.addElement(new String[] {w[0], w[1], w[2].substring(0, eq).trim(), w[2].substring(eq + 1)});
        } else {
            throw new IllegalArgumentException("unknown line");
        }
    }

    private static Variable toVariable(String type, String value)
    {
        if (type.equals("s")) {
            return new OctetString(value.getBytes(StandardCharsets.UTF_8));
        }
        String v = value.trim();
        if (type.equals("x")) {
            String hex = v.replaceAll("\\s+", "");
            if (hex.length() % 2 != 0) {
                throw new IllegalArgumentException("odd number of hex digits");
            }
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return new OctetString(bytes);
        }
        if (type.equals("i")) {
            return new Integer32(Integer.parseInt(v));
        }
        if (type.equals("u")) {
            return new Gauge32(Long.parseLong(v));
        }
        if (type.equals("c")) {
            return new Counter32(Long.parseLong(v));
        }
        if (type.equals("t")) {
            return new TimeTicks(Long.parseLong(v));
        }
        if (type.equals("o")) {
            return new OID(v.startsWith(".") ? v.substring(1) : v);
        }
        if (type.equals("a")) {
            IpAddress ip = new IpAddress();
            if (!ip.parseAddress(v)) {
                throw new IllegalArgumentException("bad IP address");
            }
            return ip;
        }
        throw new IllegalArgumentException("unknown type " + type);
    }

    // ------------------------------------------------------------------ services

    private void startServices() throws IOException
    {
        InetAddress address = InetAddress.getByName(myAddress);
        if (!myObjects.isEmpty()) {
            DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(address, 161));
            mySnmp = new Snmp(transport);
            mySnmp.addCommandResponder(this);
            mySnmp.listen();
            myServices.addElement("snmp/161 (" + myObjects.size() + " objects)");
        }
        if (mySshLine != null) {
            mySshSocket = new ServerSocket();
            mySshSocket.setReuseAddress(true);
            mySshSocket.bind(new InetSocketAddress(address, 22));
            Thread t = new Thread(new Runnable() {
                public void run()
                {
                    serveSsh(mySshSocket);
                }
            }, "standin-ssh-" + myAddress);
            t.setDaemon(true);
            t.start();
            myServices.addElement("ssh/22");
        }
        if (!myHttpFiles.isEmpty()) {
            myHttpServer = HttpServer.create(new InetSocketAddress(address, 80), 0);
            myHttpServer.createContext("/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException
                {
                    serveHttp(exchange);
                }
            });
            myHttpServer.start();
            myServices.addElement("http/80 (" + myHttpFiles.size() + " files)");
        }
        if (!myWbemLines.isEmpty()) {
            myCimServer = HttpServer.create(new InetSocketAddress(address, 5988), 0);
            myCimServer.createContext("/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException
                {
                    serveCim(exchange);
                }
            });
            myCimServer.start();
            myServices.addElement("wbem/5988");
        }
    }

    /** SNMP: GET and GETNEXT from the objects, v2c, configured communities only. */
    public void processPdu(CommandResponderEvent event)
    {
        PDU request = event.getPDU();
        // SNMP v1 and v3 requests are dropped here without a reply.
        if (request == null || event.getMessageProcessingModel() != MessageProcessingModel.MPv2c) {
            return;
        }
        String community = new String(event.getSecurityName(), StandardCharsets.UTF_8);
        if (!myCommunities.contains(community)) {
            return; // a wrong community gets no answer
        }
        // Only GET and GETNEXT are answered here. GETBULK and SET get no reply at all, so the
        // caller sees a timeout, whereas a real v2c agent answers GETBULK and at least returns an
        // error for SET.
        if (request.getType() != PDU.GET && request.getType() != PDU.GETNEXT) {
            return;
        }
        PDU response = new PDU();
        response.setType(PDU.RESPONSE);
        response.setRequestID(request.getRequestID());
        List asked = request.getVariableBindings();
        for (int i = 0; i < asked.size(); i++) {
            OID oid = ((VariableBinding) asked.get(i)).getOid();
            if (request.getType() == PDU.GET) {
                Variable value = (Variable) myObjects.get(oid);
                // Any OID missing from the file gives noSuchObject here. A real agent (RFC 3416)
                // gives noSuchInstance instead when the object type exists but that instance does
                // not.
                response.add(new VariableBinding(oid, value != null ? value : Null.noSuchObject));
            } else {
                OID next = (OID) myObjects.higherKey(oid);
                if (next == null) {
                    response.add(new VariableBinding(oid, Null.endOfMibView));
                } else {
                    response.add(new VariableBinding(next, (Variable) myObjects.get(next)));
                }
            }
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(),
                response, event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
            event.setProcessed(true);
        } catch (MessageException e) {
            System.err.println(myAddress + " snmp: " + e);
        }
    }

    private void serveSsh(ServerSocket server)
    {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                try {
                    OutputStream out = s.getOutputStream();
                    out.write((mySshLine + "\r\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } finally {
                    s.close();
                }
            } catch (IOException e) {
                // closed by stop(), or the client went away
            }
        }
    }

    private void serveHttp(HttpExchange exchange) throws IOException
    {
        try {
            String target = exchange.getRequestURI().getRawPath();
            if (exchange.getRequestURI().getRawQuery() != null) {
                target = target + "?" + exchange.getRequestURI().getRawQuery();
            }
            File file = (File) myHttpFiles.get(target);
            // HEAD gets 404 here even for a configured path, whereas a real web server answers
            // HEAD like GET but without a body.
            if (!"GET".equals(exchange.getRequestMethod()) || file == null || !file.isFile()) {
                send(exchange, 404, "text/plain", ("not found: " + target + "\n").getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, "text/xml", readAll(new FileInputStream(file)));
        } finally {
            exchange.close();
        }
    }

    /** CIM-XML (DSP0200): an EnumerateInstances call answered from the wbem lines. */
    private void serveCim(HttpExchange exchange) throws IOException
    {
        try {
            // Only POST is accepted here; M-POST, which CIM-XML over HTTP also defines, gets 405.
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "POST only\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The Authorization header is never checked, so any user and password, or none, gets
            // the answer. A real CIM server rejects bad credentials with HTTP 401.
            byte[] body = readAll(exchange.getRequestBody());
            Element call;
            String messageId;
            try {
                SAXBuilder builder = new SAXBuilder();
                builder.setEntityResolver(new EntityResolver() {
                    public InputSource resolveEntity(String publicId, String systemId)
                    {
                        return new InputSource(new StringReader(""));
                    }
                });
                Document doc = builder.build(new StringReader(new String(body, StandardCharsets.UTF_8)));
                Element message = doc.getRootElement().getChild("MESSAGE");
                Element simpleReq = (message == null) ? null : message.getChild("SIMPLEREQ");
                call = (simpleReq == null) ? null : simpleReq.getChild("IMETHODCALL");
                messageId = (message == null) ? null : message.getAttributeValue("ID");
            } catch (JDOMException e) {
                call = null;
                messageId = null;
            }
            if (call == null) {
                send(exchange, 400, "text/plain", "not a CIM-XML intrinsic method call\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String method = call.getAttributeValue("NAME");
            String namespace = getNamespace(call);
            String className = getClassName(call);

            Element response = new Element("IMETHODRESPONSE");
            response.setAttribute("NAME", method == null ? "" : method);
            if (!"EnumerateInstances".equals(method)) {
                // Any intrinsic method other than EnumerateInstances, such as GetClass or
                // EnumerateInstanceNames, gets CIM_ERR_NOT_SUPPORTED here, whereas a real CIM
                // server carries them out.
                response.addContent(cimError(7, "CIM_ERR_NOT_SUPPORTED"));
            } else if (!knowsNamespace(namespace)) {
                response.addContent(cimError(3, "CIM_ERR_INVALID_NAMESPACE"));
            } else if (className == null || !knowsClass(namespace, className)) {
                response.addContent(cimError(5, "CIM_ERR_INVALID_CLASS"));
            } else {
                Element returnValue = new Element("IRETURNVALUE");
                // Each known class answers with exactly one instance that holds every wbem line
                // for it, and every property is sent with TYPE string. A real CIM server returns
                // each instance of the class, with each property's declared type.
                returnValue.addContent(namedInstance(namespace, className));
                response.addContent(returnValue);
            }
            Element cim = new Element("CIM");
            cim.setAttribute("CIMVERSION", "2.0");
            cim.setAttribute("DTDVERSION", "2.0");
            Element message = new Element("MESSAGE");
            message.setAttribute("ID", messageId == null ? "1" : messageId);
            message.setAttribute("PROTOCOLVERSION", "1.0");
            Element simpleRsp = new Element("SIMPLERSP");
            simpleRsp.addContent(response);
            message.addContent(simpleRsp);
            cim.addContent(message);
            byte[] xml = new XMLOutputter(Format.getRawFormat().setEncoding("UTF-8")).outputString(new Document(cim))
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("CIMOperation", "MethodResponse");
            send(exchange, 200, "application/xml; charset=\"utf-8\"", xml);
        } finally {
            exchange.close();
        }
    }

    private static String getNamespace(Element call)
    {
        Element path = call.getChild("LOCALNAMESPACEPATH");
        if (path == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        for (Iterator it = path.getChildren("NAMESPACE").iterator(); it.hasNext();) {
            if (buf.length() > 0) {
                buf.append('/');
            }
            buf.append(((Element) it.next()).getAttributeValue("NAME"));
        }
        return buf.toString();
    }

    private static String getClassName(Element call)
    {
        for (Iterator it = call.getChildren("IPARAMVALUE").iterator(); it.hasNext();) {
            Element param = (Element) it.next();
            if ("ClassName".equalsIgnoreCase(param.getAttributeValue("NAME")) && param.getChild("CLASSNAME") != null) {
                return param.getChild("CLASSNAME").getAttributeValue("NAME");
            }
        }
        return null;
    }

    private boolean knowsNamespace(String namespace)
    {
        for (Iterator it = myWbemLines.iterator(); it.hasNext();) {
            if (((String[]) it.next())[0].equalsIgnoreCase(namespace)) {
                return true;
            }
        }
        return false;
    }

    private boolean knowsClass(String namespace, String className)
    {
        for (Iterator it = myWbemLines.iterator(); it.hasNext();) {
            String[] w = (String[]) it.next();
            if (w[0].equalsIgnoreCase(namespace) && w[1].equalsIgnoreCase(className)) {
                return true;
            }
        }
        return false;
    }

    private Element namedInstance(String namespace, String className)
    {
        Element named = new Element("VALUE.NAMEDINSTANCE");
        Element name = new Element("INSTANCENAME");
        name.setAttribute("CLASSNAME", className);
        Element instance = new Element("INSTANCE");
        instance.setAttribute("CLASSNAME", className);
        for (Iterator it = myWbemLines.iterator(); it.hasNext();) {
            String[] w = (String[]) it.next();
            if (w[0].equalsIgnoreCase(namespace) && w[1].equalsIgnoreCase(className)) {
                Element property = new Element("PROPERTY");
                property.setAttribute("NAME", w[2]);
                property.setAttribute("TYPE", "string");
                property.addContent(new Element("VALUE").setText(w[3]));
                instance.addContent(property);
            }
        }
        named.addContent(name);
        named.addContent(instance);
        return named;
    }

    private static Element cimError(int code, String description)
    {
        Element error = new Element("ERROR");
        error.setAttribute("CODE", String.valueOf(code));
        error.setAttribute("DESCRIPTION", description);
        return error;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            return buf.toByteArray();
        } finally {
            in.close();
        }
    }

    // ------------------------------------------------------------------ program

    /** Starts the devices of the given .dev files (default: stubs/devices/*.dev) and runs until killed. */
    public static void main(String[] args) throws InterruptedException
    {
        Vector files = new Vector();
        for (int i = 0; i < args.length; i++) {
            files.addElement(new File(args[i]));
        }
        if (files.isEmpty()) {
            File dir = new File(System.getProperty("mx.home", "."), "stubs/devices");
            File[] found = dir.listFiles();
            if (found != null) {
                Arrays.sort(found);
                for (int i = 0; i < found.length; i++) {
                    if (found[i].getName().endsWith(".dev")) {
                        files.addElement(found[i]);
                    }
                }
            }
        }
        int started = 0;
        for (Iterator it = files.iterator(); it.hasNext();) {
            File file = (File) it.next();
            try {
                DeviceStandIn device = start(file);
                System.out.println(device.describe());
                started++;
            } catch (IOException e) {
                System.err.println("not started: " + e.getMessage());
            }
        }
        System.out.flush();
        if (started == 0) {
            System.err.println("no device started");
            System.exit(1);
        }
        Thread.sleep(Long.MAX_VALUE);
    }
}
