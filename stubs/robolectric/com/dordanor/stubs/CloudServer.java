/*
 * Stands in for the app's cloud server, which can't be had here: a small HTTP server (the JDK's) on
 * loopback that does the real work for the calls Cloud/CloudUploader makes. Accounts (a device
 * account before login, mail, password, Facebook token, details, plan), mail changes, password
 * resets (their mails kept in an outbox), file upload and download, share links it serves, device
 * commands. State is kept in memory. Alone: mvn -q exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.dordanor.stubs.CloudServer (port 8731, or the first argument).
 */
package com.dordanor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CloudServer {
    public static class Account {
        public String token, mail, password, fbToken, firstName = "", lastName = "";
        public boolean planActive;
        public long planStart;
        public final List<String> commands = new ArrayList<>();
    }

    private final HttpServer mServer;
    public final Map<String, Account> accounts = new HashMap<>();
    public final List<JSONObject> outbox = new ArrayList<>();
    public final Map<String, byte[]> files = new HashMap<>();
    public final Map<String, List<String>> shares = new HashMap<>();

    public CloudServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized Account byMail(String mail) {
        for (Account a : accounts.values()) if (mail != null && mail.equalsIgnoreCase(a.mail)) return a;
        return null;
    }

    private static byte[] body(HttpExchange x) throws IOException {
        try (InputStream is = x.getRequestBody()) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) os.write(buf, 0, n);
            return os.toByteArray();
        }
    }

    private static void send(HttpExchange x, int code, byte[] bytes, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(bytes);
        }
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        try {
            synchronized (this) {
                if (path.startsWith("/api/")) {
                    JSONObject answer = api(path.substring(5), new JSONObject(new String(body(x), StandardCharsets.UTF_8)));
                    send(x, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
                } else if (path.startsWith("/files/")) {
                    String key = path.substring(7);
                    if ("PUT".equals(x.getRequestMethod())) {
                        files.put(key, body(x));
                        send(x, 200, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
                    } else if (files.containsKey(key)) {
                        send(x, 200, files.get(key), "image/jpeg");
                    } else {
                        send(x, 404, new byte[0], "text/plain");
                    }
                } else if (path.startsWith("/s/") && shares.containsKey(path.substring(3))) {
                    StringBuilder html = new StringBuilder("<html><body>");
                    for (String key : shares.get(path.substring(3))) html.append("<img src=\"/files/").append(key).append("\">");
                    send(x, 200, html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8), "text/html");
                } else if (path.equals("/outbox")) {
                    send(x, 200, new JSONArray(outbox).toString().getBytes(StandardCharsets.UTF_8), "application/json");
                } else {
                    send(x, 404, new byte[0], "text/plain");
                }
            }
        } catch (Exception e) {
            send(x, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("Error", message);
    }

    private JSONObject describe(Account a, String result) throws Exception {
        JSONObject o = new JSONObject().put("Result", result).put("Token", a.token).put("FirstName", a.firstName)
                .put("LastName", a.lastName).put("PlanActive", a.planActive);
        if (a.mail != null) o.put("Mail", a.mail);
        if (a.planActive) o.put("PlanStart", a.planStart);
        return o;
    }

    private void activatePlan(Account a, String purchaseInfo) {
        if (purchaseInfo != null && !purchaseInfo.isEmpty() && !a.planActive) {
            a.planActive = true;
            a.planStart = System.currentTimeMillis();
        }
    }

    private JSONObject api(String name, JSONObject r) throws Exception {
        if (name.equals("device")) {
            Account a = new Account();
            a.token = UUID.randomUUID().toString();
            accounts.put(a.token, a);
            return new JSONObject().put("Token", a.token);
        }
        if (name.equals("resetPassword")) {
            if (byMail(r.optString("Mail")) == null) return error("No account with this mail");
            outbox.add(new JSONObject().put("To", r.getString("Mail")).put("Subject", "Reset your password"));
            return new JSONObject();
        }
        Account me = accounts.get(r.optString("Device"));
        if (me == null) return error("Unknown device");
        switch (name) {
            case "login": {
                Account a;
                if (!r.isNull("FBToken")) {
                    a = null;
                    for (Account b : accounts.values()) if (r.getString("FBToken").equals(b.fbToken)) a = b;
                    if (a == null) return new JSONObject().put("Result", "LOGIN_ERROR_UNKNOWN_FB_ID");
                } else {
                    a = byMail(r.optString("Mail"));
                    if (a == null || a.password == null) return new JSONObject().put("Result", "LOGIN_ERROR_NO_CLOUD");
                    if (!a.password.equals(r.optString("Password"))) return new JSONObject().put("Result", "LOGIN_ERROR_BAD_PASSWORD");
                }
                activatePlan(a, r.isNull("PurchaseInfo") ? null : r.getString("PurchaseInfo"));
                return describe(a, "LOGIN_OK");
            }
            case "changeMail": {
                Account other = byMail(r.getString("Mail"));
                if (other != null && other != me) {
                    return new JSONObject().put("Result", other.password != null ? "MAIL_EXISTS_WITH_PASSWORD"
                            : other.fbToken != null ? "MAIL_ASSOCIATED_WITH_FB" : "MAIL_EXISTS_NO_PASSWORD");
                }
                me.mail = r.getString("Mail");
                return new JSONObject().put("Result", "OK");
            }
            case "userDetails":
                if (r.has("FirstName")) me.firstName = r.getString("FirstName");
                if (r.has("LastName")) me.lastName = r.getString("LastName");
                if (r.has("Password")) me.password = r.getString("Password");
                if (r.has("FBBusinessToken")) me.fbToken = r.getString("FBBusinessToken");
                if (r.has("UserMail")) me.mail = r.getString("UserMail");
                return new JSONObject();
            case "plan":
                activatePlan(me, r.optString("PurchaseInfo"));
                return describe(me, "OK");
            case "share": {
                List<String> keys = new ArrayList<>();
                JSONArray names = r.getJSONArray("Files");
                for (int i = 0; i < names.length(); i++) {
                    String key = me.token + "/" + names.getString(i);
                    if (!files.containsKey(key)) return error("Missing file " + names.getString(i));
                    keys.add(key);
                }
                String id = UUID.randomUUID().toString();
                shares.put(id, keys);
                return new JSONObject().put("URL", url() + "/s/" + id);
            }
            case "command":
                r.remove("Device");
                me.commands.add(r.toString());
                return new JSONObject();
            default:
                return error("Unknown call " + name);
        }
    }

    public static void main(String[] args) throws Exception {
        CloudServer server = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 8731);
        System.out.println("Cloud server at " + server.url());
    }
}
