/*
 * Shows a ViewPager of three text pages with one button that reads "next" before the last page and
 * "done" on it. The button handler and the page-change listener both go through refreshButton. It
 * is also called once at start, so the first label is right. Pressing done calls finishGuide,
 * which opens MainActivity unless the intent action is "from_help", and then closes this screen.
 */
package com.fenvitor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenvitor.R;

/**
 * 引导页: a few pages and a button. At the end the first run goes on to MainActivity; started
 * from help (action "from_help") it just closes.
 */
public class GuideActivity extends Activity {

    public static final String ACTION_FROM_HELP = "from_help";

    private static final int[] PAGES = {R.string.guide_page_1, R.string.guide_page_2, R.string.guide_page_3};

    private ViewPager mPager;
    private Button mButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        mPager = findViewById(R.id.guide_pager);
        mButton = findViewById(R.id.guide_button);
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGES.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so an identity
                // comparison is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(GuideActivity.this);
                page.setGravity(Gravity.CENTER);
                page.setTextSize(20);
                page.setPadding(48, 48, 48, 48);
                page.setText(PAGES[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the view undoes the addView in instantiateItem, so the pager holds only
                // the pages it keeps around.
                container.removeView((View) object);
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refreshButton();
            }
        });
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = mPager.getCurrentItem();
                // With three pages the last index is 2: on pages 0 and 1 the button advances, and
                // on page 2 it finishes.
                if (current < PAGES.length - 1) {
                    mPager.setCurrentItem(current + 1);
                } else {
                    finishGuide();
                }
            }
        });
        refreshButton();
    }

    private void refreshButton() {
        mButton.setText(mPager.getCurrentItem() < PAGES.length - 1 ? R.string.guide_next : R.string.guide_done);
    }

    private void finishGuide() {
        // TextUtils.equals accepts a null action, as from an intent without one, and treats it as
        // not coming from help.
        if (!TextUtils.equals(getIntent().getAction(), ACTION_FROM_HELP)) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
