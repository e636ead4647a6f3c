/*
 * Shows the manual screen: it inflates its layout and sets the toolbar title, so all content comes
 * from the layout.
 */
package com.fenvitor.activity.help;

import android.os.Bundle;

import com.fenvitor.R;
import com.fenvitor.activity.BaseActivity;

/**
 * View manual
 */
public class ManualActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_manual);
        setToolbarTitle(R.string.help_manual);
    }
}
