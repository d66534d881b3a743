/*
 * Stand-in for the VPN provider's API server and its VPN gateway, which can't be had here; on localhost only.
 * Start it by hand: java stubs/provider/StubProvider.java stubs   (the folder holding its data files)
 * - HTTP on 18080 (ConfigAPI): servers (the list, encrypted as McryptData reads it), validity/<user>/<pass>,
 *   duration/<user>/<pass> and voucher/<user>/<code>, from servers.csv, accounts.csv and vouchers.csv.
 * - the gateway on 18443 (vpnengine.VpnEngine): "AUTH user pass" answered "OK <tunnel address>" or
 *   "FAIL <reason>", then each "PING" answered "PONG".
 */
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubProvider {

    // the app's ConfigAPI.SECRET_KEY
    private static final String SECRET_KEY = "jV7q2LmX9tRb4KcW";

    private final String mServers;
    // user -> password, expiry date
    public final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    // code -> days, each code used once
    private final Map<String, Integer> mVouchers = new ConcurrentHashMap<>();
    private HttpServer mHttp;
    private ServerSocket mGateway;

    public StubProvider(Path dir) throws Exception {
        StringBuilder json = new StringBuilder();
        for (String line : Files.readAllLines(dir.resolve("servers.csv"))) {
            String[] f = line.split(",");
            json.append(json.length() == 0 ? "" : ",").append(String.format(
                    "{\"id\":%s,\"ip\":\"%s\",\"label\":\"%s\",\"country\":\"%s\"}", f[0], f[1], f[2], f[3]));
        }
        mServers = encrypt("{\"data\":[" + json + "]}");
        for (String line : Files.readAllLines(dir.resolve("accounts.csv"))) {
            String[] f = line.split(",");
            accounts.put(f[0], new String[]{f[1], f[2]});
        }
        for (String line : Files.readAllLines(dir.resolve("vouchers.csv"))) {
            String[] f = line.split(",");
            mVouchers.put(f[0], Integer.parseInt(f[1]));
        }
    }

    // AES-128 ECB of the text zero-padded to 16 bytes, as hex: what PHP's mcrypt sends
    private static String encrypt(String text) throws Exception {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        byte[] padded = new byte[(plain.length + 15) / 16 * 16];
        System.arraycopy(plain, 0, padded, 0, plain.length);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(padded)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // null when the account exists, has that password and has not expired; else the reason
    private String refusal(String user, String pass) {
        String[] account = accounts.get(user);
        if (account == null || !account[0].equals(pass)) return "Wrong user or password";
        if (daysLeft(account) <= 0) return "Account expired";
        return null;
    }

    private static long daysLeft(String[] account) {
        return Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(account[1])));
    }

    private String answer(String[] p) {
        if (p.length == 1 && p[0].equals("servers")) return mServers;
        if (p.length != 3) return null;
        String[] account = accounts.get(p[1]);
        switch (p[0]) {
            case "validity":
                String reason = refusal(p[1], p[2]);
                return String.format("{\"data\":[{\"status\":\"%s\",\"message\":\"%s\"}]}",
                        reason == null, reason == null ? "Welcome " + p[1] : reason);
            case "duration":
                if (account == null || !account[0].equals(p[2])) return "{\"data\":[]}";
                return "{\"data\":[{\"duration\":\"" + daysLeft(account) + " days\"}]}";
            case "voucher":
                Integer days = account == null ? null : mVouchers.remove(p[2]);
                if (days == null) return "{\"status\":\"error\",\"message\":\"Unknown user or used voucher code\"}";
                LocalDate expiry = LocalDate.parse(account[1]), today = LocalDate.now();
                account[1] = (expiry.isAfter(today) ? expiry : today).plusDays(days).toString();
                return "{\"status\":\"success\",\"message\":\"" + days + " days added\"}";
            default:
                return null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        // each part of the path decoded on its own, so an encoded '/' stays inside its part
        String[] parts = exchange.getRequestURI().getRawPath().substring("/api/".length()).split("/");
        for (int i = 0; i < parts.length; i++) parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
        String body = answer(parts);
        byte[] out = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private void gateway(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            String[] auth = String.valueOf(in.readLine()).split(" ");
            String reason = auth.length == 3 && auth[0].equals("AUTH") ? refusal(auth[1], auth[2]) : "Bad request";
            out.write(((reason == null ? "OK 10.8.0.2" : "FAIL " + reason) + "\n").getBytes(StandardCharsets.UTF_8));
            if (reason != null) return;
            while ("PING".equals(in.readLine())) out.write("PONG\n".getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    public void start() throws IOException {
        InetAddress local = InetAddress.getLoopbackAddress();
        mHttp = HttpServer.create(new InetSocketAddress(local, 18080), 0);
        mHttp.createContext("/api/", this::serve);
        mHttp.start();
        mGateway = new ServerSocket(18443, 50, local);
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = mGateway.accept();
                    new Thread(() -> gateway(socket)).start();
                }
            } catch (IOException closed) {
            }
        }).start();
    }

    public void stop() throws IOException {
        mHttp.stop(0);
        mGateway.close();
    }

    public static void main(String[] args) throws Exception {
        new StubProvider(Paths.get(args.length > 0 ? args[0] : "stubs")).start();
        System.out.println("Stand-in provider on localhost: API 18080, gateway 18443");
    }
}
