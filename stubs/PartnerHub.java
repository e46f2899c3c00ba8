// Stand-in for the partner hub, written from what this client sends and expects (PCFTC.sendSOAP and
// runMethod, Send, Receive, SendASN, the soap/ and saxsoap/ classes); not the real hub.
// Start: java stubs/PartnerHub.java PORT DATA_DIR login:password ...  (client_url=http://localhost:PORT/fta)
// DATA_DIR/<login>/inbox/<sender>/<file> is a trader's inbox, outbox/<receiver>/<file> an upload
// in progress, lists/<guid> a distribution list and asn/<file> a posted ASN document.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PartnerHub {
    static final String FTA = "http://xml.partnerhub.example/FTA";
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String BROADCAST = "ftaBroadcast";
    static final AtomicLong processIds = new AtomicLong(System.currentTimeMillis());

    final File data;
    final Map<String, String> logins = new LinkedHashMap<>();
    final HttpServer server;

    public PartnerHub(int port, File data, String... logins) throws IOException {
        this.data = data;
        for (String login : logins) {
            this.logins.put(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public int port() { return server.getAddress().getPort(); }

    public static void main(String[] args) throws IOException {
        PartnerHub hub = new PartnerHub(Integer.parseInt(args[0]), new File(args[1]), Arrays.copyOfRange(args, 2, args.length));
        hub.start();
        System.out.println("Partner hub stand-in at http://localhost:" + hub.port() + "/fta for " + hub.logins.keySet());
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization"), user = null;
            if (auth != null && auth.startsWith("Basic ")) {
                String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                if (pair.length == 2 && pair[1].equals(logins.get(pair[0]))) user = pair[0];
            }
            if (user == null) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"hub\"");
                reply(ex, 401, "Bad login");
                return;
            }
            String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
            int fts = path.indexOf("/fts/");
            if (method.equals("POST") && path.endsWith("/ftcs")) soap(ex, user);
            else if (method.equals("POST") && ex.getRequestHeaders().containsKey("File-Name")) asn(ex, user);
            else if (fts < 0 || path.substring(fts + 5).split("/").length != 2) reply(ex, 404, "No such resource");
            else {
                String[] parts = path.substring(fts + 5).split("/");
                String partner = name(parts[0]), file = name(parts[1]);
                if (method.equals("PUT")) upload(ex, user, partner, file);
                else if (method.equals("GET")) download(ex, user, partner, file);
                else if (method.equals("DELETE")) reply(ex, new File(data, user + "/inbox/" + partner + "/" + file).delete() ? 200 : 404, "");
                else reply(ex, 405, "Method not allowed");
            }
        } catch (IllegalArgumentException e) {
            reply(ex, 400, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** A path segment as one plain file name. */
    static String name(String raw) {
        String name = URLDecoder.decode(raw, StandardCharsets.UTF_8);
        if (name.isEmpty() || name.startsWith(".") || !new File(name).getName().equals(name)) throw new IllegalArgumentException("Bad name " + name);
        return name;
    }

    void soap(HttpExchange ex, String user) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element body = (Element) dbf.newDocumentBuilder().parse(ex.getRequestBody()).getElementsByTagNameNS(ENV, "Body").item(0);
        Element request = null;
        for (int i = 0; body != null && i < body.getChildNodes().getLength() && request == null; i++) {
            if (body.getChildNodes().item(i) instanceof Element) request = (Element) body.getChildNodes().item(i);
        }
        String op = request == null ? "" : request.getLocalName();
        StringBuilder out = new StringBuilder();
        if (op.equals("ListTraders")) {
            out.append("<fta:TraderList>");
            for (String login : logins.keySet()) if (!login.equals(user)) out.append("<fta:Trader>").append(esc(login)).append("</fta:Trader>");
            out.append("</fta:TraderList>");
        } else if (op.equals("ListFiles")) {
            out.append("<fta:RemoteFileList>");
            File[] senders = new File(data, user + "/inbox").listFiles();
            for (File sender : senders == null ? new File[0] : senders) {
                File[] files = sender.listFiles();
                for (File f : files == null ? new File[0] : files) out.append(remoteFile(sender.getName() + "/" + f.getName(), f, f.length()));
            }
            out.append("</fta:RemoteFileList>");
        } else if (op.equals("GetOutboxFileStatus")) {
            String pathInfo = text(request, "PathInfo");
            String[] parts = pathInfo.split("/");
            File part = new File(data, user + "/outbox/" + name(parts[0]) + "/" + name(parts[parts.length - 1]));
            out.append("<fta:FileStatus>").append(remoteFile(pathInfo, part, part.length())).append("</fta:FileStatus>");
        } else if (op.equals("DistributionList")) {
            String guid = UUID.randomUUID().toString();
            List<String> entries = new ArrayList<>();
            out.append("<fta:ListEntriesStatus guid=\"").append(guid).append("\">");
            NodeList list = request.getElementsByTagNameNS("*", "Entry");
            for (int i = 0; i < list.getLength(); i++) {
                String id = ((Element) list.item(i)).getAttribute("tradingPartnerId");
                boolean known = logins.containsKey(id);
                if (known) entries.add(id);
                out.append("<fta:EntryStatus tradingPartnerId=\"").append(esc(id)).append("\" status=\"").append(known ? "accepted" : "unknown").append("\"/>");
            }
            out.append("</fta:ListEntriesStatus>");
            File file = new File(data, user + "/lists/" + guid);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), entries);
        } else {
            out.append("<env:Fault><faultcode>env:Client</faultcode><faultstring>Unknown request ").append(esc(op)).append("</faultstring></env:Fault>");
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope xmlns:env=\"" + ENV + "\" xmlns:fta=\"" + FTA
                + "\"><env:Body>" + out + "</env:Body></env:Envelope>";
        ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        send(ex, out.indexOf("<env:Fault>") == 0 ? 500 : 200, xml.getBytes(StandardCharsets.UTF_8));
    }

    static String remoteFile(String pathInfo, File file, long length) throws IOException {
        return "<fta:RemoteFile><fta:PathInfo>" + esc(pathInfo) + "</fta:PathInfo><fta:Length>" + (file.isFile() ? length : 0)
                + "</fta:Length><fta:MD5>" + (file.isFile() ? md5(file, length) : "") + "</fta:MD5><fta:Status>" + (file.isFile() ? 1 : 0)
                + "</fta:Status></fta:RemoteFile>";
    }

    static String text(Element parent, String localName) {
        NodeList list = parent.getElementsByTagNameNS("*", localName);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    /** Writes the body from startAt on; a whole file is checked and delivered. */
    void upload(HttpExchange ex, String user, String receiver, String file) throws Exception {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        long startAt = Long.parseLong(query.getOrDefault("startAt", "0")), length = Long.parseLong(query.getOrDefault("fileLength", "-1"));
        List<String> receivers = new ArrayList<>();
        if (receiver.equals(BROADCAST)) {
            String guid = ex.getRequestHeaders().getFirst("X-Hub-DistributionList-Id");
            File list = new File(data, user + "/lists/" + name(guid == null ? "" : guid));
            if (!list.isFile()) throw new IllegalArgumentException("Unknown distribution list " + guid);
            receivers.addAll(Files.readAllLines(list.toPath()));
        } else if (logins.containsKey(receiver)) {
            receivers.add(receiver);
        } else {
            reply(ex, 404, "Unknown trading partner " + receiver);
            return;
        }
        File part = new File(data, user + "/outbox/" + receiver + "/" + file);
        part.getParentFile().mkdirs();
        if (startAt > part.length()) {
            reply(ex, 416, "Hub holds " + part.length() + " bytes, not " + startAt);
            return;
        }
        try (RandomAccessFile out = new RandomAccessFile(part, "rw"); InputStream in = ex.getRequestBody()) {
            out.setLength(startAt);
            out.seek(startAt);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (IOException cutOff) {
            return; // the bytes written so far stay for a resume
        }
        if (part.length() < length) {
            reply(ex, 202, "Holding " + part.length() + " of " + length + " bytes");
            return;
        }
        String md5 = ex.getRequestHeaders().getFirst("X-File-MD5");
        if (md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(md5(part, part.length()))) {
            part.delete();
            reply(ex, 409, "MD5 mismatch");
            return;
        }
        long id = processIds.incrementAndGet();
        StringBuilder children = new StringBuilder();
        for (String to : receivers) {
            File inbox = new File(data, to + "/inbox/" + user + "/" + file);
            inbox.getParentFile().mkdirs();
            Files.copy(part.toPath(), inbox.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (receiver.equals(BROADCAST)) children.append(children.length() > 0 ? "," : "").append(processIds.incrementAndGet());
        }
        part.delete();
        ex.getResponseHeaders().add("X-Hub-Process-Id", String.valueOf(id));
        if (receiver.equals(BROADCAST)) ex.getResponseHeaders().add("X-Hub-Child-Process-Ids", children.toString());
        reply(ex, 201, "Delivered to " + receivers);
    }

    /** The file from the caller's inbox; a resume whose range MD5 matches gets the rest. */
    void download(HttpExchange ex, String user, String sender, String file) throws IOException {
        File f = new File(data, user + "/inbox/" + sender + "/" + file);
        if (!f.isFile()) {
            reply(ex, 404, "No such file " + sender + "/" + file);
            return;
        }
        long start = 0, length = f.length();
        String range = ex.getRequestHeaders().getFirst("Range"), held = ex.getRequestHeaders().getFirst("X-Received-Range-MD5");
        if (range != null && held != null && range.startsWith("bytes=")) {
            long from = Long.parseLong(range.substring(6, range.indexOf('-')).trim());
            if (from > 0 && from < length && held.equalsIgnoreCase(md5(f, from))) start = from;
        }
        ex.getResponseHeaders().add("X-File-MD5", md5(f, length));
        ex.getResponseHeaders().add("X-Hub-Process-Id", String.valueOf(processIds.incrementAndGet()));
        if (start > 0) ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        ex.sendResponseHeaders(start > 0 ? 206 : 200, length - start);
        try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(start);
            in.transferTo(out);
        }
    }

    /** Stores a posted ASN document and answers a receipt worked out from it. */
    void asn(HttpExchange ex, String user) throws IOException {
        File f = new File(data, user + "/asn/" + name(ex.getRequestHeaders().getFirst("File-Name")));
        f.getParentFile().mkdirs();
        try (InputStream in = ex.getRequestBody()) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String receipt = "<AsnReceipt><FileName>" + esc(f.getName()) + "</FileName><Length>" + f.length() + "</Length><MD5>"
                + md5(f, f.length()) + "</MD5><ProcessId>" + processIds.incrementAndGet() + "</ProcessId></AsnReceipt>\n";
        ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        send(ex, 200, receipt.getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static String md5(File file, long length) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            for (int n; length > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, length))) > 0; length -= n) md.update(buf, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void reply(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, text.isEmpty() ? new byte[0] : (text + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
