/*
 * Feeds hand-built input to three parsers and checks the fields they return. frame writes binary
 * response frames, in ok, empty and error forms, for MySocketRsp. writeAp writes access point
 * records that APS reads as a list. A small HTML page gives radio inputs whose onClick arguments
 * model.AP splits into fields. Each input builder mirrors the byte layout or argument order that
 * the matching parser expects, so changing a parser's layout means changing its builder here.
 */
package com.fenvitor.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvitor.model.tcp.AP;
import com.fenvitor.model.tcp.APS;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The device protocol's parsers: response frames (MySocketRsp), the TCP access point list (APS)
 * and an access point of the web admin's scan page (model.AP.parseFromElement).
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolParsingTest {

    /** a response frame as MySocketUtil describes it: 16-byte head, result code, then the payload */
    private static byte[] frame(int commandId, int result, byte[] payload) {
        // The length counts the 16-byte head, the 2-byte result code and the payload; a 6-byte
        // payload gives 16 + 2 + 6 = 24.
        int length = 16 + 2 + payload.length;
        byte[] f = new byte[length];
        // Byte 1 is the command type, read back as 2; byte 0 and bytes 4 to 11 stay zero.
        f[1] = 2;
        // The command id goes big-endian into bytes 2 and 3, so 0x8305 becomes 0x83 then 0x05.
        f[2] = (byte) (commandId >> 8);
        f[3] = (byte) commandId;
        // The total length goes big-endian into bytes 12 to 15; 24 writes three zero bytes and
        // then 24.
        f[12] = (byte) (length >> 24);
        f[13] = (byte) (length >> 16);
        f[14] = (byte) (length >> 8);
        f[15] = (byte) length;
        // The result code is big-endian in bytes 16 and 17, and the payload starts at byte 18.
        f[16] = (byte) (result >> 8);
        f[17] = (byte) result;
        System.arraycopy(payload, 0, f, 18, payload.length);
        return f;
    }

    @Test
    public void parsesOkAndErrorFrames() {
        MySocketRsp ok = MySocketRsp.parseFromBytes(frame(0x8305, 0, new byte[]{4, 'h', 'o', 'm', 'e', (byte) 0xC8}));
        assertEquals(2, ok.getHead().getCommandType());
        assertEquals(0x8305, ok.getHead().getCommandId());
        // The head's length is the whole frame's 24 bytes, not the payload's 6.
        assertEquals(24, ok.getHead().getLength_Content());
        assertEquals(0, ok.getResultCode());
        assertArrayEquals(new byte[]{4, 'h', 'o', 'm', 'e', (byte) 0xC8}, ok.getData());

        // an ok frame without data (a set command's answer)
        MySocketRsp empty = MySocketRsp.parseFromBytes(frame(0x8306, 0, new byte[0]));
        assertEquals(0, empty.getResultCode());
        // An ok frame with no payload gives null data, not an empty array.
        assertNull(empty.getData());

        // an error frame: result code, 2-byte message length, message
        byte[] msg = "bad request".getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[2 + msg.length];
        // The message length is two big-endian bytes; 11 fits in the low byte, so the high byte
        // stays zero.
        payload[1] = (byte) msg.length;
        System.arraycopy(msg, 0, payload, 2, msg.length);
        // A non-zero result code makes the parser read the payload as an error message, so no data
        // is returned.
        MySocketRsp error = MySocketRsp.parseFromBytes(frame(0x8304, 0x0102, payload));
        assertEquals(0x8304, error.getHead().getCommandId());
        assertEquals(0x0102, error.getResultCode());
        assertEquals(msg.length, error.getErrorLength());
        assertEquals("bad request", error.getErrorMsg());
        assertNull(error.getData());
    }

    /**
     * One record: a 1-byte SSID length and the SSID, then the MAC in 17 bytes, zero-padded.
     * Channel, security and encryption follow as one byte each, then a 1-byte password length, the
     * password, and the connect flag.
     */
    private static void writeAp(ByteArrayOutputStream out, String ssid, String mac, int channel, int security,
                                int encry, String password, int connect) {
        byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
        out.write(ssidBytes.length);
        out.write(ssidBytes, 0, ssidBytes.length);
        byte[] macBytes = new byte[17];
        byte[] m = mac.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(m, 0, macBytes, 0, m.length);
        out.write(macBytes, 0, 17);
        // ByteArrayOutputStream.write(int) keeps the low 8 bits, so channel 165 is stored as 0xA5,
        // which a signed byte read would see as -91.
        out.write(channel);
        out.write(security);
        out.write(encry);
        byte[] pwd = password.getBytes(StandardCharsets.UTF_8);
        out.write(pwd.length);
        out.write(pwd, 0, pwd.length);
        out.write(connect);
    }

    @Test
    public void parsesTheAccessPointListOfTheTcpProtocol() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeAp(bytes, "HomeNet", "00:11:22:33:44:55", 6, 2, 2, "", 0);
        // The middle record has a non-empty password, which checks that the password length field
        // moves the reader to the correct start of the next record.
        writeAp(bytes, "Office 2G", "00:11:22:33:44:77", 165, 1, 1, "office2024", 1);
        writeAp(bytes, "CoffeeShop", "00:11:22:33:44:66", 1, 0, 0, "", 0);

        List<AP> aps = new APS(bytes.toByteArray()).parseFromBytes();

        assertEquals(3, aps.size());
        AP home = aps.get(0);
        assertEquals("HomeNet", home.getSsid());
        assertEquals("00:11:22:33:44:55", home.getMac());
        assertEquals("6", home.getChannel());
        assertEquals("2", home.getSecurityMode());
        assertEquals("2", home.getEncry());
        assertEquals("", home.getPassword());
        assertEquals("0", home.getConnect());
        AP office = aps.get(1);
        assertEquals("Office 2G", office.getSsid());
        assertEquals("165", office.getChannel()); // read unsigned
        assertEquals("1", office.getSecurityMode());
        assertEquals("office2024", office.getPassword());
        assertEquals("1", office.getConnect());
        AP cafe = aps.get(2);
        assertEquals("CoffeeShop", cafe.getSsid());
        assertEquals("0", cafe.getSecurityMode());
        assertEquals("0", cafe.getConnect());

        // An empty byte array parses to an empty list rather than failing.
        assertEquals(0, new APS(new byte[0]).parseFromBytes().size());
    }

    @Test
    public void parsesAnAccessPointOfTheScanPage() {
        // The first onClick passes nine quoted arguments and the second only three, to cover both
        // full and partial scan entries.
        String page = "<html><body><form><table>"
                + "<tr><td><input type=\"radio\" name=\"selectedSSID\" value=\"Office 2G\" "
                + "onClick=\"selectedSSIDChange('Office 2G','11','00:11:22:33:44:77','wpapsk','tkip','40','11b/g/n','ABOVE','In')\" checked></td></tr>"
                + "<tr><td><input type=\"radio\" name=\"selectedSSID\" value=\"Short\" "
                + "onClick=\"selectedSSIDChange('Short','3','00:11:22:33:44:88')\"></td></tr>"
                + "</table></form></body></html>";
        Elements radios = Jsoup.parse(page).getElementsByAttributeValue("type", "radio");
        Element radio = radios.get(0);

        // Fully qualified because model.tcp.AP is imported under the same simple name.
        com.fenvitor.model.AP ap = com.fenvitor.model.AP.parseFromElement(radio.attr("value"), radio.attr("onClick"));
        assertEquals("Office 2G", ap.getSsid());
        assertEquals("11", ap.getChannel());
        assertEquals("00:11:22:33:44:77", ap.getMac());
        // Security mode and encryption come back upper-cased, "wpapsk" as "WPAPSK" and "tkip" as
        // "TKIP"; the other fields keep the page's case.
        assertEquals("WPAPSK", ap.getSecurity_mode());
        assertEquals("TKIP", ap.getEncry());
        assertEquals("40", ap.getRssi());
        assertEquals("11b/g/n", ap.getWmode());
        assertEquals("ABOVE", ap.getExtch());
        assertEquals("In", ap.getNetworktype());

        // fewer fields than the page normally gives: the ones present are kept, the rest stay null
        Element shortRadio = radios.get(1);
        com.fenvitor.model.AP partial = com.fenvitor.model.AP.parseFromElement(shortRadio.attr("value"),
                shortRadio.attr("onClick"));
        assertEquals("Short", partial.getSsid());
        assertEquals("3", partial.getChannel());
        assertEquals("00:11:22:33:44:88", partial.getMac());
        assertNull(partial.getSecurity_mode());
        assertNull(partial.getNetworktype());
    }
}
