/*
 * Runs a background thread that listens for UDP datagrams on port 8662, stores each sender's
 * address as the server IP in SPUtils and echoes the datagram back. Until MainActivity.beAuthed is
 * true, each datagram also posts a NetworkEvent with action "action_udp". onCreate starts the
 * thread and onDestroy closes the socket.
 */
package com.fenvitor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.fenvitor.activity.MainActivity;
import com.fenvitor.event.NetworkEvent;
import com.fenvitor.utils.LogUtil;
import com.fenvitor.utils.SPUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.greenrobot.eventbus.EventBus;

/**
 * <p/>
 * Name: UDPService
 */
public class UDPService extends Service {

    private Thread mThread;
    // Closed in onDestroy, which ends the receive loop and frees the port for the next start.
    private DatagramSocket mSocket;
    private SPUtils mSpu;

    public UDPService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mSpu = new SPUtils();

        mThread = new Thread() {
            @Override
            public void run() {
                try {
                    // If binding the port fails, the thread prints the error and exits, leaving
                    // mSocket null, which onDestroy checks for.
                    mSocket = new DatagramSocket(8662);
                    // Datagrams longer than 255 bytes are cut to the buffer size.
                    byte buf[] = new byte[255];
                    //字节数组,用于存放收发的数据包
                    DatagramPacket packet = new DatagramPacket(buf, 255);
                    while (!mSocket.isClosed()) {
                        try {
                            mSocket.receive(packet);
                            //发送方地址即设备IP
                            String deviceIp = packet.getAddress().getHostAddress();
                            LogUtil.i("UDPService", "反向获取设备IP:" + deviceIp);
                            // This writes only when the address has changed, which avoids a
                            // preference write for every datagram.
                            if (!TextUtils.equals(mSpu.getServerIP(), deviceIp)) {
                                mSpu.setServerIP(deviceIp);
                            }
                            if (!MainActivity.beAuthed){
                                NetworkEvent event = new NetworkEvent();
                                event.setAction("action_udp");
                                EventBus.getDefault().post(event);
                            }
                            // The packet still carries the sender's address and port, so send
                            // echoes the received bytes back to that sender.
                            mSocket.send(packet);
                            //恢复数据包大小
                            packet.setLength(255);
                        } catch (IOException e) {
                            // Errors on a single datagram are printed and the loop goes on; once
                            // the socket is closed, receive throws and the loop condition then
                            // stops.
                            e.printStackTrace();
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                    return;
                }
            }
        };
        mThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupting does not wake a thread blocked in DatagramSocket.receive, so the close on
        // the next line is what stops the thread.
        mThread.interrupt();
        if (mSocket != null) mSocket.close();
    }

}
