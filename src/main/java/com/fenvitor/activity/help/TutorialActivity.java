/*
 * Lists a fixed set of tutorial videos and plays the one the user taps. onCreate pairs each title
 * with the URL at the same index into Tutorial objects and shows their titles through an inner
 * BaseAdapter. On each tap, a stored preference chooses between the in-app VideoPlayActivity and
 * any external app that handles video.
 */
package com.fenvitor.activity.help;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.player.VideoPlayActivity;
import com.fenvitor.R;
import com.fenvitor.activity.BaseActivity;
import com.fenvitor.model.Tutorial;
import com.fenvitor.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tutorials
 */
public class TutorialActivity extends BaseActivity {
    private SPUtils mSpu;
    private List<Tutorial> mList;
    /**
     * titles and urls are parallel arrays matched by index. The loop runs over titles.length, so a
     * shorter urls array throws ArrayIndexOutOfBoundsException.
     */
    private final String[] titles = {"Connecting to MOSAIC", " Basic Navigation",
            "Connecting to the Internet", "Changing MOSAIC name and password", "Downloading files from MOSAIC"};
    private final String[] urls = {
            "http://videos.example/tutorials/Android/1.%20Connecting%20to%20MOSAIC%20-%20android.mp4",
            "http://videos.example/tutorials/Android/2.%20Basic%20Navigation%20-%20android.mp4",
            "http://videos.example/tutorials/Android/3.%20Connecting%20to%20the%20Internet%20-%20Android.mp4",
            "http://videos.example/tutorials/Android/4.%20Changing%20MOSAIC%20name%20and%20password%20-%20Android.mp4",
            "http://videos.example/tutorials/Android/5.%20Downloading%20files%20from%20MOSAIC%20-%20Android.mp4"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_tutorial);
        setToolbarTitle(R.string.help_tutorials);
        mSpu = new SPUtils(this);
        ListView listView = findViewById(R.id.listview);
        mList = new ArrayList<Tutorial>();
        // With five titles this builds five entries, so list position 2 plays the third URL.
        for (int i = 0; i < titles.length; i++) {
            Tutorial tutorial = new Tutorial(titles[i], urls[i]);
            mList.add(tutorial);
        }
        listView.setAdapter(new MyAdapter(this, mList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The preference is read on every tap, so a change made elsewhere applies on the
                // next tap without recreating this screen.
                if (mSpu.isDefaultPlayer()) {
                    String url = mList.get(position).getUrl();
                    Intent intent = new Intent(TutorialActivity.this, VideoPlayActivity.class);
                    // The in-app player receives the address under the "url" extra key.
                    intent.putExtra("url", url);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // url为视频地址
                    String url = mList.get(position).getUrl();
                    Uri uri = Uri.parse(url);
                    intent.setDataAndType(uri, "video/*");
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Adapter over the shared Tutorial list that shows only each title. getItemId returns the
     * position itself.
     */
    class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;
        private List<Tutorial> mData;

        public MyAdapter(Context ctx, List<Tutorial> data) {
            mContext = ctx;
            mInflater = LayoutInflater.from(ctx);
            mData = data;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when no recycled view is passed in. The title is set on
                // every call, so recycled rows show the right text.
                convertView = mInflater.inflate(R.layout.tutorial_list_atom, null);
            }
            TextView title = convertView.findViewById(R.id.tutorial_title);
            title.setText(mData.get(position).getTitle());
            return convertView;
        }
    }
}
