package com.fenvitor.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;

import com.fenvitor.App;
import com.fenvitor.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * The base of the settings and help screens: puts a toolbar with a back arrow above the layout
 * that the subclass sets.
 */
public class BaseActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private SystemBarTintManager mBarTintManager;

    /**
     * The layout goes below a toolbar built here, in a vertical LinearLayout.
     */
    @Override
    public void setContentView(int layoutResID) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mToolbar = new Toolbar(new ContextThemeWrapper(this, R.style.ThemeOverlay_AppCompat_Dark_ActionBar));
        root.addView(mToolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        getLayoutInflater().inflate(layoutResID, root, true);
        super.setContentView(root);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The back arrow closes the screen.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mBarTintManager = new SystemBarTintManager(this);
        mBarTintManager.setStatusBarTintEnabled(true);
        setToolbarBg(R.color.theme_default);
    }

    protected void setToolbarTitle(int resId) {
        getSupportActionBar().setTitle(resId);
    }

    /**
     * @param colorRes a colour resource, used for the toolbar and the status bar
     */
    protected void setToolbarBg(int colorRes) {
        mToolbar.setBackgroundResource(colorRes);
        mBarTintManager.setStatusBarTintResource(colorRes);
    }

    protected App getApp() {
        return App.getInstance();
    }
}
