/*
 * Lists download records in two ListViews, one for status 0 (in progress) and one for status 1
 * (done), each read from MyDB. refresh reloads both lists from the database. It runs on every
 * onResume and after each delete or clear-all, so the screen shows what the table holds rather
 * than local edits. Each list shows its empty view when its adapter has no rows.
 */
package com.fenvitor.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvitor.R;
import com.fenvitor.database.MyDB;
import com.fenvitor.model.DownloadItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理: the download records, downloading (status 0) and done (status 1); delete one, clear all.
 */
public class DownloadManageActivity extends BaseActivity {

    private MyDB mDB;
    private DownloadAdapter mDownloadingAdapter;
    private DownloadAdapter mDoneAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_manage);
        setToolbarTitle(R.string.download_manage_title);
        setToolbarBg(R.color.theme_default);

        mDB = new MyDB(this);

        mDownloadingAdapter = new DownloadAdapter();
        mDoneAdapter = new DownloadAdapter();
        ListView downloadingList = findViewById(R.id.download_list_downloading);
        downloadingList.setEmptyView(findViewById(R.id.download_empty_downloading));
        downloadingList.setAdapter(mDownloadingAdapter);
        ListView doneList = findViewById(R.id.download_list_done);
        doneList.setEmptyView(findViewById(R.id.download_empty_done));
        doneList.setAdapter(mDoneAdapter);

        findViewById(R.id.download_clear_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDB.clearAllDownload();
                refresh();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up records that finished or were added while the screen was away.
        refresh();
    }

    private void refresh() {
        mDownloadingAdapter.setData(mDB.getDownloadItemsByStatus(0));
        mDoneAdapter.setData(mDB.getDownloadItemsByStatus(1));
    }

    class DownloadAdapter extends BaseAdapter {

        /**
         * Starts as an empty list, so getCount is 0 before the first refresh.
         */
        private List<DownloadItem> mData = new ArrayList<>();

        /**
         * Replaces the list reference rather than copying into it, then redraws the rows.
         */
        void setData(List<DownloadItem> data) {
            mData = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the DownloadManager id stored with the record.
            return mData.get(position).getDownloadId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(DownloadManageActivity.this)
                        .inflate(R.layout.download_list_atom, parent, false);
            }
            final DownloadItem item = mData.get(position);
            ((TextView) convertView.findViewById(R.id.download_name)).setText(item.getFileName());
            ((TextView) convertView.findViewById(R.id.download_path)).setText(item.getFilePath());
            // A new listener is set on each bind, so a recycled row deletes the item it now shows,
            // captured as the final item, and not the one the row was first built for.
            convertView.findViewById(R.id.download_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both lists are reread after the delete, whichever status the removed row
                    // had.
                    mDB.deleteDownload(item.getDownloadId());
                    refresh();
                }
            });
            return convertView;
        }
    }
}
