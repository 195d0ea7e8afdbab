/*
 * Stand-in for the service's web server (login.php and database.php), which can't be had here.
 * It keeps the accounts of stubs/accounts.csv, a session per login carried by the PHPSESSID
 * cookie, and everything it is sent (received), and answers each Req the way Global reads it.
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WebServer {
    /** One account; row is what GetUserInfo sends as Data. */
    public static class Account {
        public String pass;
        // ID, nick, vehicle, repeater token, VIN, IMEI, last login, average fuel mileage,
        // total mileage, PIN: Global reads 2, 4, 7, 8 and 9.
        public final String[] row = new String[10];
        public String lteState = "READY";
    }

    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());
    public boolean verbose;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private int alertsSent;
    private HttpServer http;

    public WebServer(Path accountsFile) throws IOException {
        for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(",");
            Account a = new Account();
            a.pass = f[1];
            a.row[0] = f[0];
            a.row[1] = f[2];
            a.row[2] = f[3];
            a.row[4] = f[4];
            a.row[7] = f[5];
            a.row[8] = f[6];
            a.row[9] = f[7];
            accounts.put(f[0], a);
        }
    }

    /** Starts on 127.0.0.1 at the given port (0: any free one) and returns the base URL. */
    public String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized Account account(String id) {
        return accounts.get(id);
    }

    /** What was sent with the given Req, oldest first. */
    public List<Map<String, String>> received(String req) {
        List<Map<String, String>> list = new ArrayList<>();
        synchronized (received) {
            for (Map<String, String> m : received) if (req.equals(m.get("Req"))) list.add(m);
        }
        return list;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String req = String.valueOf(form.get("Req"));
        Map<String, Object> answer = new LinkedHashMap<>();
        Account a;
        if (ex.getRequestURI().getPath().endsWith("/login.php")) {
            a = accounts.get(form.get("ID"));
            if (a != null && a.pass.equals(form.get("Pass"))) {
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session, a);
                a.row[3] = form.get("Token_Repeater");
                a.row[5] = form.get("IMEI");
                a.row[6] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; path=/");
                answer.put("Result", "LOGIN_OK");
            } else {
                a = null;
                answer.put("Result", "LOGIN_FAIL");
            }
        } else {
            a = sessions.get(sessionOf(ex));
            if (req.equals("Alive")) answer.put("Res", "Alive");
            else if (a == null) answer.put("Result", "NO_SESSION");
            else answer.putAll(database(a, req, form));
        }
        form.put("Account", a == null ? "" : a.row[0]);
        received.add(form);
        if (verbose) System.out.println("[server] " + ex.getRequestURI().getPath() + " " + form + " -> " + answer);
        byte[] out = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Map<String, Object> database(Account a, String req, Map<String, String> form) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Result", "OK");
        switch (req) {
            case "GetUserInfo": answer.put("Data", Arrays.asList(a.row)); break;
            case "GetPinNo": answer.put("Result", a.row[9]); break;
            case "SetPinNo": a.row[9] = form.get("Pin"); break;
            case "SetVIN": a.row[4] = form.get("VIN"); break;
            case "SetAvgFuelMileage": a.row[7] = form.get("FuelMileage"); break;
            case "SetTotalDriveMileage": a.row[8] = form.get("DriveMileage"); break;
            case "GetLteCommandOK": a.lteState = "TAKEN"; break;
            case "InitLTE": a.lteState = "READY"; answer.put("Data", a.lteState); break;
            case "AddLowBatteryAlert": answer.put("multicast_id", ++alertsSent); break;
            case "AddFuelMileage": case "AddDriveMileage": case "AddDTGInfo": case "AddDTC":
            case "AddShockAlert": case "SetLteResultCommand": case "SetDebugPacket":
                break;
            default: answer.put("Result", "UNKNOWN_REQ");
        }
        return answer;
    }

    private String sessionOf(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) return "";
        for (String header : cookies)
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("PHPSESSID")) return kv[1];
            }
        return "";
    }
}
