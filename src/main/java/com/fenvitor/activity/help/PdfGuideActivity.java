/*
 * Shows the PDF guide layout under the same toolbar title as the manual screen, with no logic
 * beyond that.
 */
package com.fenvitor.activity.help;

import android.os.Bundle;

import com.fenvitor.R;
import com.fenvitor.activity.BaseActivity;

/**
 * View manual
 */
public class PdfGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_pdf);
        setToolbarTitle(R.string.help_manual);
    }
}
