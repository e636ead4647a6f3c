/*
 * Shows a list of images full screen, one per swipe page, with a "current/total" counter and the
 * file name of the page shown. The intent supplies the list of paths or URLs, the page to start
 * on, and whether the paths are local files. The pager adapter builds each page and loads its
 * image through Universal Image Loader. The page-change listener keeps mIndex and both labels in
 * step with the page shown. A slideshow runs as a Handler runnable that moves one page forward and
 * posts itself again until the last page. It starts at once for ACTION_AUTO, or after an interval
 * is confirmed in the title-bar dialog, and onDestroy cancels it.
 */
package com.fenvitor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.fenvitor.R;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * 图集图片浏览界面
 *
 */
public class PicBrowseActivity extends Activity {
    public static final String KEY_INDEX = "index";
    public static final String KEY_LIST = "list";
    public static final String KEY_LOCAL = "local";
    /**
     * With this intent action the slideshow starts on its own, without the dialog.
     */
    public static final String ACTION_AUTO = "auto";

    private LayoutInflater mInflater;
    private ViewPager mViewPager;
    private List<String> mPics;
    private DisplayImageOptions mOptions;
    private boolean isLocal;
    /**
     * This holds the page shown, set only by onPageSelected. The slideshow reads it to pick the
     * next page and to stop at the last one.
     */
    private int mIndex;
    private TextView tv_index, tv_name;
    private String mAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picbrowse);
        findViewById(R.id.titlebar_ricon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pending slide is cancelled while the dialog is open, so pages do not move
                // behind it. OK then posts exactly one new task. Closing the dialog any other way
                // leaves the slideshow stopped.
                mHandler.removeCallbacks(mSlideTask);
                final String[] names = getResources().getStringArray(R.array.pic_time_names);
                // Names and values match by position. Each value is parsed as a long and used as a
                // delay in milliseconds, so a non-numeric entry throws NumberFormatException.
                final String[] values = getResources().getStringArray(R.array.pic_time_values);
                // Item 1 is only preselected. Confirming without tapping keeps the current
                // mSlideInterval, not values[1].
                new AlertDialog.Builder(PicBrowseActivity.this).setTitle(R.string.prompt).setSingleChoiceItems(names, 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String time = values[which];
                        mSlideInterval = Long.parseLong(time);
                    }
                }).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // From the last page the show restarts at page 0, which updates mIndex
                        // through onPageSelected. From any other page it goes on from where it is.
                        if (mIndex == mPics.size() - 1) {
                            mViewPager.setCurrentItem(0);
                        }
                        mHandler.postDelayed(mSlideTask, mSlideInterval);
                    }
                }).show();
            }
        });
        mInflater = LayoutInflater.from(this);
        // A missing or failed image shows the broken placeholder. RGB_565 uses 2 bytes per pixel
        // instead of 4, at the cost of alpha.
        mOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.broken) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.broken) // 设置图片加载或解码过程中发生错误显示的图片
                .resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(android.graphics.Bitmap.Config.RGB_565).considerExifParams(true) // 考虑JPEG图像EXIF参数（旋转，翻转）
                .displayer(new FadeInBitmapDisplayer(300)) // 设置显示风格 淡入效果
                .build();

        mAction = getIntent().getAction();
        // The list extra is required: the adapter, the labels and the slideshow all call
        // mPics.size() without a null check.
        mPics = getIntent().getStringArrayListExtra(KEY_LIST);
        // Without the extra, the first image is shown.
        mIndex = getIntent().getIntExtra(KEY_INDEX, 0);
        isLocal = getIntent().getBooleanExtra(KEY_LOCAL, false);

        tv_index = findViewById(R.id.index);
        tv_name = findViewById(R.id.name);

        mViewPager = findViewById(R.id.viewpager);
        mViewPager.setAdapter(new MyPagerAdapter());
        MyOnPageChangeListener pageChangeListener = new MyOnPageChangeListener();
        mViewPager.setOnPageChangeListener(pageChangeListener);
        mViewPager.setCurrentItem(mIndex);
        // setCurrentItem does not report the page it starts on
        pageChangeListener.onPageSelected(mIndex);
        // The first automatic advance comes after one full interval, 5 seconds unless changed.
        if (TextUtils.equals(mAction, ACTION_AUTO))
            mHandler.postDelayed(mSlideTask, mSlideInterval);
    }

    @Override
    protected void onDestroy() {
        // A running slideshow stops with the screen.
        mHandler.removeCallbacks(mSlideTask);
        super.onDestroy();
    }

    /**
     * Created while the activity is built, so the handler uses the main thread's looper. The slide
     * task therefore runs where the ViewPager may be touched.
     */
    Handler mHandler = new Handler();
    /**
     * This is the delay between slides in milliseconds. It starts at 5000 and is replaced by each
     * choice made in the dialog.
     */
    long mSlideInterval = 5000;
    Runnable mSlideTask = new Runnable() {
        @Override
        public void run() {
            // With 3 images starting at page 0, the show moves to page 1 and then page 2, then
            // stops without posting again. setCurrentItem updates mIndex through the listener
            // before the next run.
            if (mIndex != mPics.size() - 1) {
                mViewPager.setCurrentItem(mIndex + 1);
                mHandler.postDelayed(mSlideTask, mSlideInterval);
            }
        }
    };

    public class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPics.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key is its own inflated root view, the object that instantiateItem
            // returns.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * No pager state is kept; pages are rebuilt from mPics.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is inflated without being attached, so that it can be added once, below,
            // and removed by destroyItem.
            View imageLayout = mInflater.inflate(R.layout.image_pager_item, container, false);
            PhotoView imageView = imageLayout.findViewById(R.id.image);
            final View progressBar = imageLayout.findViewById(R.id.loading);
            String path = mPics.get(position);
            if (isLocal)
                path = "file://" + path;
            ImageLoader.getInstance().displayImage(path, imageView, mOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    String message = null;
                    switch (failReason.getType()) {
                        case IO_ERROR:
                            message = "Input/Output error";
                            break;
                        case DECODING_ERROR:
                            message = "Image can't be decoded";
                            break;
                        case NETWORK_DENIED:
                            message = "Downloads are denied";
                            break;
                        case OUT_OF_MEMORY:
                            message = "Out Of Memory error";
                            break;
                        case UNKNOWN:
                            message = "Unknown error";
                            break;
                    }
                    Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
                    // The spinner is hidden on failure as well as on success, so it never stays up
                    // over the broken placeholder.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                }
            });

            container.addView(imageLayout, 0);
            return imageLayout;
        }
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            mIndex = position;
            // 当前序号 / 总数
            tv_index.setText(position + 1 + "/" + mPics.size());
            // 取最后一个"/"之后的文件名
            String text = mPics.get(position);
            // "a/b/c.jpg" gives "c.jpg". With no slash, lastIndexOf returns -1, the start becomes
            // 0, and the whole string is shown.
            text = text.substring(text.lastIndexOf("/") + 1);
            tv_name.setText(text);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
