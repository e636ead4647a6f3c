/*
 * Runs the help screen: it shows the app's version and sends each of six rows to another screen or
 * document. Most rows only start an activity. The quick-start row first copies a PDF bundled in
 * the app's assets into the app's documents directory. It copies only when that file is not
 * already there, and then opens the copy. The first-run guide is reached here with an action
 * attached, unlike the launch in StartActivity.
 */
package com.fenvitor.activity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenvitor.R;
import com.fenvitor.activity.help.ContactUsActivity;
import com.fenvitor.activity.help.FAQActivity;
import com.fenvitor.activity.help.FeedbackActivity;
import com.fenvitor.activity.help.TutorialActivity;
import com.fenvitor.utils.FileUtils;
import com.fenvitor.utils.LogUtil;
import com.fenvitor.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class HelpActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "HelpActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setToolbarTitle(R.string.menu_help);

        TextView tv_version = findViewById(R.id.help_version_text);
        // The label is "Version: " followed by the versionName from the installed package's info.
        tv_version.setText("Version: "+Util.getPackageInfo(this).versionName);

        findViewById(R.id.help_guide_initial).setOnClickListener(this);
        findViewById(R.id.help_guide_quick).setOnClickListener(this);
        findViewById(R.id.help_tutorials).setOnClickListener(this);
        findViewById(R.id.help_faq).setOnClickListener(this);
        findViewById(R.id.help_submit_question).setOnClickListener(this);
        findViewById(R.id.help_contact_us).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.help_guide_initial:
                Intent intent = new Intent(this, GuideActivity.class);
                // StartActivity opens GuideActivity with no action, so this action is what tells
                // the two launches apart.
                intent.setAction(GuideActivity.ACTION_FROM_HELP);
                startActivity(intent);
                break;
            case R.id.help_guide_quick:
                File dir = getApp().getDocumentsDir();
                File file = new File(dir,"Mosaic-Quick Start Guide.pdf");
                // The asset is copied only on the first tap, or after a failed copy was deleted.
                // Later taps open the existing file, so a changed asset in a newer build is not
                // copied over it.
                if (!file.exists()){
                    LogUtil.i(TAG,"拷贝引导PDF");
                    // 获取assets资源管理器
                    AssetManager assetManager = getResources().getAssets();
                    // 通过管理器打开文件并读取
                    try (InputStream in = assetManager.open("Mosaic-Quick Start Guide.pdf");
                         FileOutputStream fos = new FileOutputStream(file)) {
                        // The copy moves 4 KB at a time. read returns -1 at end of stream, which
                        // ends the loop, and each pass writes only the numRead bytes actually
                        // filled.
                        byte[] buff = new byte[1024 * 4];
                        int numRead = 0;
                        while ((numRead = in.read(buff)) > 0) {
                            fos.write(buff, 0, numRead);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A copy that failed partway is removed, so it is neither opened now nor
                        // taken for the guide later.
                        file.delete();
                    }
                }
                // Checked again because the copy above may have failed; its file is then gone and
                // nothing is opened.
                if (file.exists()){
                    // The file is opened from the documents directory rather than from assets, so
                    // another app can be given a real file.
                    FileUtils.openFile(file,this,false);
                }
                break;
            case R.id.help_tutorials:
                startActivity(new Intent(this, TutorialActivity.class));
                break;
            case R.id.help_faq:
                startActivity(new Intent(this, FAQActivity.class));
                break;
            case R.id.help_submit_question:
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
            case R.id.help_contact_us:
                startActivity(new Intent(this, ContactUsActivity.class));
                break;
        }
    }
}
