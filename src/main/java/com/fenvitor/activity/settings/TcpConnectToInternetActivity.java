/*
 * Offers the same upstream Wi-Fi form as the HTTP screen but talks to the device through
 * MySocketUtil. startScan asks for the access point list, and mSocketHandler_aps parses the reply
 * with APS into apList, preselects the network flagged as connected and opens the chooser. Picking
 * an entry sets apIndex and fills the form through setApInfo, whose spinners use the local
 * SpinnerAdapter over the AP name arrays. save sends the chosen AP object and the typed password.
 * mSocketHandler_set then closes the progress dialog and shows a done tip.
 */
package com.fenvitor.activity.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvitor.R;
import com.fenvitor.activity.BaseActivity;
import com.fenvitor.model.tcp.AP;
import com.fenvitor.model.tcp.APS;
import com.fenvitor.net.MySocketRsp;
import com.fenvitor.net.MySocketUtil;
import com.fenvitor.utils.ProgressUtils;
import com.fenvitor.utils.T;

import java.util.ArrayList;
import java.util.List;

/**
 * tcp 连接外网
 */
public class TcpConnectToInternetActivity extends BaseActivity {

    private EditText et_ssid; //SSID
    private EditText et_channel; //信道
    private EditText et_mac; //MAC地址
    private Spinner securityModeSpinner; //安全模式下拉框
    private Spinner encryptionTypeSpinner; //加密类型下拉框
    private EditText et_password; //密码

    /**
     * Index into apList of the network to send, where -1 means none and save refuses to send. Each
     * scan reply resets it before looking for a connected entry.
     */
    private int apIndex = -1;
    private List<AP> apList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_internet);
        setToolbarTitle(R.string.settings_internet);
        setToolbarBg(R.color.theme_orange);

        apList=new ArrayList<>();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.show_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        et_ssid = findViewById(R.id.ssid);
        et_channel = findViewById(R.id.channel);
        et_mac = findViewById(R.id.mac);
        et_password = findViewById(R.id.wifi_password);
        securityModeSpinner=findViewById(R.id.security_mode);
        // Spinners show AP.names_*, while setApInfo picks positions from AP.values_* at the same
        // index, so each names array must line up with its values array.
        SpinnerAdapter securityModeAdapter = new SpinnerAdapter(this,AP.names_securityMode);
        securityModeSpinner.setAdapter(securityModeAdapter);
        securityModeSpinner.setSelection(0);

        encryptionTypeSpinner=findViewById(R.id.encryption_type);
        SpinnerAdapter encryptionTypeAdapter = new SpinnerAdapter(this,AP.names_encry);
        encryptionTypeSpinner.setAdapter(encryptionTypeAdapter);
        encryptionTypeSpinner.setSelection(0);

        startScan();
    }

    private AlertDialog mAlert=null;
    private void showWifi() {
        if(apList.size()>0) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.choose_wifi);
            final String[] data = new String[apList.size()];
            for (int i = 0; i < apList.size(); i++) {
                data[i] = apList.get(i).getSsid();
            }
            // With nothing preselected the first row is shown checked, but apIndex stays -1 until
            // a row is tapped.
            builder.setSingleChoiceItems(data, apIndex==-1?0:apIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    apIndex = which;
                    setApInfo(apList.get(which));
                    mAlert.dismiss();
                }
            });
            mAlert = builder.create();
            // Back presses and outside taps do not close the chooser, so it ends only when a row
            // is picked, and that always sets apIndex.
            mAlert.setCancelable(false);
            mAlert.show();
        }else{
            T.showShort(getApp(), R.string.tip_no_wifi);
        }
    }

    private void setApInfo(AP ap){
        et_ssid.setText(ap.getSsid());
        et_channel.setText(ap.getChannel());
        et_mac.setText(ap.getMac());

        // A mode or encryption string not found in the values array falls back to position 0, e.g.
        // an unknown mode selects the first name in names_securityMode.
        int securityMode_index=0;
        for(int i=0;i<AP.values_securityMode.length;i++){
            if(TextUtils.equals(ap.getSecurityMode(),AP.values_securityMode[i])) {
                securityMode_index=i;
                break;
            }
        }
        securityModeSpinner.setSelection(securityMode_index);

        int encry_index=0;
        for(int i=0;i<AP.values_encry.length;i++){
            if(TextUtils.equals(ap.getEncry(),AP.values_encry[i])) {
                encry_index=i;
                break;
            }
        }
        encryptionTypeSpinner.setSelection(encry_index);
    }


    /**
     * tcp 获取热点
     */
    private Handler mSocketHandler_aps=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The progress dialog is closed for every message, before any other check.
            ProgressUtils.dismiss();
            // A reply that arrives after the screen was left shows no list.
            if (isFinishing()) return false;

            MySocketRsp rsp = (MySocketRsp) msg.obj;
            // Replies with another command id are ignored and leave the list as it was.
            if (rsp != null && rsp.getHead().getCommandId() == 0x8303) {// 获取热点列表
                apList.clear();
                apIndex=-1;
                // The first data byte is skipped and the rest handed to APS. With one byte or none
                // the list stays empty, and showWifi then shows the no-wifi tip.
                if(rsp.getData()!=null&&rsp.getData().length>1){
                    byte[] datas=new byte[rsp.getData().length-1];
                    System.arraycopy(rsp.getData(),1,datas,0,datas.length);
                    List<AP> list=new APS(datas).parseFromBytes();
                    apList.addAll(list);
                    // The first entry whose connect flag is "1" becomes the selection and fills
                    // the form, and later entries are not checked.
                    for(int i=0;i<apList.size();i++){
                        if(TextUtils.equals(apList.get(i).getConnect(),"1")){
                            apIndex=i;
                            setApInfo(apList.get(i));
                            break;
                        }
                    }
                }
                showWifi();
            }
            return false;
        }
    });

    /**
     * 扫描热点
     */
    private void startScan(){
        ProgressUtils.show(R.string.load_ap,this,true);
        MySocketUtil.getAps(getApp(),mSocketHandler_aps);
    }

    /**
     * 保存
     */
    private void save(){
        String password=et_password.getText().toString().trim();

        // Only the chosen AP object from apList and the password are sent. The SSID, channel and
        // MAC fields are not read, and the security spinner is read only for the password rule
        // below.
        if(apIndex==-1){
            T.showShort(getApp(), R.string.tip_no_wifi);
            return;
        }
        // Position 0 is the first security mode name. Every other mode needs at least 8 characters
        // after trimming.
        if(securityModeSpinner.getSelectedItemPosition()!=0&&password.length()<8){
            T.showLong(this,R.string.tip_password_empty);
            return;
        }
        ProgressUtils.show(R.string.loading,this,true);
        MySocketUtil.setAPInfo(getApp(),mSocketHandler_set, apList.get(apIndex),password);
    }

    /**
     * 设置
     */
    private Handler mSocketHandler_set=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // msg is not read, so the same tip shows whatever the reply holds, and the screen
            // stays open.
            ProgressUtils.dismiss();
            T.showShort(TcpConnectToInternetActivity.this,R.string.tip_tcp_over);
            return false;
        }
    });


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * 定义适配器
     */
    class SpinnerAdapter extends BaseAdapter {

        private LayoutInflater mInflater;// 动态布局映射
        private String[] mData;

        /**
         * The array is kept and read on every call, and its length sets the row count.
         */
        SpinnerAdapter(Context context, String[] data){
            this.mData=data;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData.length;
        }

        @Override
        public Object getItem(int position) {
            return mData[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // 自定义视图
            if (convertView == null) {
                // A recycled row is reused with only its text changed. The cast holds because this
                // layout's root is a text view.
                convertView = mInflater.inflate(
                        android.R.layout.simple_spinner_dropdown_item, parent,
                        false);
            }
            // 设置文字
            ((TextView) convertView).setText(mData[position]);
            return convertView;
        }
    }
}
