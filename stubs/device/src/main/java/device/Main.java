package device;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * A small stand-in for the Wi-Fi storage device the app talks to, written for this project to
 * run the app on one machine; it is not the device's firmware. On 127.0.0.1 it serves:
 * FTP on port 21 (admin/admin, the drives sda1/ and sdb1/ as top-level folders), the web admin
 * pages on port 80, the files of the same tree on port 120, the TCP protocol on port 8099, and a
 * UDP beacon to port 8662 every two seconds. SMB (share Public) is Debian's Samba, started beside
 * it by stubs/device.sh.
 *
 * Usage: java -jar device-standin.jar PUBLIC_DIR APS_FILE
 */
public class Main {

    static final String HOST = "127.0.0.1";

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        State state = new State();
        state.loadAps(Paths.get(args[1]));

        try {
            makeSamples(root);
            startFtp(root);
            new AdminPages(state).start(HOST, 80);
            FileServer.start(HOST, 120, root);
            new TcpServer(state).start(HOST, 8099);
            Beacon.start(HOST, HOST, 8662);
        } catch (Exception e) {
            // a port taken: no half-started device
            e.printStackTrace();
            System.exit(1);
        }
        State.log("ready: ftp 21, http 80, files 120, tcp 8099, beacon to 8662; root " + root);
    }

    static void startFtp(Path root) throws Exception {
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress(HOST);
        lf.setPort(21);
        sf.addListener("default", lf.createListener());
        BaseUser u = new BaseUser();
        u.setName("admin");
        u.setPassword("admin");
        u.setHomeDirectory(root.toString());
        u.setAuthorities(List.<Authority>of(new WritePermission()));
        sf.getUserManager().save(u);
        FtpServer server = sf.createServer();
        server.start();
    }

    /** the drive folders and a few small files to browse, open and transfer */
    static void makeSamples(Path root) throws IOException {
        Path sda1 = root.resolve("sda1");
        Path sdb1 = root.resolve("sdb1");
        for (String dir : new String[]{"Videos", "Music", "Photos", "Documents"}) {
            Files.createDirectories(sda1.resolve(dir));
        }
        Files.createDirectories(sdb1);
        String text = "A sample text file of the device stand-in.\n";
        Files.write(sda1.resolve("Documents/sample.txt"), text.getBytes(StandardCharsets.UTF_8));
        Files.write(sdb1.resolve("sample.txt"), text.getBytes(StandardCharsets.UTF_8));
        writePng(sda1.resolve("Photos/sample.png").toFile(), new Color(0x1E88E5));
        writePng(sdb1.resolve("sample.png").toFile(), new Color(0x43A047));
        writeWav(sda1.resolve("Music/sample.wav").toFile());
    }

    /** a 64x64 PNG: one solid circle on white */
    static void writePng(File file, Color color) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 64, 64);
        g.setColor(color);
        g.fillOval(8, 8, 48, 48);
        g.dispose();
        ImageIO.write(img, "png", file);
    }

    /** one second of a 440 Hz tone, 8 kHz 16-bit mono */
    static void writeWav(File file) throws IOException {
        int rate = 8000;
        byte[] pcm = new byte[rate * 2];
        for (int i = 0; i < rate; i++) {
            short v = (short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000);
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm), format, rate);
        AudioSystem.write(in, AudioFileFormat.Type.WAVE, file);
    }
}
