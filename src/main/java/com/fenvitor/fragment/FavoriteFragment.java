/*
 * Shows the saved favorites in one list that mixes local File and ServerFile entries, typed only
 * as T. loadFiles reads every favorite from MyDB on an IO thread, turns each path into the right
 * object for the current device mode and login state, and swaps the result into the adapter on the
 * main thread. When nothing is selected, a tap opens or navigates. A long press starts a selection
 * that later taps extend or shrink. The title bar icon then deletes the selected favorites, and
 * the clear button deletes all of them, each followed by a reload.
 */
package com.fenvitor.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;

import com.fenvitor.App;
import com.fenvitor.R;
import com.fenvitor.activity.MainActivity;
import com.fenvitor.adapter.BaseAdapter;
import com.fenvitor.adapter.FavoriteAdapter;
import com.fenvitor.adapter.FileClickListener;
import com.fenvitor.adapter.FileViewHolder;
import com.fenvitor.database.MyDB;
import com.fenvitor.ftp.FTPUtil;
import com.fenvitor.model.Favorite;
import com.fenvitor.model.ServerFile;
import com.fenvitor.utils.DialogUtils;
import com.fenvitor.utils.FileUtils;
import com.fenvitor.utils.LogUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FavoriteFragment<T> extends SimpleFragment implements View.OnClickListener {


    public static FavoriteFragment newInstance() {
        return new FavoriteFragment();
    }

    public FavoriteFragment() {
    }

    private MyDB mDB;
    private FTPUtil mFTPUtil;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Database and FTP helpers are created once per fragment; the same FTPUtil is handed to
        // every FTP ServerFile built in loadFiles.
        mDB = new MyDB(getActivity());
        mFTPUtil = new FTPUtil();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorite, container, false);
    }

    private View clear_favorite;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitlebarTitle(getResources().getString(R.string.fragment_favorite));
        // The left icon acts as cancel: it calls onBackPressed, which only clears an active
        // selection.
        titlebar_licon.setImageResource(R.drawable.action_cancel);
        titlebar_licon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        titlebar_ricon.setImageResource(R.mipmap.ic_remove);
        titlebar_ricon.setOnClickListener(this);

        clear_favorite = getView().findViewById(R.id.clear_favorite);
        clear_favorite.setOnClickListener(this);


        FileClickListener listener = new FileClickListener() {
            @Override
            public void OnItemClickListener(FileViewHolder holder, int position) {
                // While any item is selected, a tap toggles that item's membership and highlight
                // instead of opening it, and switchAction then shows or hides the title bar icons.
                if (mSelectedList.size() > 0) {
                    if (mSelectedList.contains(mAdapterList.get(position))) {
                        mSelectedList.remove(mAdapterList.get(position));
                        holder.file_item.setSelected(false);
                    } else {
                        mSelectedList.add(mAdapterList.get(position));
                        holder.file_item.setSelected(true);
                    }
                    switchAction();

                } else {
                    // Nothing selected: a directory switches tabs through mTabChangeListener with
                    // its path, a ServerFile file goes to the main activity's server fragment, and
                    // a local file opens through FileUtils using the default-player setting.
                    Object o = mAdapterList.get(position);
                    if (o instanceof ServerFile) {
                        ServerFile sf = (ServerFile) o;
                        if (sf.isDirectory()) {
                            mTabChangeListener.jumpTo(R.id.tab_server, sf.getPath(), true);
                        } else {
                            ((MainActivity) getActivity()).mServerFragment.openOrDownloadFile(sf);
                        }
                    } else {
                        // Any entry that is not a ServerFile is cast to File; loadFiles only ever
                        // adds these two types.
                        File f = (File) o;
                        if (f.isDirectory()) {
                            mTabChangeListener.jumpTo(R.id.tab_local, f.getAbsolutePath(), true);
                        } else {
                            FileUtils.openFile(f, getActivity(), mSpu.isDefaultPlayer());
                        }
                    }
                }
            }

            @Override
            public void OnItemLongClickListener(FileViewHolder holder, int position) {
                // A long press only starts a selection; once something is selected it does
                // nothing, so further items are added by plain taps.
                if (mSelectedList.size() == 0) {
                    mSelectedList.add(mAdapterList.get(position));
                    switchAction();
                    holder.file_item.setSelected(true);
                }
            }
        };


        // These same list objects are passed to FavoriteAdapter, and loadFiles and the click
        // handlers change them in place rather than replacing them.
        mAdapterList = new ArrayList<>();
        mSelectedList = new ArrayList<>();
        mRecyclerView = getView().findViewById(R.id.recyclerview);
        mAdapter = new FavoriteAdapter(getActivity(), mAdapterList, mSelectedList, listener);
        if (mSpu.isGrid()) {
            // Grid layout uses 3 columns with VIEWMODE_GRID. List layout uses VIEWMODE_LIST.
            mLayoutManager = new GridLayoutManager(getActivity(), 3);
            ((GridLayoutManager) mLayoutManager).setOrientation(OrientationHelper.VERTICAL);
            mAdapter.setViewMode(BaseAdapter.VIEWMODE_GRID);
        } else {
            mLayoutManager = new LinearLayoutManager(getActivity());
            ((LinearLayoutManager) mLayoutManager).setOrientation(OrientationHelper.VERTICAL);
            mAdapter.setViewMode(BaseAdapter.VIEWMODE_LIST);
        }
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    private List<T> mAdapterList;
    private List<T> mSelectedList;

    @Override
    public void onVisibleChange(boolean isVisibleToUser) {
        // Becoming visible re-applies the stored list or grid mode and reloads from the database;
        // leaving clears the selection and hides the title bar icons.
        if (isVisibleToUser) {
            switchViewMode();
            loadFiles();
        } else {
            mSelectedList.clear();
            switchAction();
        }
    }

    @Override
    public void loadFiles() {
        // Filled on the IO thread and only copied into mAdapterList in onNext, so the adapter
        // never sees a half-built list.
        final List<T> loadedList = new ArrayList<>();
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                // Each favorite yields at most one entry. An SMB path is skipped unless logged in
                // and in SMB mode, a '/' path in FTP mode is skipped unless logged in, and an SMB
                // path that throws MalformedURLException is logged and skipped.
                List<Favorite> favorites = mDB.getAllFavorite();
                for (Favorite favorite : favorites) {
                    String path = favorite.getPath();
                    LogUtil.v("FavoriteFragment", path);
                    // The path prefix picks the type. "smb" makes an SMB server file, and "/" in
                    // MODE_DEVICE_FTP makes an FTP server file. Anything else, including "/"
                    // paths in other modes, becomes a local File.
                    if (path.startsWith("smb")) {
                        // SMB 收藏仅在已认证的 SMB 设备模式下显示
                        if (MainActivity.beAuthed && ((MainActivity) getActivity()).mDeviceMode == MainActivity.MODE_DEVICE_SMB) {
                            try {
                                loadedList.add((T) new ServerFile(path, App.getInstance().getAuthentication()));
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (path.startsWith("/") && ((MainActivity) getActivity()).mDeviceMode == MainActivity.MODE_DEVICE_FTP) {
                        // FTP 模式下以 "/" 开头的路径视为 FTP 文件
                        if (MainActivity.beAuthed) {
                            // FTP entries carry only the path and the shared FTPUtil; the other
                            // constructor arguments are null.
                            loadedList.add((T) new ServerFile(null, path, null, mFTPUtil));
                        }
                    } else {
                        loadedList.add((T) new File(path));
                    }
                }
                // Emits a single true once every favorite has been processed; onNext does not use
                // the value itself.
                subscriber.onNext(true);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                // An exception thrown while building the list ends up here, so the adapter keeps
                // its previous contents.
                throwable.printStackTrace();
            }

            @Override
            public void onNext(Boolean aBoolean) {
                // The adapter list is replaced on the main thread, right before
                // notifyDataSetChanged.
                mAdapterList.clear();
                mAdapterList.addAll(loadedList);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void switchAction() {
        // Both title bar icons follow the selection, hidden when it is empty and shown otherwise,
        // so the left cancel icon appears only while there is something to cancel.
        if (mSelectedList.size() == 0) {
            titlebar_ricon.setVisibility(View.GONE);
            titlebar_licon.setVisibility(View.GONE);
        } else {
            titlebar_ricon.setVisibility(View.VISIBLE);
            titlebar_licon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_ricon:
                Dialog deleteDialog = new DialogUtils(getActivity()).createConfirmDialog(getResources().getString(R.string.confirm_favorite_delete), new DialogUtils.ConfirmDialogListener() {
                    @Override
                    public void positive() {
                        // Favorites are deleted by path, so each selected item is turned back into
                        // a path string: the absolute path for a File, getPath for a ServerFile.
                        List<String> pathsToDelete = new ArrayList<>();
                        for (Object obj : mSelectedList) {
                            if (obj instanceof File) {
                                pathsToDelete.add(((File) obj).getAbsolutePath());
                            } else if (obj instanceof ServerFile) {
                                pathsToDelete.add(((ServerFile) obj).getPath());
                            }
                        }
                        mDB.deleteFavorite(pathsToDelete);
                        // Clears the selection and reloads from the database so the removed
                        // entries disappear; the reload's onNext notifies the adapter.
                        mSelectedList.clear();
                        switchAction();
                        loadFiles();
                    }

                    @Override
                    public void negative() {

                    }

                    @Override
                    public void neutral() {

                    }
                });
                deleteDialog.show();
                break;
            case R.id.clear_favorite:
                Dialog clearAllDialog = new DialogUtils(getActivity()).createConfirmDialog(getResources().getString(R.string.confirm_favorite_delete_all), new DialogUtils.ConfirmDialogListener() {
                    @Override
                    public void positive() {
                        // Removes every favorite regardless of the current selection, then resets
                        // the selection and reloads.
                        mDB.clearAllFavorite();
                        mSelectedList.clear();
                        switchAction();
                        loadFiles();
                    }

                    @Override
                    public void negative() {

                    }

                    @Override
                    public void neutral() {

                    }
                });
                clearAllDialog.show();
                break;
        }
    }

    @Override
    public Boolean onBackPressed() {
        // Returns true only when a selection was active and has now been cleared, and notifying
        // the adapter drops the highlight on every item. With nothing selected it returns false so
        // the caller can handle back itself.
        if (mSelectedList.size() > 0) {
            mSelectedList.clear();
            mAdapter.notifyDataSetChanged();
            switchAction();
            return true;
        }
        return false;
    }

}
