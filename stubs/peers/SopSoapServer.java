/*
 * Stand-in peer: the SignOnPhone SOAP server ("JobProcessingService.asmx") that the online jobs
 * talk to, which can't be had here. Own code, written from what SOPOnlineCommunication,
 * WebService and the result classes (GetVersionResult, GetTokenLengthTaskResult,
 * GetSignTaskResult, SetSignTaskResultResult, CancelTaskResult) send and parse. JDK only
 * (com.sun.net.httpserver, javax.xml DOM), listening on 127.0.0.1 alone.
 *
 * - GET <path>.xml serves the customer mapping file given with --mapping ("{base}" in it is
 *   replaced by this server's http://127.0.0.1:<port>/ address); GET .../SopMapping/<path>
 *   serves that file from the logo folder (--logos, default: the mapping's folder).
 * - POST (any path) answers the SOAP 1.1/1.2 calls GetVersion_v1, GetTokenLength_v1,
 *   GetSignTask_V1/V2, SetSignTaskResult_V1/V2 and CancelTask_V1 in the namespace
 *   http://www.evberel.com/SignOnPhoneServer/, .NET style: <M>Response/<M>Result holding
 *   Success and Result, or Error{Code,Message}.
 * - Tasks come from the --tokens file, one line per token:
 *     token;background image;x,y,width,height;binding XML;certificate[;option...]
 *   paths relative to the tokens file; options: documentArea=x,y,width,height, positioning=<n>
 *   (SigPositioningType ordinal), text:<Caption>=<Text>. A task is Active until a result is set
 *   (then InactiveAccepted) or it is cancelled (then InactiveRejected). Unknown tokens get
 *   ERR0002 (no task found), a result for a finished task ERR0005, one with other creation
 *   ticks ERR0007. IsLicensed is always false: this stand-in licenses nothing.
 * - Each received result is written to the --out folder: result-<token>-<n>.xml (the encrypted
 *   signature data container, the signature rectangle, the device information and the image as
 *   Base64) and result-<token>-<n>.png (the signature image).
 * - --user/--password make the SOAP calls ask for HTTP Basic authentication (401 otherwise);
 *   the mapping and logos are served without, as the app fetches them without a login.
 *
 * Run: java -cp target/classes peers.SopSoapServer --port 8095 --tokens tokens.txt
 *          --mapping mapping.xml --out sop-results [--version 6.5.0.0] [--user u --password p]
 */
package peers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SopSoapServer {
    public static final String NAMESPACE = "http://www.evberel.com/SignOnPhoneServer/";
    static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    /** .NET ticks (100 ns since 0001-01-01) at the Unix epoch. */
    static final long TICKS_AT_EPOCH = 621355968000000000L;

    public enum TaskState { Active, InactiveAccepted, InactiveRejected }

    /** One sign task, made from the files given for its token. */
    public static class Task {
        public final String token;
        public final String backgroundImageBase64;
        public final int[] signingArea;
        public final String bindingXml;
        public final String certificateBase64;
        public int[] documentArea;
        public String positioning;
        public final Map<String, String> texts = new LinkedHashMap<String, String>();
        public final long creationTicks;
        public TaskState state = TaskState.Active;
        int results = 0;

        public Task(String token, byte[] backgroundImage, int[] signingArea, String bindingXml, byte[] certificate) {
            this.token = token;
            this.backgroundImageBase64 = Base64.getEncoder().encodeToString(backgroundImage);
            this.signingArea = signingArea;
            this.bindingXml = bindingXml;
            this.certificateBase64 = certificateBase64(certificate);
            this.creationTicks = System.currentTimeMillis() * 10000L + TICKS_AT_EPOCH;
        }
    }

    private final Map<String, Task> tasks;
    private final File outDir;
    private final HttpServer server;
    private File mappingFile;
    private File logoDir;
    private String version = "6.5.0.0";
    private String basicAuth;

    /**
     * @param port the port on 127.0.0.1; 0 picks a free one (see getPort)
     * @param tasks the tasks by token
     * @param outDir the folder the received results are written to
     */
    public SopSoapServer(int port, Map<String, Task> tasks, File outDir) throws IOException {
        this.tasks = tasks;
        this.outDir = outDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /** Serves the mapping file (GET *.xml) and the logos under SopMapping/ from logoDir (null: the mapping's folder). */
    public void setMapping(File mappingFile, File logoDir) {
        this.mappingFile = mappingFile;
        this.logoDir = logoDir != null ? logoDir : mappingFile.getAbsoluteFile().getParentFile();
    }

    /** The version GetVersion_v1 reports, "a.b.c.d". */
    public void setVersion(String version) {
        this.version = version;
    }

    /** Asks for HTTP Basic authentication with this login; null turns it off. */
    public void setLogin(String user, String password) {
        basicAuth = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public Task getTask(String token) {
        return tasks.get(token);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && basicAuth != null
                    && !basicAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"SignOnPhone\"");
                send(exchange, 401, "text/plain", "401 Unauthorized".getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(exchange.getRequestMethod())) {
                handleGet(exchange, path);
            } else if ("POST".equals(exchange.getRequestMethod())) {
                handleSoap(exchange, body);
            } else {
                send(exchange, 405, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void handleGet(HttpExchange exchange, String path) throws IOException {
        int logoAt = path.indexOf("/SopMapping/");
        // The app's mapping path (SopMapping/mapping.xml) lies under SopMapping/ too, so .xml goes first.
        if (mappingFile != null && path.endsWith(".xml")) {
            String mapping = new String(Files.readAllBytes(mappingFile.toPath()), StandardCharsets.UTF_8);
            send(exchange, 200, "text/xml; charset=utf-8", mapping.replace("{base}", getBaseUrl()).getBytes(StandardCharsets.UTF_8));
            return;
        } else if (logoAt >= 0 && logoDir != null) {
            File logo = new File(logoDir, path.substring(logoAt + "/SopMapping/".length()));
            if (logo.getCanonicalPath().startsWith(logoDir.getCanonicalPath() + File.separator) && logo.isFile()) {
                // Not image/png: for that type the JDK's URL.getContent, which the app reads the
                // logo with, hands back an image producer instead of the InputStream it expects.
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(logo.toPath()));
                return;
            }
        }
        send(exchange, 404, "text/plain", ("404 Not Found: " + path).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    // ------------------------------------------------------------------ SOAP

    private void handleSoap(HttpExchange exchange, byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Element envelope;
        try {
            envelope = builder.parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            send(exchange, 400, "text/plain", ("400 Bad Request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String soapNs = SOAP11.equals(envelope.getNamespaceURI()) ? SOAP11 : SOAP12;
        String contentType = soapNs.equals(SOAP11) ? "text/xml; charset=utf-8" : "application/soap+xml; charset=utf-8";
        Element soapBody = child(envelope, "Body");
        Element call = soapBody == null ? null : firstElement(soapBody);
        String method = call == null ? null : call.getLocalName();

        String result;
        if (call == null || !NAMESPACE.equals(call.getNamespaceURI())) {
            send(exchange, 500, contentType, fault(soapNs, "Unknown call " + (call == null ? "(none)" : "{" + call.getNamespaceURI() + "}" + method)));
            return;
        } else if ("GetVersion_v1".equals(method)) {
            result = success(version);
        } else if ("GetTokenLength_v1".equals(method)) {
            result = tasks.isEmpty() ? error("ERR0002", "No tasks") : success(String.valueOf(tasks.keySet().iterator().next().length()));
        } else if ("GetSignTask_V1".equals(method) || "GetSignTask_V2".equals(method)) {
            result = getSignTask(call, "GetSignTask_V2".equals(method));
        } else if ("SetSignTaskResult_V1".equals(method) || "SetSignTaskResult_V2".equals(method)) {
            result = setSignTaskResult(call, method);
        } else if ("CancelTask_V1".equals(method)) {
            result = cancelTask(call);
        } else {
            send(exchange, 500, contentType, fault(soapNs, "Unknown method " + method));
            return;
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + soapNs + "\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body><" + method + "Response xmlns=\"" + NAMESPACE + "\"><" + method + "Result>" + result
                + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
        send(exchange, 200, contentType, xml.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized String getSignTask(Element call, boolean v2) {
        String token = text(call, "token");
        Task task = tasks.get(token);
        if (task == null) {
            return error("ERR0002", "No task found for token " + token);
        }
        StringBuilder sb = new StringBuilder("<Success>true</Success><Result>");
        sb.append(tag("TaskState", task.state.name())).append(tag("HasDescription", "true"));
        sb.append(tag("CreationTicks", String.valueOf(task.creationTicks)));
        if (task.state == TaskState.Active && Boolean.parseBoolean(text(call, "returnDescription"))) {
            sb.append("<Description><Texts>");
            for (Map.Entry<String, String> e : task.texts.entrySet()) {
                sb.append("<TaskText>").append(tag("Caption", e.getKey())).append(tag("Text", e.getValue())).append("</TaskText>");
            }
            sb.append("</Texts>").append(tag("IsLicensed", "false"));
            sb.append(tag("BiometricEncryptionCertificate", task.certificateBase64));
            sb.append(tag("SigningBackgroundImage", task.backgroundImageBase64));
            sb.append(area("SigningAreaInPixelsFromUpperLeft", task.signingArea));
            sb.append(tag("BindingXml", task.bindingXml));
            if (v2 && task.positioning != null) {
                sb.append(tag("SignaturePositioning", task.positioning));
            }
            if (v2 && task.documentArea != null) {
                sb.append(area("DocumentAreaInPixelsFromUpperLeft", task.documentArea));
            }
            sb.append("</Description>");
        }
        return sb.append("</Result>").toString();
    }

    private synchronized String setSignTaskResult(Element call, String method) throws IOException {
        String token = text(call, "token");
        Task task = tasks.get(token);
        if (task == null) {
            return error("ERR0002", "No task found for token " + token);
        } else if (task.state != TaskState.Active) {
            return error("ERR0005", "The task was already processed");
        } else if (!String.valueOf(task.creationTicks).equals(text(call, "creationTicks"))) {
            return error("ERR0007", "The task was modified");
        }
        Element result = child(call, "signTaskResult");
        Element rect = result == null ? null : child(result, "SignatureRectangleInPixelsFromUpperLeft");
        String image = result == null ? "" : text(result, "SignatureImage");
        String deviceInformation = "";
        Element additional = result == null ? null : child(result, "AdditionalInformation");
        if (additional != null) {
            for (Node n = additional.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "deviceInformation".equals(text((Element) n, "Key"))) {
                    deviceInformation = text((Element) n, "Value");
                }
            }
        }

        task.results++;
        String name = "result-" + token.replaceAll("[^A-Za-z0-9_-]", "_") + "-" + task.results;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SignTaskResult");
        sb.append(" method=\"").append(escape(method)).append("\" token=\"").append(escape(token)).append("\">\n");
        if (rect != null) {
            sb.append("<SignatureRectangleInPixelsFromUpperLeft X=\"").append(escape(text(rect, "X"))).append("\" Y=\"")
                    .append(escape(text(rect, "Y"))).append("\" Width=\"").append(escape(text(rect, "Width")))
                    .append("\" Height=\"").append(escape(text(rect, "Height"))).append("\"/>\n");
        }
        sb.append(tag("DeviceInformation", deviceInformation)).append('\n');
        sb.append(tag("EncryptedSignatureDataContainerXml", result == null ? "" : text(result, "EncryptedSignatureDataContainerXml"))).append('\n');
        sb.append(tag("SignatureImage", image)).append("\n</SignTaskResult>\n");
        outDir.mkdirs();
        Files.write(new File(outDir, name + ".xml").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        if (!image.isEmpty()) {
            Files.write(new File(outDir, name + ".png").toPath(), Base64.getMimeDecoder().decode(image));
        }
        task.state = TaskState.InactiveAccepted;
        System.out.println("SopSoapServer: " + method + " for " + token + " written to " + new File(outDir, name + ".xml"));
        return success("true");
    }

    private synchronized String cancelTask(Element call) {
        String token = text(call, "token");
        Task task = tasks.get(token);
        if (task == null) {
            return error("ERR0002", "No task found for token " + token);
        } else if (task.state != TaskState.Active) {
            return error("ERR0005", "The task was already processed");
        }
        task.state = TaskState.InactiveRejected;
        System.out.println("SopSoapServer: task " + token + " cancelled");
        return "<Success>true</Success>";
    }

    // ------------------------------------------------------------------ XML helpers

    private static String success(String result) {
        return "<Success>true</Success>" + tag("Result", result);
    }

    private static String error(String code, String message) {
        return "<Success>false</Success><Error>" + tag("Code", code) + tag("Message", message) + "</Error>";
    }

    private static String area(String name, int[] a) {
        return "<" + name + ">" + tag("X", String.valueOf(a[0])) + tag("Y", String.valueOf(a[1]))
                + tag("Width", String.valueOf(a[2])) + tag("Height", String.valueOf(a[3])) + "</" + name + ">";
    }

    /** A SOAP fault for a request this server does not know; the detail holds the message three levels deep. */
    private static byte[] fault(String soapNs, String message) {
        String m = escape(message);
        String f = SOAP11.equals(soapNs)
                ? "<faultcode>soap:Client</faultcode><faultstring>" + m + "</faultstring><detail><Error><Info><Code>ERR_UNKNOWN_CALL</Code></Info></Error></detail>"
                : "<soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">" + m
                        + "</soap:Text></soap:Reason><soap:Detail><Error><Info><Code>ERR_UNKNOWN_CALL</Code></Info></Error></soap:Detail>";
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + soapNs + "\"><soap:Body><soap:Fault>" + f
                + "</soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? "" : e.getTextContent();
    }

    // ------------------------------------------------------------------ tasks file and start

    /** The certificate as Base64 DER: a PEM file gives its Base64 body, a DER file is encoded. */
    static String certificateBase64(byte[] certificate) {
        String text = new String(certificate, StandardCharsets.ISO_8859_1);
        if (text.contains("-----BEGIN")) {
            return text.replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
        }
        return Base64.getEncoder().encodeToString(certificate);
    }

    /** Reads the tokens file (see the top of this file); paths are relative to its folder. */
    public static Map<String, Task> readTasks(File tokensFile) throws IOException {
        Map<String, Task> tasks = new LinkedHashMap<String, Task>();
        File dir = tokensFile.getAbsoluteFile().getParentFile();
        for (String line : Files.readAllLines(tokensFile.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(";");
            if (f.length < 5) {
                throw new IOException("Need token;background;x,y,width,height;binding;certificate in: " + line);
            }
            Task task = new Task(f[0].trim(), Files.readAllBytes(new File(dir, f[1].trim()).toPath()), parseArea(f[2]),
                    new String(Files.readAllBytes(new File(dir, f[3].trim()).toPath()), StandardCharsets.UTF_8),
                    Files.readAllBytes(new File(dir, f[4].trim()).toPath()));
            for (int i = 5; i < f.length; i++) {
                String option = f[i].trim();
                int eq = option.indexOf('=');
                String key = eq < 0 ? option : option.substring(0, eq);
                String value = eq < 0 ? "" : option.substring(eq + 1);
                if (key.startsWith("text:")) {
                    task.texts.put(key.substring(5), value);
                } else if (key.equals("documentArea")) {
                    task.documentArea = parseArea(value);
                } else if (key.equals("positioning")) {
                    task.positioning = value;
                } else {
                    throw new IOException("Unknown option " + key + " in: " + line);
                }
            }
            tasks.put(task.token, task);
        }
        return tasks;
    }

    private static int[] parseArea(String s) throws IOException {
        String[] p = s.trim().split(",");
        if (p.length != 4) {
            throw new IOException("Need x,y,width,height: " + s);
        }
        int[] a = new int[4];
        for (int i = 0; i < 4; i++) {
            a[i] = Integer.parseInt(p[i].trim());
        }
        return a;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i], args[i + 1]);
        }
        if (!opts.containsKey("--tokens") || args.length % 2 != 0) {
            System.err.println("Usage: java -cp target/classes peers.SopSoapServer --tokens FILE [--port 8095] [--out DIR]"
                    + " [--mapping FILE] [--logos DIR] [--version a.b.c.d] [--user U --password P]");
            System.exit(2);
        }
        SopSoapServer server = new SopSoapServer(Integer.parseInt(opts.getOrDefault("--port", "8095")),
                readTasks(new File(opts.get("--tokens"))), new File(opts.getOrDefault("--out", "sop-results")));
        if (opts.containsKey("--mapping")) {
            server.setMapping(new File(opts.get("--mapping")), opts.containsKey("--logos") ? new File(opts.get("--logos")) : null);
        }
        if (opts.containsKey("--version")) {
            server.setVersion(opts.get("--version"));
        }
        if (opts.containsKey("--user")) {
            server.setLogin(opts.get("--user"), opts.getOrDefault("--password", ""));
        }
        server.start();
        List<String> tokens = new ArrayList<String>(server.tasks.keySet());
        System.out.println("SopSoapServer listening on " + server.getBaseUrl() + " with tokens " + tokens);
    }
}
