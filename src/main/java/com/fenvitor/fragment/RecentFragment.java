/*
 * Shows the recent entries stored in MyDB as a list or grid of local File and ServerFile items,
 * and lets the user open them or select several to remove. Each time the fragment becomes visible
 * it reapplies the view mode and reloads from the database. loadFiles builds the items off the
 * main thread and then swaps them into mAdapterList in one step. mAdapterList and mSelectedList
 * are shared with FavoriteAdapter, so clicks, long clicks and title bar actions all act on the
 * same lists. switchAction shows the title bar icons while a selection exists and hides them when
 * it is empty.
 */
package com.fenvitor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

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

/**
 * T is never bound to a concrete type here; both lists hold a mix of File and ServerFile objects,
 * which the click and delete code tell apart with instanceof.
 */
public class RecentFragment<T> extends SimpleFragment implements View.OnClickListener {

    private MyDB mDB;
    private FTPUtil mFTPUtil;
    /**
     * The items the user has marked. While it is non-empty, a tap toggles selection instead of
     * opening the item. The adapter gets this same object, so it sees every change.
     */
    private List<T> mSelectedList;
    /**
     * The items currently listed, in the order the database returned them; adapter positions index
     * straight into it.
     */
    private List<T> mAdapterList;
    private View clear_recent;

    public static RecentFragment newInstance() {
        return new RecentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first because it creates mSpu, which the layout choice and the
        // file-open call read later.
        super.onCreate(savedInstanceState);
        mDB = new MyDB(getActivity());
        mFTPUtil = new FTPUtil();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init titlebar
        setTitlebarTitle(getResources().getString(R.string.fragment_recent));
        // titlebar_licon is only assigned by initTitlebar, which the setTitlebarTitle call just
        // above triggers; moving these lines ahead of it would dereference null.
        titlebar_licon.setImageResource(R.drawable.action_cancel);
        titlebar_licon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onBackPressed clears any selection and redraws the rows; with nothing selected
                // it does nothing.
                onBackPressed();
            }
        });
        titlebar_ricon.setImageResource(R.mipmap.ic_remove);
        titlebar_ricon.setOnClickListener(this);
        // init recyclerview adapter
        clear_recent = getView().findViewById(R.id.clear_recent);
        clear_recent.setOnClickListener(this);
        FileClickListener fileClickListener = new FileClickListener() {
            @Override
            public void OnItemClickListener(FileViewHolder viewHolder, int position) {
                // While a selection exists, a tap adds or removes the tapped item. Removing the
                // last one empties the list, switchAction hides the icons, and later taps open
                // items again.
                if (mSelectedList.size() > 0) {
                    // contains and remove use the item's equals, so items that compare equal are
                    // treated as one selection.
                    if (mSelectedList.contains(mAdapterList.get(position))) {
                        mSelectedList.remove(mAdapterList.get(position));
                        viewHolder.file_item.setSelected(false);
                    } else {
                        mSelectedList.add(mAdapterList.get(position));
                        viewHolder.file_item.setSelected(true);
                    }
                    switchAction();
                } else {
                    Object file = mAdapterList.get(position);
                    // Anything that is not a ServerFile is cast to File; loadFiles only ever adds
                    // these two kinds.
                    if (file instanceof ServerFile) {
                        ServerFile serverFile = (ServerFile) file;
                        if (serverFile.isDirectory()) {
                            // Folders are not opened in place: the tab change listener switches to
                            // the server tab at the folder's path.
                            mTabChangeListener.jumpTo(R.id.tab_server, serverFile.getPath(), true);
                        } else {
                            // download file/open file
                            ((MainActivity)getActivity()).mServerFragment.openOrDownloadFile(serverFile);
                        }
                    } else {
                        File localFile = (File) file;
                        if (localFile.isDirectory()) {
                            // Local folders likewise switch to the local tab at the folder's
                            // absolute path.
                            mTabChangeListener.jumpTo(R.id.tab_local, localFile.getAbsolutePath(), true);
                        } else {
                            // open file
                            FileUtils.openFile(localFile, getActivity(), mSpu.isDefaultPlayer());
                        }
                    }
                }
            }

            @Override
            public void OnItemLongClickListener(FileViewHolder viewHolder, int position) {
                // A long press only starts a selection. Once something is selected it is ignored,
                // and plain taps add or remove items.
                if (mSelectedList.size() == 0) {
                    mSelectedList.add(mAdapterList.get(position));
                    switchAction();
                    viewHolder.file_item.setSelected(true);
                }
            }
        };
        // Both lists are created before the adapter, which is handed these same objects and reads
        // them directly.
        mAdapterList = new ArrayList<>();
        mSelectedList = new ArrayList<>();
        mRecyclerView = getView().findViewById(R.id.recyclerview);
        mAdapter = new FavoriteAdapter(getActivity(), mAdapterList, mSelectedList, fileClickListener);
        // The starting layout follows the grid preference, with VIEWMODE_GRID for the three-column
        // grid and 0 for the list. switchViewMode swaps it later if the preference changes.
        if (mSpu.isGrid()) {
            mLayoutManager = new GridLayoutManager(getActivity(), 3);
            ((GridLayoutManager) mLayoutManager).setOrientation(GridLayoutManager.VERTICAL);
            mAdapter.setViewMode(BaseAdapter.VIEWMODE_GRID);
        } else {
            mLayoutManager = new LinearLayoutManager(getActivity());
            ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
            mAdapter.setViewMode(BaseAdapter.VIEWMODE_LIST);
        }
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onVisibleChange(boolean isVisible) {
        // On becoming visible, the layout is updated first, in case the grid preference changed
        // while hidden, and then items are reloaded. On hiding, the selection is dropped so it
        // does not carry over.
        if (isVisible) {
            switchViewMode();
            loadFiles();
        } else {
            mSelectedList.clear();
            switchAction();
        }
    }

    @Override
    public void loadFiles() {
        // The database is read on the io scheduler, and the adapter's list is only replaced and
        // notified on the main thread.
        final List loadedList = new ArrayList<>();
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                List<Favorite> recentList = mDB.getAllRecent();
                for (Favorite recent : recentList) {
                    String path = recent.getPath();
                    LogUtil.v("RecentFragment", path);
                    // Paths starting with "smb" become a ServerFile with the app's authentication
                    // only when MainActivity.beAuthed is set and mDeviceMode is MODE_DEVICE_SMB.
                    // Otherwise they are skipped rather than listed as local files.
                    if (path.startsWith("smb")) {
                        if (MainActivity.beAuthed && ((MainActivity)getActivity()).mDeviceMode == MainActivity.MODE_DEVICE_SMB) {
                            try {
                                loadedList.add(new ServerFile(path, App.getInstance().getAuthentication()));
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (path.startsWith("/") && ((MainActivity)getActivity()).mDeviceMode == MainActivity.MODE_DEVICE_FTP) {
                        if (MainActivity.beAuthed) {
                            loadedList.add(new ServerFile(null, path, null, mFTPUtil));
                        }
                    } else {
                        // Every remaining path becomes a java.io.File, including "/" paths outside
                        // FTP mode; nothing checks that it still exists.
                        loadedList.add(new File(path));
                    }
                }
                // A single true is emitted only to hand the finished list to the main thread; its
                // value is never read.
                subscriber.onNext(true);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // If building the list throws, onNext is not called and the adapter keeps
                        // its previous items.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Boolean b) {
                        // The list is replaced in one step after it is built, on the main thread,
                        // so entries from an earlier load never remain.
                        mAdapterList.clear();
                        mAdapterList.addAll(loadedList);
                        // update ui
                        mAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Call after every change to mSelectedList so that both title bar icons match whether anything
     * is selected.
     */
    private void switchAction() {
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
        int id = view.getId();
        if (id == R.id.titlebar_ricon) {
            DialogUtils.ConfirmDialogListener listener = new DialogUtils.ConfirmDialogListener() {
                @Override
                public void positive() {
                    // delete selected
                    List<String> pathList = new ArrayList<>();
                    for (Object object : mSelectedList) {
                        if (object instanceof File) {
                            pathList.add(((File) object).getAbsolutePath());
                        } else if (object instanceof ServerFile) {
                            pathList.add(((ServerFile) object).getPath());
                        }
                    }
                    mDB.deleteRecent(pathList);
                    // After deleting, the selection is emptied and the list reloaded; without
                    // loadFiles the removed rows would stay on screen.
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
            };
            // Nothing is deleted until the user confirms; negative and neutral leave the selection
            // as it is.
            new DialogUtils(getActivity()).createConfirmDialog(getResources().getString(R.string.confirm_recent_delete), listener).show();
        } else if (id == R.id.clear_recent) {
            // clear recent all
            DialogUtils.ConfirmDialogListener confirmDialogListener = new DialogUtils.ConfirmDialogListener() {
                @Override
                public void positive() {
                    // Removes every recent entry, not just the selected ones, then resets the
                    // selection and reloads, which leaves the list empty.
                    mDB.clearAllRecent();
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
            };
            new DialogUtils(getActivity()).createConfirmDialog(getResources().getString(R.string.confirm_recent_delete_all), confirmDialogListener).show();
        }
    }

    /**
     * 左上角返回按钮处理方法
     */
    @Override
    public Boolean onBackPressed() {
        // Returns true when the back press was used to clear the selection, and
        // notifyDataSetChanged redraws the rows without their selected state. With nothing
        // selected it returns false so the caller handles back itself.
        if (mSelectedList.size() > 0) {
            mSelectedList.clear();
            mAdapter.notifyDataSetChanged();
            switchAction();
            return true;
        }
        return false;
    }
}
