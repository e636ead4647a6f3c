package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The device's web admin on port 80: the five pages the app reads and posts to, answered from
 * the stand-in's State. Page structure follows what the app's jsoup code looks for (an input
 * id="ssid_value_id", radio inputs with selectedSSIDChange(...) in onClick, an element
 * id="dmzSet" with the bridge status).
 */
public class AdminPages {

    private final State state;

    public AdminPages(State state) {
        this.state = state;
    }

    public HttpServer start(String host, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/quick/wifi_basic.asp", ex -> send(ex, 200, wifiBasicPage()));
        server.createContext("/goform/APSecurity", ex -> {
            Map<String, String> p = form(ex);
            state.setWifi(p.getOrDefault("mssid_0", state.ssid), p.get("security_mode"), p.get("cipher"),
                    p.getOrDefault("passphrase", ""));
            send(ex, 200, wifiBasicPage());
        });
        server.createContext("/goform/apcliscanlist", ex -> {
            form(ex);
            send(ex, 200, scanListPage());
        });
        server.createContext("/goform/wirelessApcli", ex -> {
            Map<String, String> p = form(ex);
            state.bridge(p.getOrDefault("apcli_ssid", ""), p.get("apcli_bssid"), p.get("apcli_wpapsk"));
            send(ex, 200, apcliPage());
        });
        server.createContext("/quick/apcli.asp", ex -> send(ex, 200, apcliPage()));
        server.createContext("/", ex -> send(ex, 404, "<html><body>Not found</body></html>"));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private String wifiBasicPage() {
        synchronized (state) {
            return "<html><head><title>Wireless Basic</title></head><body>\n"
                    + "<form method=\"post\" name=\"security_form\" action=\"/goform/APSecurity\">\n"
                    + "<input type=\"hidden\" name=\"ssidIndex\" value=\"0\">\n"
                    + "SSID <input type=\"text\" name=\"mssid_0\" id=\"ssid_value_id\" value=\"" + esc(state.ssid) + "\"><br>\n"
                    + "Security mode <input type=\"text\" name=\"security_mode\" value=\"" + esc(state.securityMode) + "\"><br>\n"
                    + "Cipher <input type=\"text\" name=\"cipher\" value=\"" + esc(state.cipher) + "\"><br>\n"
                    + "Pass phrase <input type=\"password\" name=\"passphrase\" value=\"" + esc(state.passphrase) + "\"><br>\n"
                    + "<input type=\"submit\" value=\"Apply\">\n"
                    + "</form></body></html>\n";
        }
    }

    private String scanListPage() {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><title>AP Client</title></head><body>\n")
                .append("<form method=\"post\" name=\"apcli_form\" action=\"/goform/wirelessApcli\">\n<table>\n")
                .append("<tr><td></td><td>SSID</td><td>Channel</td><td>MAC</td><td>Security</td><td>Signal</td></tr>\n");
        synchronized (state) {
            for (State.Ap ap : state.aps) {
                String args = String.join("','", ap.ssid, ap.channel, ap.mac, ap.security, ap.encryption,
                        ap.rssi, ap.wmode, ap.extch, ap.type);
                sb.append("<tr><td><input type=\"radio\" name=\"selectedSSID\" value=\"").append(esc(ap.ssid))
                        .append("\" onClick=\"selectedSSIDChange('").append(esc(args)).append("')\"")
                        .append(ap == state.bridged ? " checked" : "").append("></td>")
                        .append("<td>").append(esc(ap.ssid)).append("</td><td>").append(esc(ap.channel))
                        .append("</td><td>").append(esc(ap.mac)).append("</td><td>").append(esc(ap.security))
                        .append("/").append(esc(ap.encryption)).append("</td><td>").append(esc(ap.rssi))
                        .append("</td></tr>\n");
            }
            sb.append("</table>\n").append(statusLine()).append("</form></body></html>\n");
        }
        return sb.toString();
    }

    private String apcliPage() {
        synchronized (state) {
            State.Ap ap = state.bridged;
            return "<html><head><title>AP Client</title></head><body>\n"
                    + "<form method=\"post\" name=\"apcli_form\" action=\"/goform/wirelessApcli\">\n"
                    + "SSID <input type=\"text\" name=\"apcli_ssid\" value=\"" + (ap == null ? "" : esc(ap.ssid)) + "\"><br>\n"
                    + "Channel <input type=\"text\" name=\"apcli_channel\" value=\"" + (ap == null ? "" : esc(ap.channel)) + "\"><br>\n"
                    + "MAC <input type=\"text\" name=\"apcli_bssid\" value=\"" + (ap == null ? "" : esc(ap.mac)) + "\"><br>\n"
                    + statusLine()
                    + "</form></body></html>\n";
        }
    }

    private String statusLine() {
        return "Status <span id=\"dmzSet\">" + (state.bridged != null ? "Connected" : "Disconnected") + "</span>\n";
    }

    /** the form parameters of the request body (and of the query string) */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(key, value);
        }
        return params;
    }

    static void send(HttpExchange ex, int code, String html) throws IOException {
        State.log("http " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + code);
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
