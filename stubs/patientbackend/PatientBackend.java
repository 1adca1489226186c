// Stand-in for the patient backend server (not the real one): a small in-memory HTTP server
// on 127.0.0.1 answering the /patient_api/ endpoints the app uses, for local runs and tests.
package patientbackend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PatientBackend {
    static final long MINUTE = 60_000L, HOUR = 60 * MINUTE;

    static class Patient {
        final String id; String email, password, pendingEmail;
        boolean verified = false, confirmed = true, ready = true;
        Patient(String id, String email, String password) { this.id = id; this.email = email; this.password = password; }
    }

    static class Grant {
        final String value; final Patient patient; final long expires;
        Grant(String value, Patient patient, long expires) { this.value = value; this.patient = patient; this.expires = expires; }
        boolean valid() { return System.currentTimeMillis() < expires; }
    }

    /** Thrown by handlers to answer with an error key. */
    static class ApiError extends RuntimeException {
        final int status; final String key;
        ApiError(int status, String key) { super(key); this.status = status; this.key = key; }
    }

    private final int port;
    private final String clientId;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<String, Patient> patients = new ConcurrentHashMap<>();     // by lower-cased email
    private final Map<String, Grant> resetPins = new ConcurrentHashMap<>();      // by email
    private final Map<String, Grant> resetTokens = new ConcurrentHashMap<>();    // by token
    private final Map<String, Grant> emailCodes = new ConcurrentHashMap<>();     // by email (registration)
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();   // by token
    private final Map<String, Grant> confirmTokens = new ConcurrentHashMap<>();  // by token
    private final Map<String, String> mails = new ConcurrentHashMap<>();         // last mail by email
    private HttpServer server;

    public PatientBackend(int port, String clientId) { this.port = port; this.clientId = clientId; }

    public void addPatient(String email, String password) {
        String e = norm(email);
        patients.put(e, new Patient(String.valueOf(nextId.getAndIncrement()), e, password));
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() { if (server != null) server.stop(0); }

    public String lastMailTo(String email) { return email == null ? null : mails.get(norm(email)); }

    public static void main(String[] args) throws IOException {
        int port = 8089; String clientId = "praxis-app-android";
        java.util.List<String[]> list = new java.util.ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--client-id")) clientId = args[++i];
            else { int c = args[i].indexOf(':'); list.add(new String[]{args[i].substring(0, c), args[i].substring(c + 1)}); }
        }
        PatientBackend b = new PatientBackend(port, clientId);
        for (String[] p : list) b.addPatient(p[0], p[1]);
        b.start();
        System.out.println("Patient backend stand-in: http://127.0.0.1:" + b.server.getAddress().getPort() + "/");
    }

    // ---- helpers ----
    static String norm(String email) { return email == null ? null : email.trim().toLowerCase(); }
    static boolean wellFormed(String e) { return e != null && e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }
    private String pin() { return String.format("%06d", random.nextInt(1_000_000)); }
    private String token() {
        byte[] b = new byte[24]; random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
    private void mail(String to, String text) {
        System.out.println("MAIL an " + to + ": " + text);
        mails.put(norm(to), text);
    }
    private Patient authorized(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        Grant g = h != null && h.startsWith("Bearer ") ? accessTokens.get(h.substring(7).trim()) : null;
        if (g == null || !g.valid()) throw new ApiError(401, "invalid_grant_message");
        return g.patient;
    }
    private String confirmLink(Patient p) {
        String t = token();
        confirmTokens.put(t, new Grant(t, p, System.currentTimeMillis() + 24 * HOUR));
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/patient_api/v1/patients/confirm_email_link?token=" + t;
    }
    private boolean taken(String email) { return patients.containsKey(email); }

    static Map<String, String> parseBody(HttpExchange ex) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096]; int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        String body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("application/json")) {
            if (!body.trim().isEmpty()) {
                JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet())
                    m.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
            }
        } else parseForm(body, m);
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) parseForm(q, m);
        return m;
    }
    static void parseForm(String s, Map<String, String> m) throws IOException {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.putIfAbsent(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    // ---- request handling ----
    private void handle(HttpExchange ex) throws IOException {
        boolean json = String.valueOf(ex.getRequestHeaders().getFirst("Accept")).contains("application/json");
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/patient_api/")) throw new ApiError(404, "not_found");
            path = path.substring("/patient_api/".length());
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Map<String, String> in = parseBody(ex);
            if (in.containsKey("client_id") && !clientId.equals(in.get("client_id")))
                throw new ApiError(410, "app_version_outdated");
            Object result = route(ex.getRequestMethod().toUpperCase() + " " + path, in, ex);
            if (result instanceof String) { send(ex, 200, "text/plain; charset=utf-8", (String) result); return; }
            @SuppressWarnings("unchecked") Map<String, Object> r = (Map<String, Object>) result;
            if (json) send(ex, 200, "application/json; charset=utf-8", gson.toJson(r));
            else send(ex, 200, "application/xml; charset=utf-8", toXml(r));
        } catch (ApiError e) {
            if (json) send(ex, e.status, "application/json; charset=utf-8", "{\"error\":\"" + e.key + "\"}");
            else send(ex, e.status, "application/xml; charset=utf-8", "<error>" + e.key + "</error>");
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "internal error");
        }
    }

    private Object route(String key, Map<String, String> in, HttpExchange ex) {
        long now = System.currentTimeMillis();
        Map<String, Object> out = new LinkedHashMap<>();
        switch (key) {
            case "POST v1/patients/reset_password": {
                Patient p = patients.get(String.valueOf(norm(in.get("email"))));
                if (p == null) throw new ApiError(404, "email_unknown");
                String pin = pin();
                resetPins.put(p.email, new Grant(pin, p, now + 10 * MINUTE));
                mail(p.email, "Ihr PIN zum Zuruecksetzen des Passworts: " + pin + " (10 Minuten gueltig)");
                return out;
            }
            case "POST v1/patients/reset_password_pin": {
                Grant g = resetPins.get(String.valueOf(norm(in.get("email"))));
                if (g == null || !g.valid() || !g.value.equals(in.get("pin"))) throw new ApiError(422, "pin_invalid");
                String t = token();
                resetTokens.put(t, new Grant(t, g.patient, now + 10 * MINUTE));
                out.put("token", t);
                return out;
            }
            case "POST v1/patients/complete_password_reset": {
                String t = in.get("token");
                Grant g = t == null ? null : resetTokens.get(t);
                if (g == null || !g.valid()) throw new ApiError(422, "token_invalid");
                String pw = in.get("new_password");
                if (pw == null || pw.length() < 10 || !pw.matches(".*\\p{L}.*") || !pw.matches(".*\\d.*"))
                    throw new ApiError(422, "password_invalid");
                resetTokens.remove(t);
                g.patient.password = pw;
                return out;
            }
            case "POST v2/patients/email": {
                String e = norm(in.get("email"));
                if (!wellFormed(e)) throw new ApiError(422, "email_invalid");
                if (taken(e)) throw new ApiError(422, "email_taken");
                String code = pin();
                emailCodes.put(e, new Grant(code, null, now + 20 * HOUR));
                mail(e, "Ihr Bestaetigungscode: " + code + " (20 Stunden gueltig)");
                return out;
            }
            case "POST v2/patients/confirm_email": {
                String e = String.valueOf(norm(in.get("email")));
                Grant g = emailCodes.get(e);
                if (g == null || !g.valid() || !g.value.equals(in.get("pin"))) throw new ApiError(422, "code_invalid");
                out.put("token", token());
                return out;
            }
            case "POST v1/oauth/token": {
                Patient p = patients.get(String.valueOf(norm(in.get("username"))));
                if (!"password".equals(in.get("grant_type")) || p == null || !p.password.equals(in.get("password")))
                    throw new ApiError(400, "invalid_credentials");
                String t = token();
                accessTokens.put(t, new Grant(t, p, now + 24 * HOUR));
                out.put("access_token", t);
                out.put("user_id", p.id);
                return out;
            }
            case "GET v1/patients/me": {
                Patient p = authorized(ex);
                out.put("email", p.email);
                out.put("pending_email", p.pendingEmail);
                out.put("is_verified", p.verified);
                out.put("is_confirmed", p.confirmed);
                out.put("is_ready", p.ready);
                return out;
            }
            case "POST v1/patients/me/email": {
                Patient p = authorized(ex);
                if (!p.password.equals(in.get("current_password"))) throw new ApiError(422, "password_wrong");
                String e = norm(in.get("email"));
                if (!wellFormed(e)) throw new ApiError(422, "email_invalid");
                if (taken(e)) throw new ApiError(422, "email_taken");
                p.pendingEmail = e;
                mail(e, "Bitte bestaetigen Sie Ihre E-Mail-Adresse: " + confirmLink(p));
                return out;
            }
            case "POST v1/patients/me/email_instruction": {
                Patient p = authorized(ex);
                String e = norm(in.get("email"));
                if (e == null || !(e.equals(p.email) || e.equals(p.pendingEmail))) throw new ApiError(422, "email_invalid");
                mail(e, "Bitte bestaetigen Sie Ihre E-Mail-Adresse: " + confirmLink(p));
                return out;
            }
            case "DELETE v1/patients/me/pending_email": {
                Patient p = authorized(ex);
                if (p.pendingEmail == null) throw new ApiError(422, "no_pending_email");
                p.pendingEmail = null;
                return out;
            }
            case "GET v1/patients/confirm_email_link": {
                String t = in.get("token");
                Grant g = t == null ? null : confirmTokens.remove(t);
                if (g == null || !g.valid()) throw new ApiError(422, "token_invalid");
                Patient p = g.patient;
                synchronized (patients) {
                    if (p.pendingEmail != null) {
                        patients.remove(p.email);
                        p.email = p.pendingEmail;
                        patients.put(p.email, p);
                    }
                    p.pendingEmail = null;
                    p.verified = true;
                }
                return "E-Mail-Adresse bestaetigt";
            }
            default:
                throw new ApiError(404, "not_found");
        }
    }

    static String toXml(Map<String, Object> r) {
        Object t = r.containsKey("access_token") ? r.get("access_token") : r.get("token");
        if (t != null) return "<token>" + esc(String.valueOf(t)) + "</token>";
        if (r.isEmpty()) return "<ok/>";
        StringBuilder sb = new StringBuilder("<patient>");
        for (Map.Entry<String, Object> e : r.entrySet()) {
            if (e.getValue() == null) sb.append('<').append(e.getKey()).append("/>");
            else sb.append('<').append(e.getKey()).append('>').append(esc(String.valueOf(e.getValue())))
                    .append("</").append(e.getKey()).append('>');
        }
        return sb.append("</patient>").toString();
    }
    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
