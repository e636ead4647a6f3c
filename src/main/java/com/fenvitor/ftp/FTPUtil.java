/*
 * Owns one lazily created Commons Net FTPClient and connects it with the server address and
 * credentials read from SPUtils. getFtpClient reconnects through openConnect whenever the client
 * is not connected, openConnect runs connect, login and session setup in that order, and
 * closeConnect ends the session. ServerFile objects holding the same FTPUtil share this one
 * client.
 */
package com.fenvitor.ftp;

import com.fenvitor.utils.LogUtil;
import com.fenvitor.utils.SPUtils;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPReply;

public class FTPUtil {

    private FTPClient ftpClient;

    /**
     * Connect failures are only logged, so the client returned may still be unconnected.
     */
    public FTPClient getFtpClient() {

        if (ftpClient == null) {
            ftpClient = new FTPClient();
        }

        if (!ftpClient.isConnected()) {

            try {
                openConnect();
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.e("FTPUtil.getFtpClient---->", "获取FTPClient时出错！");
            }
        }
        return ftpClient;
    }


    /**
     * 访问ftp前需要调用此方法打开ftp连接
     * @throws IOException 打开连接失败
     */
    public void openConnect() throws IOException {

        if (ftpClient == null){
            ftpClient = new FTPClient();
        }

        ftpClient.setControlEncoding("UTF-8");
        ftpClient.connect(new SPUtils().getServerIP(), FTPClient.DEFAULT_PORT);
        int reply = ftpClient.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            ftpClient.disconnect();
            throw new IOException("connect fail: " + reply);
        }

        ftpClient.login(new SPUtils().getUserName(), new SPUtils().getPassWord());
        reply = ftpClient.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            ftpClient.disconnect();
            throw new IOException("connect fail: " + reply);
        }

        // The first word of the system type reply picks the listing parser, e.g. "UNIX Type: L8"
        // gives "UNIX".
        FTPClientConfig conf = new FTPClientConfig(ftpClient.getSystemType().split(" ")[0]);
        conf.setServerLanguageCode("zh");
        ftpClient.configure(conf);
        // Passive mode is set after connecting because connecting resets the data connection mode
        // to active.
        ftpClient.enterLocalPassiveMode();
        ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
        // 3600000 ms is a one-hour socket read timeout.
        ftpClient.setSoTimeout(3600000);
        ftpClient.setListHiddenFiles(true);
    }

    /**
     * 关闭ftp连接用logout()
     * @throws IOException 关闭连接失败
     */
    public void closeConnect() throws IOException {
        if (ftpClient != null) {
            try {
                ftpClient.logout();
            } finally {
                ftpClient.disconnect();
            }
        }
    }

}
