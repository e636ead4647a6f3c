/*
 * Lets the user choose an upstream Wi-Fi network for the device and send its settings to the
 * device's web interface over HTTP. On open, and from the show-wifi button, startScan posts a scan
 * request to the server address held by SPUtils. It parses the returned HTML with Jsoup into
 * apList and records the checked entry in apIndex. It then fills the form through setApInfo and
 * opens the chooser from showWifi, where picking a network fills the form again. save reads the
 * form, checks it and posts the settings, and either reply closes the screen; pending requests are
 * cancelled in onDestroy.
 */
package com.fenvitor.activity.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenvitor.R;
import com.fenvitor.activity.BaseActivity;
import com.fenvitor.model.AP;
import com.fenvitor.net.MyHttpRequest;
import com.fenvitor.utils.LogUtil;
import com.fenvitor.utils.ProgressUtils;
import com.fenvitor.utils.SPUtils;
import com.fenvitor.utils.T;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * http 连接外网
 */
public class ConnectToInternetActivity extends BaseActivity {

    /**
     * Shows the text of the element with id dmzSet from the scan page.
     */
    private TextView status;  //状态
    private EditText et_ssid; //SSID
    private EditText et_channel; //信道
    private EditText et_mac; //MAC地址
    private Spinner securityModeSpinner; //安全模式下拉框
    private Spinner encryptionTypeSpinner; //加密类型下拉框
    private EditText et_password; //密码

    private SPUtils mSp;
    /**
     * Position of the chosen network in apList. Each scan resets it to -1 and then sets it to the
     * radio carrying a checked attribute, and a tap in the chooser overwrites it.
     */
    private int apIndex = 0;
    private List<AP> apList;
    private ArrayAdapter<CharSequence> securityModeAdapter;
    private ArrayAdapter<CharSequence> encryptionTypeAdapter;
    /**
     * Value arrays sent to the device, indexed by spinner position in save. The spinners show the
     * matching name arrays, so each value array must line up index by index with its name array.
     */
    private String[] security_modes,encryption_types;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_internet);
        setToolbarTitle(R.string.settings_internet);
        setToolbarBg(R.color.theme_orange);

        mSp=new SPUtils(this);
        apList=new ArrayList<>();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //安全设置模式
        security_modes = getResources().getStringArray(R.array.security_mode_value2);
        //加密类型
        encryption_types = getResources().getStringArray(R.array.encryption_type_value2);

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

        status = findViewById(R.id.status);
        et_ssid = findViewById(R.id.ssid);
        et_channel = findViewById(R.id.channel);
        et_mac = findViewById(R.id.mac);
        et_password = findViewById(R.id.wifi_password);
        securityModeSpinner=findViewById(R.id.security_mode);
        securityModeAdapter = ArrayAdapter.createFromResource(this,
                R.array.security_mode_name2, android.R.layout.simple_spinner_item);
        securityModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        securityModeSpinner.setAdapter(securityModeAdapter);
        // Position 2 is the one setApInfo uses for WPAPSK, so a fresh form starts on that mode
        // until a scan fills it.
        securityModeSpinner.setSelection(2);

        encryptionTypeSpinner=findViewById(R.id.encryption_type);
        encryptionTypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.encryption_type_name2, android.R.layout.simple_spinner_item);
        encryptionTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        encryptionTypeSpinner.setAdapter(encryptionTypeAdapter);
        // Position 0 is the one setApInfo uses for NONE.
        encryptionTypeSpinner.setSelection(0);

        // Scans at once so the form and chooser fill without a tap.
        startScan();
    }

    /**
     * Kept in a field so the item listener, built before the dialog exists, can dismiss it.
     */
    private AlertDialog mAlert=null;
    private void showWifi() {
        if(apList.size()>0) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.choose_wifi);
            final String[] data = new String[apList.size()];
            for (int i = 0; i < apList.size(); i++) {
                data[i] = apList.get(i).getSsid();
            }
            // With apIndex at -1 no row starts checked. Tapping a row records its index, fills the
            // form and closes the dialog at once.
            builder.setSingleChoiceItems(data, apIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    apIndex = which;
                    setApInfo(apList.get(which));
                    mAlert.dismiss();
                }

            });
            mAlert = builder.create();
            mAlert.show();
        }else{
            T.showShort(getApp(), R.string.tip_no_wifi2);
        }
    }

    /**
     * Copies the AP into the form. Mode and encryption strings are upper-cased and matched to
     * spinner positions, e.g. "wpa1pskwpa2psk" becomes WPA1PSKWPA2PSK and selects 3, the same as
     * WPA2PSK. A string that matches none leaves that spinner where it was.
     */
    private void setApInfo(AP ap){
        et_ssid.setText(ap.getSsid());
        et_channel.setText(ap.getChannel());
        et_mac.setText(ap.getMac());
        if(TextUtils.equals(ap.getSecurity_mode().toUpperCase(),"OPEN")){
            securityModeSpinner.setSelection(0);
        }else if(TextUtils.equals(ap.getSecurity_mode().toUpperCase(),"SHARED")){
            securityModeSpinner.setSelection(1);
        }else if(TextUtils.equals(ap.getSecurity_mode().toUpperCase(),"WPAPSK")){
            securityModeSpinner.setSelection(2);
        }else if(TextUtils.equals(ap.getSecurity_mode().toUpperCase(),"WPA2PSK")||
                TextUtils.equals(ap.getSecurity_mode().toUpperCase(),"WPA1PSKWPA2PSK")){
            securityModeSpinner.setSelection(3);
        }
        if(TextUtils.equals(ap.getEncry().toUpperCase(),"NONE")){
            encryptionTypeSpinner.setSelection(0);
        }else if(TextUtils.equals(ap.getEncry().toUpperCase(),"TKIP")){
            encryptionTypeSpinner.setSelection(1);
        }else if(TextUtils.equals(ap.getEncry().toUpperCase(),"AES")||
                TextUtils.equals(ap.getEncry().toUpperCase(),"TKIPAES")){
            encryptionTypeSpinner.setSelection(2);
        }
    }

    /**
     * 扫描热点
     */
    private void startScan(){
        ProgressUtils.show(R.string.load_ap,this,true);
        String url="http://"+mSp.getServerIP()+"/goform/apcliscanlist";

        HashMap<String,String> params=new HashMap<>();
        params.put("apscan","SCAN+WI-FI");

        MyHttpRequest request=new MyHttpRequest(this, Request.Method.POST, url,params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.e("桥接网络","获取热点列表成功");
                // The reply is an HTML page in which each input with type="radio" describes one
                // network, built by AP.parseFromElement from its value and onClick attributes.
                Document doc= Jsoup.parse(response);
                Elements radios=doc.getElementsByAttributeValue("type","radio");

                // Clearing first keeps a rescan from appending to the previous list.
                apList.clear();
                apIndex=-1;
                for (int i=0;i<radios.size();i++){
                    Element radio=radios.get(i);
                    String value=radio.attr("value");
                    String onClick=radio.attr("onClick");
                    AP ap=AP.parseFromElement(value,onClick);
                    apList.add(ap);
                    Attributes attributes=radio.attributes();
                    // Only the presence of a checked attribute counts, not its value. The break
                    // leaves just the inner loop, so if several radios are checked the last wins,
                    // e.g. radios 1 and 3 checked give apIndex 3.
                    for (int j=0;j<attributes.size();j++){
                        String key=attributes.asList().get(j).getKey();
                        if(TextUtils.equals(key,"checked")){
                            apIndex=i;
                            break;
                        }
                    }
                }
                ProgressUtils.dismiss();
                if(apIndex>-1)
                    setApInfo(apList.get(apIndex));

                status.setText(doc.getElementById("dmzSet").text());
                // The chooser opens after every successful scan, so the preselected network can be
                // confirmed or changed.
                showWifi();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed scan closes the screen, since there is no list to choose from.
                ProgressUtils.dismiss();
                LogUtil.e("桥接网络","获取热点列表失败");
                finish();
            }
        });
        getApp().addToRequestQueue(request,this);
    }

    /**
     * 保存
     */
    private void save(){
        String ssid=et_ssid.getText().toString().trim();
        String channel=et_channel.getText().toString().trim();
        String mac=et_mac.getText().toString().trim();
        // Spinner positions index the value arrays loaded in onCreate, not the displayed names.
        String security_mode=security_modes[securityModeSpinner.getSelectedItemPosition()];
        String encryption_type=encryption_types[encryptionTypeSpinner.getSelectedItemPosition()];
        String password=et_password.getText().toString().trim();

        // Checks run in order and stop at the first failure, each with its own toast.
        if(TextUtils.isEmpty(ssid)){
            T.showLong(this,R.string.tip_ssid_empty);
            return;
        }
        if(TextUtils.isEmpty(channel)){
            T.showLong(this,R.string.tip_channel_empty);
            return;
        }
        if(TextUtils.isEmpty(mac)){
            T.showLong(this,R.string.tip_mac_empty);
            return;
        }
        // Position 0 is the mode setApInfo uses for OPEN. Every other mode needs a password of at
        // least 8 characters after trimming, e.g. "abc1234" (7) is refused.
        if(securityModeSpinner.getSelectedItemPosition()!=0&&password.length()<8){
            T.showLong(this,R.string.tip_password_empty);
            return;
        }
        ProgressUtils.show("",this,false);

        String url="http://"+ mSp.getServerIP()+"/goform/wirelessApcli";

        HashMap<String,String> params=new HashMap<>();
        params.put("apcli_ssid", ssid);
        params.put("apcli_channel", channel);
        params.put("apcli_bssid", mac);
        params.put("apcli_mode", security_mode);
        params.put("apcli_enc", encryption_type);
        // The four key-type fields are always sent as "1". The password goes in apcli_wpapsk
        // whatever the mode, so it is sent empty for an open network when left blank.
        params.put("apcli_key1type","1");
        params.put("apcli_key2type","1");
        params.put("apcli_key3type","1");
        params.put("apcli_key4type","1");
        params.put("apcli_wpapsk", password);
        params.put("reloadpage","/quick/apcli.asp");

        // Any reply counts as done whatever its body: the dialog closes and the screen finishes.
        // An error does the same after logging.
        MyHttpRequest request=new MyHttpRequest(this, Request.Method.POST, url,params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ProgressUtils.dismiss();
                LogUtil.e("桥接网络","设置成功");
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.e("桥接网络","设置失败");
                ProgressUtils.dismiss();
                finish();
            }
        });
        getApp().addToRequestQueue(request,this);
    }


    @Override
    protected void onDestroy() {
        // Passes the same activity object that startScan and save gave to addToRequestQueue, so
        // requests still pending from this screen are cancelled before it is destroyed.
        getApp().cancelPendingRequests(this);
        super.onDestroy();
    }
}
