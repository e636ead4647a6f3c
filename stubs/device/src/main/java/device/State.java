package device;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in device's state, shared by the web admin pages and the TCP protocol: its own Wi-Fi
 * (SSID, security, cipher, passphrase), the access points in range (read from a data file) and the
 * bridge to one of them. Kept in memory; a restart begins again from the defaults.
 */
public class State {

    /** One access point in range; the key is the passphrase it accepts (empty when open). */
    public static class Ap {
        public String ssid, channel, mac, security, encryption, rssi, wmode, extch, type, key;
    }

    public String ssid = "Storage-StandIn";
    public String securityMode = "WPA2PSK";
    public String cipher = "AES";
    public String passphrase = "12345678";

    public final List<Ap> aps = new ArrayList<>();

    /** the access point the device is bridged to, null when none */
    public Ap bridged;
    /** the passphrase given for the bridge */
    public String bridgePassword = "";

    /**
     * Reads the access points: one a line, fields separated by "|":
     * ssid|channel|mac|security|encryption|rssi|wmode|extch|type|key. Lines starting with # are skipped.
     */
    public void loadAps(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|", -1);
            Ap ap = new Ap();
            ap.ssid = fields[0];
            ap.channel = fields[1];
            ap.mac = fields[2];
            ap.security = fields[3];
            ap.encryption = fields[4];
            ap.rssi = fields[5];
            ap.wmode = fields[6];
            ap.extch = fields[7];
            ap.type = fields[8];
            ap.key = fields.length > 9 ? fields[9] : "";
            aps.add(ap);
        }
    }

    public synchronized boolean isBridged() {
        return bridged != null;
    }

    /**
     * Bridges to the access point with this SSID (and MAC when given) if it is in range and
     * accepts the password; otherwise the device is left unbridged. Returns whether it bridged.
     */
    public synchronized boolean bridge(String apSsid, String mac, String password) {
        bridged = null;
        bridgePassword = password == null ? "" : password;
        for (Ap ap : aps) {
            if (ap.ssid.equals(apSsid) && (mac == null || mac.isEmpty() || ap.mac.equalsIgnoreCase(mac))) {
                if ("OPEN".equalsIgnoreCase(ap.security) || ap.key.equals(bridgePassword)) {
                    bridged = ap;
                }
                break;
            }
        }
        log("bridge " + apSsid + " -> " + (bridged != null ? "Connected" : "Disconnected"));
        return bridged != null;
    }

    public synchronized void setWifi(String newSsid, String newSecurity, String newCipher, String newPassphrase) {
        ssid = newSsid;
        if (newSecurity != null) {
            securityMode = newSecurity;
        }
        if (newCipher != null) {
            cipher = newCipher;
        }
        passphrase = newPassphrase;
        log("wifi ssid=" + ssid + " security=" + securityMode + " cipher=" + cipher + " passphrase=" + passphrase);
    }

    static void log(String s) {
        System.out.println("[device] " + s);
    }
}
