/*
 * Base fragment holding what the file-list screens share: preferences, a tab change callback,
 * title bar views, and the RecyclerView with its adapter and layout manager. Subclasses create the
 * adapter and layout manager and override loadFiles, onVisibleChange and onBackPressed, whose
 * defaults do nothing or return false. The title bar views are looked up lazily by the first
 * setTitlebarBg or setTitlebarTitle call, so they stay null until one of these has run.
 */
package com.fenvitor.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvitor.App;
import com.fenvitor.R;
import com.fenvitor.activity.MainActivity;
import com.fenvitor.adapter.BaseAdapter;
import com.fenvitor.listener.onTabChangeListener;
import com.fenvitor.utils.SPUtils;

public class SimpleFragment extends Fragment {

    // SharedPreferences utils
    protected SPUtils mSpu;

    // callback for changing tab
    protected onTabChangeListener mTabChangeListener;

    // fragment layout interface
    protected View titlebar;
    /**
     * These title bar views stay null until initTitlebar runs; call setTitlebarTitle or
     * setTitlebarBg before using them.
     */
    protected ImageView titlebar_licon;
    protected ImageView titlebar_ricon;
    protected TextView titlebar_title;
    protected RecyclerView mRecyclerView;
    /**
     * Subclasses set this; switchViewMode assumes it and mRecyclerView are already assigned.
     */
    protected BaseAdapter mAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so subclasses must call super.onCreate before reading mSpu.
        mSpu = new SPUtils(getApp());
    }

    protected SPUtils getSPUtils() {
        return mSpu;
    }

    public void setTabChangeListener(onTabChangeListener listener) {
        this.mTabChangeListener = listener;
    }

    /**
     * Needs the fragment's view to exist, so it only works after onCreateView has returned a
     * layout containing these IDs.
     */
    protected void initTitlebar() {
        this.titlebar = getView().findViewById(R.id.titlebar);
        this.titlebar_licon = getView().findViewById(R.id.titlebar_licon);
        this.titlebar_ricon = getView().findViewById(R.id.titlebar_ricon);
        this.titlebar_title = getView().findViewById(R.id.titlebar_title);
    }

    protected void setTitlebarBg(int color) {
        // The null check on titlebar makes the view lookup happen only on the first call.
        if (this.titlebar == null) {
            initTitlebar();
        }
        this.titlebar.setBackgroundResource(color);
        ((MainActivity)getActivity()).getSystemBarTintManager().setStatusBarTintResource(color);
    }

    protected void setTitlebarTitle(String title) {
        if (this.titlebar == null) {
            initTitlebar();
        }
        this.titlebar_title.setText(title);
    }

    protected App getApp() {
        return App.getInstance();
    }

    /**
     * Delegates to the subclass's loadFiles; with the base default it does nothing.
     */
    public void refresh() {
        loadFiles();
    }

    public boolean switchViewMode() {
        // change view mode
        boolean needRefresh = false;
        // GridLayoutManager extends LinearLayoutManager, so the grid check is what tells the two
        // modes apart. Example: with the grid preference on and a LinearLayoutManager in place, a
        // three-column grid is built and true is returned; if a grid is already set, nothing
        // changes and false is returned.
        if (mSpu.isGrid()&& !(mLayoutManager instanceof GridLayoutManager)) {
            mLayoutManager = new GridLayoutManager(getActivity(), 3);
            ((GridLayoutManager) mLayoutManager).setOrientation(GridLayoutManager.VERTICAL);
            mAdapter.setViewMode(BaseAdapter.VIEWMODE_GRID);
            needRefresh = true;
        } else if (!mSpu.isGrid() && (mLayoutManager instanceof GridLayoutManager)) {
            mLayoutManager = new LinearLayoutManager(getActivity());
            ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
            mAdapter.setViewMode(BaseAdapter.VIEWMODE_LIST);
            needRefresh = true;
        }
        if (needRefresh) {
            // The new manager is installed and the adapter set again so that every row is rebound
            // in the new view mode.
            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    /*
        subclass should use theses method
     */

    public void loadFiles() {
    }

    public void onVisibleChange(boolean isVisible) {

    }

    /**
     * false tells the caller that the fragment did not handle the back press.
     */
    public Boolean onBackPressed() {
        return false;
    }
}
