/*
 * Launches the app after asking for write access to external storage through RxPermissions. If
 * access is granted, it opens the guide on the first run and the main screen after that, then
 * closes. If access is refused, it shows a message and closes without opening anything. An error
 * from the request is only logged.
 */
package com.fenvitor.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvitor.R;
import com.fenvitor.utils.LogUtil;
import com.fenvitor.utils.SPUtils;
import com.fenvitor.utils.T;
import com.tbruyelle.rxpermissions.RxPermissions;

import rx.Observer;

public class StartActivity extends Activity {

    private static final String TAG = "StartActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onNext(Boolean granted) {
                        LogUtil.i(TAG,"--onNext--" + granted);
                        if (granted) {
                            // 可以在此做初始化操作
                            SPUtils sp = new SPUtils(StartActivity.this);
                            // The guide is marked as seen as soon as it starts, so leaving it
                            // partway still skips it on the next launch.
                            if (sp.needGuide()) {
                                startActivity(new Intent(StartActivity.this, GuideActivity.class));
                                sp.setGuide();
                            } else
                                startActivity(new Intent(StartActivity.this, MainActivity.class));
                            // Finishing removes this screen, so Back from the next screen does not
                            // return to it.
                            finish();
                        } else {
                            T.showLong(StartActivity.this, R.string.permission_write_external_storage);
                            finish();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only logged: this screen then neither moves on nor finishes.
                        LogUtil.i(TAG,"--onError--" + e.toString());
                    }

                    @Override
                    public void onCompleted() {
                        LogUtil.i(TAG,"--onCompleted--");
                    }
                });
    }
}
