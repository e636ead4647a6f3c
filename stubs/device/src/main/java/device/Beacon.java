package device;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The device's UDP beacon: a datagram to the phone's port 8662 every two seconds. The app stores
 * the sender's address as the device address and echoes the datagram back to this socket.
 */
public class Beacon {

    public static DatagramSocket start(String host, String target, int targetPort) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(host, 0));
        byte[] payload = "device".getBytes(StandardCharsets.US_ASCII);
        DatagramPacket beacon = new DatagramPacket(payload, payload.length, InetAddress.getByName(target), targetPort);
        Thread sender = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    socket.send(beacon);
                    Thread.sleep(2000);
                } catch (IOException | InterruptedException e) {
                    State.log("beacon: " + e);
                    return;
                }
            }
        }, "beacon");
        Thread echoes = new Thread(() -> {
            byte[] buf = new byte[255];
            boolean answered = false;
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    if (!answered) {
                        answered = true;
                        State.log("beacon echoed by " + p.getAddress().getHostAddress() + ":" + p.getPort());
                    }
                } catch (IOException e) {
                    // a closed port on the phone side comes back as an error here; keep listening
                }
            }
        }, "beacon-echo");
        sender.setDaemon(true);
        echoes.setDaemon(true);
        sender.start();
        echoes.start();
        return socket;
    }
}
