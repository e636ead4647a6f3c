/*
 * Starts PlayFileService under Robolectric and reads a 1000-byte file back through its local HTTP
 * port, checking whole-file answers, byte ranges and 404s. setUp writes the file and sets an NTLM
 * authentication on the App before the service is created. Each request goes to /smb/ followed by
 * one URL-encoded host-and-folder path built by open. tearDown destroys the service and deletes
 * the folder again.
 */
package com.fenvitor.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fenvitor.App;
import com.fenvitor.DeviceSupport;
import com.fenvitor.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

import jcifs.smb.NtlmPasswordAuthentication;

/** PlayFileService's answers for the players: whole files, ranges, and files that are not there. */
@RunWith(RobolectricTestRunner.class)
public class PlayFileServiceTest {

    /**
     * The folder's name is also put into the request path by open, so the two must agree.
     */
    private final File mine = new File(DeviceSupport.PUBLIC, "sda1/Documents/t_t3_play");
    /**
     * Each byte holds the low 8 bits of its index. A slice read from a wrong offset therefore
     * fails to match, unless the offset is off by a multiple of 256.
     */
    private final byte[] data = new byte[1000];
    private ServiceController<PlayFileService> service;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        mine.mkdirs();
        Files.write(new File(mine, "clip.mp4").toPath(), data);
        App.getInstance().setAuthentication(new NtlmPasswordAuthentication("127.0.0.1", "admin", "admin"));
        // Only create() is run, with no start command; the requests below rely on the server
        // already listening on FileUtils.port after that.
        service = Robolectric.buildService(PlayFileService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        DeviceSupport.deleteTree(mine);
    }

    @Test
    public void answersRangesWithTheRightBytes() throws Exception {
        HttpURLConnection c = open("clip.mp4", null);
        assertEquals(200, c.getResponseCode());
        assertArrayEquals(data, body(c));

        // Range ends are inclusive: 100-199 is 100 bytes, compared with copyOfRange(100, 200),
        // whose end is exclusive. The header also carries the full length, 1000.
        c = open("clip.mp4", "bytes=100-199");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 100-199/1000", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 100, 200), body(c));

        // open end, and an end past the file, both stop at the last byte
        c = open("clip.mp4", "bytes=990-");
        assertEquals(206, c.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(data, 990, 1000), body(c));
        // An end past the file is cut to the last index, 999, so the header reads 995-999 and the
        // body holds five bytes.
        c = open("clip.mp4", "bytes=995-5000");
        assertEquals("bytes 995-999/1000", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 995, 1000), body(c));

        // A start equal to the length, 1000, lies past the last index, 999, so no byte fits and
        // the answer is 416.
        assertEquals(416, open("clip.mp4", "bytes=1000-").getResponseCode());
    }

    @Test
    public void answers404ForWhatIsNotAFile() throws Exception {
        assertEquals(404, open("missing.mp4", null).getResponseCode());
        // An empty name leaves the path ending in the folder itself, which is not a file.
        assertEquals(404, open("", null).getResponseCode());
        // A path outside /smb/ is also answered with 404.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + FileUtils.port + "/other/x").openConnection();
        assertEquals(404, c.getResponseCode());
    }

    private HttpURLConnection open(String name, String range) throws Exception {
        // The whole path, slashes included, is encoded as one piece: "/" becomes %2F and a space
        // becomes "+". The server must therefore decode a single segment after /smb/.
        String path = URLEncoder.encode("127.0.0.1/Public/sda1/Documents/" + mine.getName() + "/" + name, "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + FileUtils.port + "/smb/" + path).openConnection();
        // A null range sends no Range header, which asks for the whole file and gets 200.
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        // getInputStream throws for status codes of 400 and up, so this is called only on 200 and
        // 206 answers.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
