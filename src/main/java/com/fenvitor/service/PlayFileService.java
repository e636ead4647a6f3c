/*
 * Runs a small HTTP server on a free port that streams SMB files, so components that only take
 * HTTP URLs can read them. onCreate opens the server socket, publishes its port in FileUtils.port
 * and starts an accept loop. That loop gives each connection its own thread running handle. handle
 * parses the request line and Range header, opens the SMB file with the App's stored
 * authentication, writes a 200, 206, 404 or 416 header and then copies the requested byte span.
 * onDestroy closes the server socket, which ends the accept loop.
 */
package com.fenvitor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.fenvitor.App;
import com.fenvitor.utils.FileUtils;
import com.fenvitor.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * 协议转换服务：serves SMB files over HTTP at http://ip:port/smb/ + URL-encoded path after
 * "smb://" (see FileUtils.getHttpUrlByServerFile), so players, the image loader and downloads
 * can open them. Supports "Range: bytes=a-" and "bytes=a-b".
 */
public class PlayFileService extends Service {

    private static final String TAG = "PlayFileService";
    private static final String PREFIX = "/smb/";

    private ServerSocket serverSocket;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // any free port, on all interfaces (the URL uses the phone's address)
            serverSocket = new ServerSocket(0);
            FileUtils.port = serverSocket.getLocalPort();
            LogUtil.i(TAG, "HTTP服务端口:" + FileUtils.port);
        } catch (IOException e) {
            LogUtil.e(TAG, "HTTP服务启动失败:" + e);
            // Without a socket no accept thread starts, and FileUtils.port keeps its previous
            // value.
            return;
        }
        final ServerSocket server = serverSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // accept throws once onDestroy closes the socket, and isClosed then ends the loop.
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        // closed in onDestroy
                    }
                }
            }
        }).start();
    }

    private void handle(Socket socket) {
        boolean headerSent = false;
        try {
            // ISO-8859-1 maps each byte to one char, so the header bytes are read back unchanged.
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            OutputStream out = socket.getOutputStream();
            String requestLine = reader.readLine();
            String range = null;
            String line;
            // Headers end at the first blank line or at the end of the stream. Only Range is kept,
            // and its name is matched case-insensitively.
            while ((line = reader.readLine()) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = line.substring(colon + 1).trim();
                }
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            // parts[0] is the method and parts[1] the target; a missing request line or a target
            // outside /smb/ gets a 404.
            if (parts.length < 2 || !parts[1].startsWith(PREFIX)) {
                sendError(out, "404 Not Found");
                return;
            }
            boolean head = parts[0].equals("HEAD");
            String path = URLDecoder.decode(parts[1].substring(PREFIX.length()), "UTF-8");
            LogUtil.i(TAG, "请求文件:" + path);

            SmbFile file = new SmbFile("smb://" + path, App.getInstance().getAuthentication());
            if (!file.exists() || file.isDirectory()) {
                sendError(out, "404 Not Found");
                return;
            }
            long length = file.length();
            long start = 0;
            long end = length - 1;
            boolean partial = false;
            if (!TextUtils.isEmpty(range) && range.startsWith("bytes=")) {
                // The limit -1 keeps a trailing empty part, so "100-" splits into "100" and "". A
                // suffix range such as "-500" leaves bounds[0] empty and is served whole with a
                // 200. A value such as "0-1,5-6" splits into three parts and is ignored too.
                String[] bounds = range.substring(6).split("-", -1);
                if (bounds.length == 2 && bounds[0].length() > 0) {
                    start = Long.parseLong(bounds[0].trim());
                    if (bounds[1].trim().length() > 0) {
                        // The end is clamped to the last byte: "bytes=100-199" on a 150-byte file
                        // serves bytes 100 to 149.
                        end = Math.min(Long.parseLong(bounds[1].trim()), length - 1);
                    }
                    partial = true;
                }
            }
            // A start at or past the end cannot be served, so the reply is a 416 with the total
            // size in Content-Range.
            if (partial && start >= length) {
                out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                out.flush();
                return;
            }
            String contentType = URLConnection.guessContentTypeFromName(file.getName());
            if (contentType == null) {
                contentType = "application/octet-stream";
            }
            StringBuilder header = new StringBuilder();
            header.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            header.append("Content-Type: ").append(contentType).append("\r\n");
            // The span is inclusive: with length 1000 and range 200-499 this is 300, and
            // Content-Range reads bytes 200-499/1000.
            header.append("Content-Length: ").append(end - start + 1).append("\r\n");
            if (partial) {
                header.append("Content-Range: bytes ").append(start).append("-").append(end)
                        .append("/").append(length).append("\r\n");
            }
            header.append("Accept-Ranges: bytes\r\n");
            header.append("Connection: close\r\n\r\n");
            out.write(header.toString().getBytes("ISO-8859-1"));
            // Once the status line is out a second one cannot be sent, so later failures only
            // close the socket.
            headerSent = true;
            if (!head) {
                InputStream in = new SmbFileInputStream(file);
                try {
                    long skipped = 0;
                    while (skipped < start) {
                        // skip may move fewer bytes than asked, so it repeats until start is
                        // reached or it makes no progress.
                        long n = in.skip(start - skipped);
                        if (n <= 0) {
                            break;
                        }
                        skipped += n;
                    }
                    byte[] buff = new byte[64 * 1024];
                    long remain = end - start + 1;
                    while (remain > 0) {
                        // Each read is capped by the bytes still owed, so the body never exceeds
                        // Content-Length.
                        int n = in.read(buff, 0, (int) Math.min(buff.length, remain));
                        if (n < 0) {
                            break;
                        }
                        out.write(buff, 0, n);
                        remain -= n;
                    }
                } finally {
                    in.close();
                }
            }
            out.flush();
        } catch (Exception e) {
            // the player closing the connection while seeking lands here too
            LogUtil.e(TAG, "HTTP请求处理失败:" + e);
            // A bad Range number or an SMB failure before the header still gets a 404 reply.
            if (!headerSent) {
                try {
                    sendError(socket.getOutputStream(), "404 Not Found");
                } catch (IOException ignored) {
                }
            }
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void sendError(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.flush();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
