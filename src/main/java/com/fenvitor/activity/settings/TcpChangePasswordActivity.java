/*
 * Reads the device's current SSID over the socket link and lets the user send a new SSID and
 * password back. onCreate wires the views and asks MySocketUtil for the SSID and password, and the
 * reply arrives on mInitHandler, which decodes a length-prefixed SSID into the form. save checks
 * both fields and sends them through MySocketUtil.setWifiInfo. mSocketHandler then closes the
 * progress dialog and shows a done tip for whatever message comes back.
 */
package com.fenvitor.activity.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenvitor.R;
import com.fenvitor.activity.BaseActivity;
import com.fenvitor.net.MySocketRsp;
import com.fenvitor.net.MySocketUtil;
import com.fenvitor.utils.ProgressUtils;
import com.fenvitor.utils.SPUtils;
import com.fenvitor.utils.T;

/**
 * tcp 修改密码
 */
public class TcpChangePasswordActivity extends BaseActivity {

    private Button btn_save; //保存按钮

    private EditText et_ssid; //SSID
    private EditText et_password;
    private SPUtils mSp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setToolbarTitle(R.string.settings_password);
        setToolbarBg(R.color.theme_green);

        mSp=new SPUtils(this);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        et_ssid=findViewById(R.id.ssid);
        et_password=findViewById(R.id.wifi_password);

        btn_save=findViewById(R.id.save);
        btn_save.setVisibility(View.VISIBLE);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // The handler fields are set when the activity object is built, before onCreate runs, so
        // mInitHandler is ready to take the reply here.
        MySocketUtil.getSsidAndPassword(getApp(),mInitHandler);
    }

    /**
     * 初始化
     */
    private Handler mInitHandler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            MySocketRsp rsp = (MySocketRsp) msg.obj;
            // Only a reply with result code 0 and command id 0x8305 fills the form. Anything else
            // is ignored and the field keeps what was typed.
            if (rsp != null && rsp.getResultCode() == 0) {
                if (rsp.getHead().getCommandId() == 0x8305) {// 获取SSID
                    byte[] datas = rsp.getData();
                    if (datas != null && datas.length > 0) {
                        // Data is a length byte followed by the SSID bytes. The length is read
                        // unsigned and capped at what remains, e.g. {5,'h','o','m','e'} claims 5
                        // but yields 4 bytes, "home".
                        int ssidLength= datas[0]&0xff;
                        ssidLength = Math.min(ssidLength, datas.length - 1);
                        byte[] ssidBytes=new byte[ssidLength];
                        for(int i=0;i<ssidLength;i++){
                            ssidBytes[i]=datas[i+1];
                        }
                        // Bytes are decoded with the platform's default charset.
                        String ssid=new String(ssidBytes);
                        et_ssid.setText(ssid);
                    }
                }
            }
            return false;
        }
    });

    /**
     * 保存
     */
    private void save() {
        String ssid=et_ssid.getText().toString().trim();
        String password=et_password.getText().toString().trim();
        if (TextUtils.isEmpty(ssid)) {
            T.showLong(this, R.string.tip_device_empty);
            return;
        }
        // No security mode is chosen on this screen, so any password under 8 characters after
        // trimming is refused.
        if (password.length()<8) {
            T.showLong(this, R.string.tip_password_empty);
            return;
        }

        ProgressUtils.show("", this, true);
        MySocketUtil.setWifiInfo(getApp(),mSocketHandler,ssid, password);
    }

    /**
     * 设置密码
     */
    private Handler mSocketHandler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // msg is not read, so the same tip shows whatever the reply holds, and the screen
            // stays open.
            ProgressUtils.dismiss();
            T.showShort(TcpChangePasswordActivity.this,R.string.tip_tcp_over);
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
