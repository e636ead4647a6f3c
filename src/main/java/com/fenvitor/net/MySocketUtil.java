/*
 * Builds request frames for the device's TCP protocol and sends each one on a new thread to the
 * saved server IP at port 8099. The reply goes to the caller's Handler with the command id as
 * msg.what. The public commands differ only in their body: the getters send none, while setAPInfo
 * and setWifiInfo encode length-prefixed strings and single-byte fields. send frames the body with
 * buildFrame, reads the 16-byte reply head to learn the full length, then reads the rest and hands
 * it to MySocketRsp. The hex helpers format frames and command ids for the log.
 */
package com.fenvitor.net;

import android.content.Context;
import android.os.Handler;

import com.fenvitor.model.tcp.AP;
import com.fenvitor.utils.LogUtil;
import com.fenvitor.utils.SPUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP client of the device protocol. Frames are big-endian: a 16-byte head (commandType 2 bytes,
 * commandId 2 bytes, 8 reserved zero bytes, the whole frame length 4 bytes), then the body.
 * Every call runs on its own thread and hands the parsed MySocketRsp to the Handler as msg.obj,
 * or null when the device does not answer.
 */
public class MySocketUtil {

    private static final String TAG = "MySocketUtil";

    public static final int PORT = 8099;
    private static final int TIMEOUT = 5000;

    private static final int TYPE_REQUEST = 0x00;
    private static final int HEAD_LENGTH = 16;

    private static final int CMD_INTERNET_STATUS = 0x0301;
    private static final int CMD_GET_APS = 0x0303;
    private static final int CMD_SET_AP = 0x0304;
    private static final int CMD_GET_WIFI = 0x0305;
    private static final int CMD_SET_WIFI = 0x0306;

    /**
     * 获取外网连接状态
     */
    public static void getInternetStatus(Context context, Handler handler) {
        send(handler, CMD_INTERNET_STATUS, new byte[0]);
    }

    /**
     * 获取热点列表
     */
    public static void getAps(Context context, Handler handler) {
        send(handler, CMD_GET_APS, new byte[0]);
    }

    /**
     * 桥接到热点：body is the AP's layout (as APS reads it) with the new password
     */
    public static void setAPInfo(Context context, Handler handler, AP ap, String password) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeString(body, ap.getSsid());
        // The MAC goes in a fixed 17-byte field: shorter text is zero-padded and longer text is
        // cut at 17 bytes.
        byte[] mac = new byte[17];
        byte[] macBytes = ap.getMac().getBytes();
        System.arraycopy(macBytes, 0, mac, 0, Math.min(macBytes.length, mac.length));
        body.write(mac, 0, mac.length);
        // Channel, security mode, encryption and connect are decimal strings written as one byte
        // each, and write(int) keeps only the low 8 bits. A non-numeric value throws
        // NumberFormatException on the caller's thread before any connection is made.
        body.write(Integer.parseInt(ap.getChannel()));
        body.write(Integer.parseInt(ap.getSecurityMode()));
        body.write(Integer.parseInt(ap.getEncry()));
        writeString(body, password);
        body.write(Integer.parseInt(ap.getConnect()));
        send(handler, CMD_SET_AP, body.toByteArray());
    }

    /**
     * 获取SSID和密码
     */
    public static void getSsidAndPassword(Context context, Handler handler) {
        send(handler, CMD_GET_WIFI, new byte[0]);
    }

    /**
     * 设置SSID和密码：ssid length 1 byte, ssid, password length 1 byte, password
     */
    public static void setWifiInfo(Context context, Handler handler, String ssid, String password) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeString(body, ssid);
        writeString(body, password);
        send(handler, CMD_SET_WIFI, body.toByteArray());
    }

    // 1 byte length, then the bytes
    private static void writeString(ByteArrayOutputStream out, String s) {
        // getBytes uses the platform default charset, and the length prefix is one byte, so the
        // encoded string must be at most 255 bytes.
        byte[] bytes = s.getBytes();
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] buildFrame(int commandId, byte[] body) {
        // The length field counts the head as well: an empty body gives 16, sent as 00 00 00 10 in
        // bytes 12 to 15.
        int length = HEAD_LENGTH + body.length;
        byte[] frame = new byte[length];
        frame[0] = (byte) (TYPE_REQUEST >> 8);
        frame[1] = (byte) TYPE_REQUEST;
        // Big-endian: command 0x0303 puts 0x03 in byte 2 and 0x03 in byte 3.
        frame[2] = (byte) (commandId >> 8);
        frame[3] = (byte) commandId;
        // 4..11 reserved, all zero
        frame[12] = (byte) (length >> 24);
        frame[13] = (byte) (length >> 16);
        frame[14] = (byte) (length >> 8);
        frame[15] = (byte) length;
        System.arraycopy(body, 0, frame, HEAD_LENGTH, body.length);
        return frame;
    }

    private static void send(final Handler handler, final int commandId, final byte[] body) {
        // The IP is read on the calling thread at call time, so a later IP change does not affect
        // a request already started.
        final String ip = new SPUtils().getServerIP();
        new Thread(new Runnable() {
            @Override
            public void run() {
                MySocketRsp rsp = null;
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(ip, PORT), TIMEOUT);
                    socket.setSoTimeout(TIMEOUT);
                    byte[] frame = buildFrame(commandId, body);
                    LogUtil.i(TAG, "发送请求:" + bytesToString(frame, ","));
                    OutputStream out = socket.getOutputStream();
                    out.write(frame);
                    out.flush();

                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    byte[] headBytes = new byte[HEAD_LENGTH];
                    in.readFully(headBytes);
                    int length = MySocketHead.parseFromBytes(headBytes).getLength_Content();
                    // The head's length covers the whole frame, so anything under 16 cannot be
                    // valid and is rejected before the buffer is allocated.
                    if (length < HEAD_LENGTH) {
                        throw new IOException("bad frame length " + length);
                    }
                    byte[] rspBytes = new byte[length];
                    System.arraycopy(headBytes, 0, rspBytes, 0, HEAD_LENGTH);
                    in.readFully(rspBytes, HEAD_LENGTH, length - HEAD_LENGTH);
                    rsp = MySocketRsp.parseFromBytes(rspBytes);
                } catch (IOException e) {
                    LogUtil.e(TAG, "TCP请求失败:0x" + toHexString(commandId, 4) + " " + e);
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Sent on success and on failure alike; msg.obj is null after any IOException, so
                // handlers must check it.
                handler.sendMessage(handler.obtainMessage(commandId, rsp));
            }
        }).start();
    }

    /**
     * value in hex, zero-padded to at least width digits
     */
    public static String toHexString(int value, int width) {
        // Pads on the left: value 0x301 with width 4 gives "301" and then "0301". Longer values
        // are not cut.
        StringBuilder sb = new StringBuilder(Integer.toHexString(value).toUpperCase());
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    public static String toHexString(byte b) {
        // Masking with 0xFF turns the signed byte -1 into 255, printed as "FF".
        return toHexString(b & 0xFF, 2);
    }

    public static String bytesToString(byte[] bytes, String separator) {
        // Null prints as an empty string; bytes 0x01 and 0x0A with "," give "01,0A".
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(toHexString(bytes[i]));
        }
        return sb.toString();
    }
}
