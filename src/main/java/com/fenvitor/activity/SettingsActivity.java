/*
 * Runs the settings screen: a player checkbox kept through SPUtils, rows that open other settings
 * screens or the system Wi-Fi settings, and a cache row. The cache row shows the size of the app's
 * temp directory and clears it on tap. The internet and password rows open a TCP version of their
 * screen when App.hasTcpInterface is set. Clearing runs in an AsyncTask behind a progress dialog,
 * then measures the directory again and updates the label.
 */
package com.fenvitor.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenvitor.App;
import com.fenvitor.R;
import com.fenvitor.activity.settings.AdvancedSettingsActivity;
import com.fenvitor.activity.settings.ChangePasswordActivity;
import com.fenvitor.activity.settings.ConnectToInternetActivity;
import com.fenvitor.activity.settings.TcpChangePasswordActivity;
import com.fenvitor.activity.settings.TcpConnectToInternetActivity;
import com.fenvitor.utils.FileUtils;
import com.fenvitor.utils.ProgressUtils;
import com.fenvitor.utils.SPUtils;
import com.fenvitor.utils.Util;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    private SPUtils mSp;
    private CheckBox ck_player;
    private TextView tv_cache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setToolbarTitle(R.string.menu_settings);
        mSp = new SPUtils(this);
        ck_player = findViewById(R.id.ck_player);
        // The box starts from the stored value. A click listener runs after the box has toggled,
        // so isChecked already holds the new state that is saved.
        ck_player.setChecked(mSp.isDefaultPlayer());
        ck_player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSp.setDefaultPlayer(ck_player.isChecked());
            }
        });

        findViewById(R.id.settings_internet).setOnClickListener(this);
        findViewById(R.id.settings_wifi).setOnClickListener(this);
        findViewById(R.id.settings_password).setOnClickListener(this);
        findViewById(R.id.settings_advanced).setOnClickListener(this);

        tv_cache = findViewById(R.id.settings_cache_text);
        String cache = getResources().getString(R.string.settings_cache);
        // Only the first element of getFolderSize's result is formatted. The label reads as the
        // cache string, two spaces, then the size in parentheses.
        cache += "  (" + FileUtils.FormatFileSize(FileUtils.getFolderSize(getApp().getAllTempDir())[0]) + ")";
        tv_cache.setText(cache);
        findViewById(R.id.settings_cache).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_internet:
                // The flag is read on every click, so each tap follows its current value.
                if (App.hasTcpInterface)
                    startActivity(new Intent(SettingsActivity.this, TcpConnectToInternetActivity.class));
                else
                    startActivity(new Intent(SettingsActivity.this, ConnectToInternetActivity.class));
                break;
            case R.id.settings_wifi:
                Util.gotoWifiSettings(this);
                break;
            case R.id.settings_password:
                if (App.hasTcpInterface)
                    startActivity(new Intent(SettingsActivity.this, TcpChangePasswordActivity.class));
                else
                    startActivity(new Intent(SettingsActivity.this, ChangePasswordActivity.class));
                break;
            case R.id.settings_advanced:
                startActivity(new Intent(SettingsActivity.this, AdvancedSettingsActivity.class));
                break;
            case R.id.settings_cache:
                new ClearCacheTask().execute();
                break;
        }
    }

    private class ClearCacheTask extends AsyncTask<Void, String, Boolean> {
        @Override
        protected void onPreExecute() {
            // This runs on the main thread before the deletion starts, so the dialog is up while
            // the files are being removed.
            ProgressUtils.show(R.string.settings_cache, SettingsActivity.this, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Deletion runs off the main thread. The result is always true, and onPostExecute does
            // not read it.
            FileUtils.delete(getApp().getAllTempDir());
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            ProgressUtils.dismiss();
            String cache = getResources().getString(R.string.settings_cache);
            // The label uses the same format as in onCreate. The size is measured again instead of
            // being set to zero, so anything left after the delete is still counted.
            cache += "  (" + FileUtils.FormatFileSize(FileUtils.getFolderSize(getApp().getAllTempDir())[0]) + ")";
            tv_cache.setText(cache);
        }
    }
}
