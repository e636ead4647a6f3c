/*
 * Reads and changes the Wi-Fi settings of the device at the stored server IP through its web
 * pages. At start, init fetches wifi_basic.asp, parses it with Jsoup to prefill the SSID, and only
 * then shows the save button. save validates the input, posts the full security form to
 * goform/APSecurity and closes the screen when the request completes. The spinner positions index
 * into parallel value arrays from resources to get the form values.
 */
package com.fenvitor.activity.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenvitor.R;
import com.fenvitor.activity.BaseActivity;
import com.fenvitor.net.MyHttpRequest;
import com.fenvitor.utils.LogUtil;
import com.fenvitor.utils.ProgressUtils;
import com.fenvitor.utils.SPUtils;
import com.fenvitor.utils.T;

import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Change wifi password
 */
public class ChangePasswordActivity extends BaseActivity {
    private SPUtils mSp;
    private View extra;
    private Button btn_save;
    private EditText et_ssid, et_password;

    private Spinner securityModeSpinner, encryptionTypeSpinner;
    private ArrayAdapter<CharSequence> securityModeAdapter, encryptionTypeAdapter;
    /**
     * Each value array is matched by position to the name array shown in its spinner. Both arrays
     * of a pair must keep the same order and count, or save sends the wrong value or throws
     * ArrayIndexOutOfBoundsException.
     */
    private String[] security_modes, encryption_types;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setToolbarTitle(R.string.settings_password);
        setToolbarBg(R.color.theme_green);
        mSp = new SPUtils(this);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        security_modes = getResources().getStringArray(R.array.security_mode_value);
        encryption_types = getResources().getStringArray(R.array.encryption_type_value);

        et_ssid = findViewById(R.id.ssid);
        et_password = findViewById(R.id.wifi_password);
        btn_save = findViewById(R.id.save);
        // extra holds fields that the mode listener hides when security mode position 0 is chosen
        // and shows for any other position.
        extra = findViewById(R.id.extra);

        // security mode
        securityModeSpinner = findViewById(R.id.security_mode);
        securityModeAdapter = ArrayAdapter.createFromResource(this, R.array.security_mode_name,
                android.R.layout.simple_spinner_item);
        securityModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        securityModeSpinner.setAdapter(securityModeAdapter);
        // The screen starts with the third security mode and the second encryption type selected;
        // what those positions mean lives in the resource arrays.
        securityModeSpinner.setSelection(2);
        securityModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is treated as the mode with no password: extra is hidden here, and
                // save skips the password length check for it.
                if (position == 0) {
                    extra.setVisibility(View.GONE);
                } else {
                    extra.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // encryption type
        encryptionTypeSpinner = findViewById(R.id.encryption_type);
        encryptionTypeAdapter = ArrayAdapter.createFromResource(this, R.array.encryption_type_name,
                android.R.layout.simple_spinner_item);
        encryptionTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        encryptionTypeSpinner.setAdapter(encryptionTypeAdapter);
        encryptionTypeSpinner.setSelection(1);

        // save button
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        init();
    }

    private void init() {
        // The device address is read from preferences on each call, so it follows the currently
        // stored IP.
        String url = "http://" + mSp.getServerIP() + "/quick/wifi_basic.asp";
        MyHttpRequest request = new MyHttpRequest(this, Request.Method.GET, url, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Document document = Jsoup.parse(response);
                Element ssid = document.getElementById("ssid_value_id");
                // The SSID is taken from the value attribute of the element with id ssid_value_id
                // in the returned page.
                et_ssid.setText(ssid.attr("value"));
                // Save becomes visible only here, after a successful fetch. On error only a log
                // line is written.
                btn_save.setVisibility(View.VISIBLE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.e("修改密码页面,初始化失败", volleyError.toString());
            }
        });
        // The same activity is later passed to cancelPendingRequests in onDestroy.
        getApp().addToRequestQueue(request, this);
    }

    private void save() {
        String ssid = et_ssid.getText().toString().trim();
        // Both lookups use spinner positions as indexes into the value arrays, and they run before
        // validation.
        String security_mode = security_modes[securityModeSpinner.getSelectedItemPosition()];
        String encryption_type = encryption_types[encryptionTypeSpinner.getSelectedItemPosition()];
        String password = et_password.getText().toString().trim();
        // An empty SSID is rejected first. For any mode other than position 0, the trimmed
        // password then needs at least 8 characters, so "abc1234" (7) is rejected and "abc12345"
        // passes.
        if (TextUtils.isEmpty(ssid)) {
            T.showLong(this, R.string.tip_device_empty);
            return;
        } else {
            if (securityModeSpinner.getSelectedItemPosition() != 0 && password.length() < 8) {
                T.showLong(this, R.string.tip_password_empty);
                return;
            }
        }
        // The progress dialog is not cancelable and is dismissed in both callbacks. Any new
        // outcome path must dismiss it too, or the screen stays blocked.
        ProgressUtils.show("", ChangePasswordActivity.this, false);
        String url = "http://" + mSp.getServerIP() + "/goform/APSecurity";
        // Besides the four user values at the end, every form field is sent with a fixed value.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ssidIndex", "0");
        params.put("reloadpage", "%2Fquick%2Fwifi_basic.asp");
        params.put("keyRenewalInterval", "3600");
        params.put("PreAuthentication", "0");
        params.put("wep_default_key", "2");
        params.put("wep_key_1", "");
        params.put("WEP1Select", "0");
        params.put("wep_key_2", "");
        params.put("WEP2Select", "0");
        params.put("wep_key_3", "");
        params.put("WEP3Select", "0");
        params.put("wep_key_4", "");
        params.put("WEP4Select", "0");
        params.put("RadiusServerIP", "0");
        params.put("RadiusServerPort", "1812");
        params.put("RadiusServerSecret", "ralink");
        params.put("RadiusServerSessionTimeout", "0");
        params.put("RadiusServerIdleTimeout", "");
        params.put("apselect_0", "0");
        params.put("newap_text_0", "");
        params.put("apselect_1", "0");
        params.put("newap_text_1", "");
        params.put("apselect_2", "0");
        params.put("newap_text_2", "");
        params.put("apselect_3", "0");
        params.put("newap_text_3", "");
        params.put("apselect_4", "0");
        params.put("newap_text_4", "");
        params.put("apselect_5", "0");
        params.put("newap_text_5", "");
        params.put("apselect_6", "0");
        params.put("newap_text_6", "");
        params.put("apselect_7", "0");
        params.put("newap_text_7", "");
        params.put("mssid_0", ssid);
        params.put("security_mode", security_mode);
        params.put("cipher", encryption_type);
        // In mode position 0 the password is sent exactly as entered, even empty, because only the
        // other modes check its length.
        params.put("passphrase", password);
        MyHttpRequest request = new MyHttpRequest(this, Request.Method.POST, url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ProgressUtils.dismiss();
                        LogUtil.d("修改密码", "成功");
                        T.showShort(ChangePasswordActivity.this, R.string.tip_changepassword_success);
                        // The error callback below ends the same way, so the screen closes on
                        // either outcome.
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.e("修改密码", "失败");
                ProgressUtils.dismiss();
                T.showShort(ChangePasswordActivity.this, R.string.tip_changepassword_success);
                finish();
            }
        });
        getApp().addToRequestQueue(request, this);
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy and pairs with the two addToRequestQueue calls, which pass
        // this same activity.
        getApp().cancelPendingRequests(this);
        super.onDestroy();
    }

}
