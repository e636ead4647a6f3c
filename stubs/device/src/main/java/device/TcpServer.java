package device;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The device's TCP protocol (the port the app's MySocketUtil uses). Frames are big-endian: a
 * 16-byte head (commandType 2 bytes: 0 request, 2 response; commandId 2 bytes; 8 reserved zero
 * bytes; the whole frame's length 4 bytes), then the body. A response carries the request's id |
 * 0x8000, a 2-byte result code (0 = ok) and the data, or on error a 2-byte length and a message.
 */
public class TcpServer {

    static final int INTERNET_STATUS = 0x0301;
    static final int GET_APS = 0x0303;
    static final int SET_AP = 0x0304;
    static final int GET_WIFI = 0x0305;
    static final int SET_WIFI = 0x0306;

    /** security modes and ciphers by their number in the protocol (the app's tcp AP lists) */
    static final String[] SECURITY = {"OPEN", "WPAPSK", "WPA2PSK", "WPA1PSKWPA2PSK", "SHARED"};
    static final String[] ENCRYPTION = {"NONE", "TKIP", "AES", "TKIPAES"};

    private final State state;

    public TcpServer(State state) {
        this.state = state;
    }

    public ServerSocket start(String host, int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    State.log("tcp accept: " + e);
                }
            }
        }, "tcp");
        t.start();
        return server;
    }

    /** answers each request frame on the connection until the client closes it */
    private void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] head = new byte[16];
                try {
                    in.readFully(head);
                } catch (EOFException e) {
                    return;
                }
                int id = ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
                int length = ((head[12] & 0xFF) << 24) | ((head[13] & 0xFF) << 16) | ((head[14] & 0xFF) << 8) | (head[15] & 0xFF);
                byte[] body = new byte[Math.max(0, length - 16)];
                in.readFully(body);
                State.log("tcp request 0x" + Integer.toHexString(id) + " body " + body.length + " bytes");
                byte[] rsp;
                try {
                    rsp = answer(id, body);
                } catch (IndexOutOfBoundsException e) {
                    rsp = frame(id, 2, "bad request".getBytes(StandardCharsets.UTF_8));
                }
                out.write(rsp);
                out.flush();
            }
        } catch (IOException e) {
            State.log("tcp: " + e);
        }
    }

    private byte[] answer(int id, byte[] body) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        synchronized (state) {
            switch (id) {
                case INTERNET_STATUS:
                    data.write(state.isBridged() ? 1 : 0);
                    break;
                case GET_APS:
                    data.write(state.aps.size());
                    for (State.Ap ap : state.aps) {
                        writeString(data, ap.ssid);
                        byte[] mac = new byte[17];
                        byte[] macBytes = ap.mac.getBytes(StandardCharsets.US_ASCII);
                        System.arraycopy(macBytes, 0, mac, 0, Math.min(17, macBytes.length));
                        data.write(mac, 0, 17);
                        data.write(Integer.parseInt(ap.channel));
                        data.write(indexOf(SECURITY, ap.security));
                        data.write(indexOf(ENCRYPTION, ap.encryption));
                        writeString(data, ap == state.bridged ? state.bridgePassword : "");
                        data.write(ap == state.bridged ? 1 : 0);
                    }
                    break;
                case SET_AP: {
                    // ssidLen, ssid, 17 bytes mac, channel, securityMode, encry, pwdLen, password, connect
                    int i = 0;
                    int ssidLen = body[i++] & 0xFF;
                    String ssid = new String(body, i, ssidLen, StandardCharsets.UTF_8);
                    i += ssidLen;
                    String mac = new String(body, i, 17, StandardCharsets.US_ASCII).trim();
                    i += 17 + 3;
                    int pwdLen = body[i++] & 0xFF;
                    String password = new String(body, i, pwdLen, StandardCharsets.UTF_8);
                    state.bridge(ssid, mac, password);
                    break;
                }
                case GET_WIFI:
                    writeString(data, state.ssid);
                    writeString(data, state.passphrase);
                    break;
                case SET_WIFI: {
                    // ssidLen, ssid, pwdLen, password
                    int ssidLen = body[0] & 0xFF;
                    String ssid = new String(body, 1, ssidLen, StandardCharsets.UTF_8);
                    int pwdLen = body[1 + ssidLen] & 0xFF;
                    String password = new String(body, 2 + ssidLen, pwdLen, StandardCharsets.UTF_8);
                    state.setWifi(ssid, null, null, password);
                    break;
                }
                default:
                    return frame(id, 1, "unknown command".getBytes(StandardCharsets.UTF_8));
            }
        }
        return frame(id, 0, data.toByteArray());
    }

    /** a response frame; on error (result != 0) the data is the message, sent after its 2-byte length */
    static byte[] frame(int id, int result, byte[] data) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        byte[] payload = data;
        if (result != 0) {
            payload = new byte[data.length + 2];
            payload[0] = (byte) (data.length >> 8);
            payload[1] = (byte) data.length;
            System.arraycopy(data, 0, payload, 2, data.length);
        }
        int length = 16 + 2 + payload.length;
        f.write(0);
        f.write(2);
        f.write((id | 0x8000) >> 8);
        f.write(id & 0xFF);
        f.writeBytes(new byte[8]);
        f.write(length >> 24);
        f.write(length >> 16);
        f.write(length >> 8);
        f.write(length);
        f.write(result >> 8);
        f.write(result);
        f.writeBytes(payload);
        return f.toByteArray();
    }

    private static void writeString(ByteArrayOutputStream out, String s) {
        byte[] bs = s.getBytes(StandardCharsets.UTF_8);
        out.write(bs.length);
        out.writeBytes(bs);
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return 0;
    }
}
