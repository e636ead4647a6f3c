/*
 * Lets the user change two stored preferences: the sort method and whether hidden items are shown.
 * Both widgets start from the stored values, and each listener writes the user's choice back
 * through SPUtils. Only a changed sort also sets RESULT_OK for the caller.
 */
package com.fenvitor.activity.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.fenvitor.R;
import com.fenvitor.activity.BaseActivity;
import com.fenvitor.utils.SPUtils;

/**
 * Advanced Settings
 */
public class AdvancedSettingsActivity extends BaseActivity {
    private SPUtils mSp;

    private Spinner sortSpinner;
    private RadioGroup showHiddenRg;
    private ArrayAdapter<CharSequence> sortAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_advanced);
        setToolbarTitle(R.string.settings_advanced);

        mSp = new SPUtils(this);
        final Boolean isShowHidden = mSp.isShowHidden();

        // sort
        sortSpinner = findViewById(R.id.settings_sort);
        sortAdapter = ArrayAdapter.createFromResource(this, R.array.sortMethod, android.R.layout.simple_spinner_item);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(sortAdapter);
        // The spinner position is stored directly as the sort value, so the order of entries in
        // the sortMethod array defines what each stored number means.
        sortSpinner.setSelection(mSp.getSort());
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A Spinner reports its initial selection through onItemSelected. This comparison
                // stops that first call from rewriting the same value and setting a result.
                if (position != mSp.getSort()) {
                    mSp.setSort(position);
                    setResult(Activity.RESULT_OK);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // showHidden
        showHiddenRg = findViewById(R.id.settings_hidden);
        // The stored choice is checked before the listener is attached, so restoring it does not
        // trigger a write.
        if (isShowHidden) {
            showHiddenRg.check(R.id.showhidden_yes);
        } else {
            showHiddenRg.check(R.id.showhidden_no);
        }
        showHiddenRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.showhidden_yes) {
                    // Unlike the sort, a change here does not set a result.
                    mSp.setShowHidden(true);
                } else {
                    mSp.setShowHidden(false);
                }
            }
        });
    }
}
