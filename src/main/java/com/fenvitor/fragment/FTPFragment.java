/*
 * Fragment that browses folders on an FTP server, shows them in a RecyclerView, and runs file
 * operations on them. Each listing is built on an io thread through ServerFile objects that share
 * one FTPUtil. The result is sorted into mLoadedList, then copied into mAdapterList on the main
 * thread for the adapter to draw. currentFolder holds the open folder, and mIndexs holds one saved
 * scroll position per level entered, which back pops. A tap opens a folder or file. A long tap, or
 * select mode, toggles entries in the selection list shared with the activity. Create, delete and
 * rename work on that selection; paste and download hand it to EventBus or Util. findDrivePath
 * runs at creation and after each connected AuthEvent. It sets the static inner-storage root that
 * setRootFolderName and the title colouring read.
 */
package com.fenvitor.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.player.VideoPlayActivity;
import com.music.PlayMusicUtils;
import com.music.model.Music;
import com.music.service.MusicService;
import com.music.utils.MusicUtils;
import com.fenvitor.App;
import com.fenvitor.Constant;
import com.fenvitor.R;
import com.fenvitor.activity.MainActivity;
import com.fenvitor.activity.PicBrowseActivity;
import com.fenvitor.adapter.BaseAdapter;
import com.fenvitor.adapter.FileAdapter;
import com.fenvitor.adapter.FileClickListener;
import com.fenvitor.adapter.FileViewHolder;
import com.fenvitor.database.MyDB;
import com.fenvitor.event.AuthEvent;
import com.fenvitor.event.TransferTaskEvent;
import com.fenvitor.ftp.FTPUtil;
import com.fenvitor.interfaces.ActionMode;
import com.fenvitor.interfaces.OnSelectedFileChangedListener;
import com.fenvitor.model.ServerFile;
import com.fenvitor.utils.FileUtils;
import com.fenvitor.utils.LogUtil;
import com.fenvitor.utils.ProgressUtils;
import com.fenvitor.utils.T;
import com.fenvitor.utils.Util;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Server-side browser fragment. It is its own click listener for the three header buttons: browse
 * USB, play all and slideshow.
 */
public class FTPFragment extends BaseServerFragment implements View.OnClickListener {
    private final String TAG = "FTPFragment";

    /**
     * Both selection lists are stored as Serializable arguments, and onCreate reads them back. The
     * casts throw ClassCastException for a List type that does not implement Serializable;
     * ArrayList does implement it.
     */
    public static FTPFragment newInstance(List<ServerFile> serverFiles, List<File> localFiles) {
        FTPFragment fragment = new FTPFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SERVERLIST, (Serializable) serverFiles);
        args.putSerializable(ARG_LOCLIST, (Serializable) localFiles);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Header buttons. loadFiles hides all three when a load starts, and its callbacks show them
     * again only for matching folders.
     */
    private View browse_usb;
    private View play_all, begin_slideshow;
    /**
     * Folder shown now. When it is null, the next loadFiles builds it from its path argument;
     * otherwise that argument is ignored.
     */
    private ServerFile currentFolder;
    /**
     * The list handed to FileAdapter. It is only changed in place (clear and addAll), so the
     * adapter keeps seeing the same object.
     */
    private List<ServerFile> mAdapterList;
    /**
     * Sorted listing produced on the io thread. onNext copies it into mAdapterList on the main
     * thread.
     */
    private List<ServerFile> mLoadedList = new ArrayList<>();
    private MyDB mDB;
    /**
     * Stack of first-visible positions, pushed when entering a subfolder and popped by
     * onBackPressed. An empty stack means back cannot go up any further through the stack.
     */
    private List<Integer> mIndexs;
    // The position popped by the last back, which the parent's listing scrolls to.
    private int mBackIndex;
    /**
     * One FTPUtil for this fragment. Every root ServerFile built here gets it, and loadFiles
     * changes its client's working directory.
     */
    private FTPUtil mFTPUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        // Unchecked casts of the lists stored by newInstance. mSelectedServerFiles is the list the
        // click handlers and file operations change.
        mSelectedServerFiles = (List<ServerFile>) getArguments().getSerializable(ARG_SERVERLIST);
        mSelectedLocFileList = (List<File>) getArguments().getSerializable(ARG_LOCLIST);
        // The host activity must implement OnSelectedFileChangedListener, or this cast throws
        // ClassCastException.
        mListener = (OnSelectedFileChangedListener) getActivity();
        mFTPUtil = new FTPUtil();
        mIndexs = new ArrayList<>();
        mDB = new MyDB(getActivity());
        // Registers for the AuthEvent handler below. onDestroy unregisters, so events stop when
        // the fragment is destroyed.
        EventBus.getDefault().register(this);
        // Looks up the inner-storage root at once, without waiting for an AuthEvent, so a later
        // setRootFolderName can use it.
        findDrivePath();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_server, container, false);
    }

    @Override
    public void setRootFolderName(String folderName) {
        // Picks the root from the name. An empty name gives the USB root. "MOSAIC" gives the
        // inner-storage root. Any other name gives a subfolder of inner storage.
        LogUtil.i(TAG, "setRootFolderName:" + folderName);
        // Clearing currentFolder makes loadFiles build the folder from rootFolderPath instead of
        // reloading the old one.
        currentFolder = null;
        mIndexs.clear();
        String rootFolderPath = null;
        if(TextUtils.isEmpty(folderName)){
            rootFolderPath = Constant.SERVER_USBSTORAGE_FTP;
        }else {
            if(TextUtils.equals(folderName, "MOSAIC")){
                rootFolderPath = Constant.SERVER_INNERSTORAGE_FTP;
            }else {
                rootFolderPath = Constant.SERVER_INNERSTORAGE_FTP + "/" + folderName;
                // A named subfolder starts one level deep. For example, "Music" loads
                // SERVER_INNERSTORAGE_FTP + "/Music" with mIndexs [0]. Back then pops 0, loads the
                // parent (inner storage) and scrolls to the top.
                mIndexs.add(0);
            }
        }
        setTitlebarBg(R.color.theme_default);
        setTitlebarTitle(getResources().getString(R.string.app_name));
        loadFiles(TYPE_LOAD_REFRESH, rootFolderPath);
    }

    @Override
    public void setRootFolderPath(String folderPath) {
        // Same reset as setRootFolderName, but the path is used as given and the stack stays
        // empty. Back from here therefore takes the USB check in onBackPressed, not a stack pop.
        LogUtil.i(TAG, "setRootFolderPath:" + folderPath);
        currentFolder = null;
        mIndexs.clear();
        setTitlebarBg(R.color.theme_default);
        setTitlebarTitle(getResources().getString(R.string.app_name));
        loadFiles(TYPE_LOAD_REFRESH, folderPath);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Placeholder title until the first load finishes; onCompleted in loadFiles replaces it.
        setTitlebarTitle("MOSAIC".replace("/", ""));
        browse_usb = getView().findViewById(R.id.browse_usb);
        browse_usb.setOnClickListener(this);
        play_all = getView().findViewById(R.id.play_all);
        play_all.setOnClickListener(this);
        begin_slideshow = getView().findViewById(R.id.begin_slideshow);
        begin_slideshow.setOnClickListener(this);
        FileClickListener onItemClickListener = new FileClickListener() {
            @Override
            public void OnItemClickListener(FileViewHolder viewHolder, final int position) {
                // Ignores positions outside the current list, for example a tap that arrives after
                // the list was cleared.
                if(position >= mAdapterList.size()) {
                    return;
                }

                // In SERVER_SELECT a tap toggles the item in the shared selection list instead
                // of opening it. The adapter holds the same selection list, so the highlight and
                // the list stay in step.
                if(mActionMode == ActionMode.SERVER_SELECT){
                    if(mSelectedServerFiles.contains(mAdapterList.get(position))){
                        mSelectedServerFiles.remove(mAdapterList.get(position));
                        viewHolder.file_item.setSelected(false);
                    }else {
                        mSelectedServerFiles.add(mAdapterList.get(position));
                        viewHolder.file_item.setSelected(true);
                    }
                    mListener.OnSelectedFileChanged(false);
                }else {
                    // The decision is made on an io thread. Any folder load or file open it asks
                    // for is sent back as an OP and carried out on the main thread in onNext.
                    Observable.create(new Observable.OnSubscribe<OP>() {
                        @Override
                        public void call(Subscriber<? super OP> subscriber) {
                            ServerFile file = mAdapterList.get(position);
                            // Outside select mode, tapping an already selected entry does nothing,
                            // so a selected item cannot be opened by mistake.
                            if(mSelectedServerFiles.contains(file)){
                                subscriber.onCompleted();
                                return;
                            }
                            if (file.isDirectory()) {
                                currentFolder = mAdapterList.get(position);
                                // Saves the scroll position before descending. The cast also works
                                // in grid mode because GridLayoutManager extends
                                // LinearLayoutManager.
                                mIndexs.add(((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition());

                                // currentFolder is already set, so the load is a refresh with a
                                // null path and lists the new folder.
                                subscriber.onNext(new OP(OP.TYPE_LOADFILE));
                                subscriber.onCompleted();
                            } else {
                                // Images open in the picture browser with every image of this
                                // listing. For example, with [a.txt, b.jpg, c.png], tapping c.png
                                // passes [url(b), url(c)] and index 1.
                                if (FileUtils.getMIMEType(file.getName()).startsWith("image")) {
                                    ArrayList<String> list = new ArrayList<>();
                                    // 当前文件索引
                                    int index = 0;
                                    for (int i = 0; i < mAdapterList.size(); i++) {
                                        if (FileUtils.getMIMEType(mAdapterList.get(i).getName()).startsWith("image")) {
                                            list.add(FileUtils.getHttpUrlByServerFile(mAdapterList.get(i)));
                                            if (mAdapterList.get(i).equals(file)) {
                                                index = list.size() - 1;
                                            }
                                        }
                                    }
                                    Intent it = new Intent(getActivity(), PicBrowseActivity.class);
                                    it.putStringArrayListExtra(PicBrowseActivity.KEY_LIST, list);
                                    it.putExtra(PicBrowseActivity.KEY_INDEX, index);
                                    it.putExtra(PicBrowseActivity.KEY_LOCAL, false);
                                    startActivity(it);
                                } else {
                                    // Records the path in the recent list before the open or
                                    // download request goes to the main thread.
                                    mDB.insertRecent(file.getPath());
                                    subscriber.onNext(new OP(OP.TYPE_OPENORDOWNLOAD, file));
                                    subscriber.onCompleted();
                                }
                                subscriber.onCompleted();
                            }
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<OP>() {

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(OP op) {
                            // Carries out the request on the main thread. TYPE_LOADFILE reloads
                            // the new currentFolder; TYPE_OPENORDOWNLOAD opens the file carried in
                            // the OP.
                            switch (op.type) {
                                case OP.TYPE_LOADFILE:
                                    loadFiles(TYPE_LOAD_REFRESH, null);
                                    break;
                                case OP.TYPE_OPENORDOWNLOAD:
                                    openOrDownloadFile(op.serverFile);
                                    break;
                            }
                        }
                    });
                }
            }

            @Override
            public void OnItemLongClickListener(FileViewHolder viewHolder, final int position) {
                if(position >= mAdapterList.size()) {
                    return;
                }
                if(mActionMode == ActionMode.NORMAL) {
                    if(mSelectedServerFiles.contains(mAdapterList.get(position))){
                        mSelectedServerFiles.remove(mAdapterList.get(position));
                        viewHolder.file_item.setSelected(false);
                    }else {
                        mSelectedServerFiles.add(mAdapterList.get(position));
                        viewHolder.file_item.setSelected(true);
                    }
                    // Passes false, as the short-tap toggle does; selectAll and the completed
                    // delete or rename pass true.
                    mListener.OnSelectedFileChanged(false);
                }
            }
        };


        mAdapterList = new ArrayList<>();
        mRecyclerView = getView().findViewById(R.id.recyclerview);
        // Receives both the list to draw and the shared selection list, which it uses to mark
        // selected rows.
        mAdapter = new FileAdapter(getActivity(), mAdapterList, mSelectedServerFiles, onItemClickListener);
        // Grid view uses 3 columns and VIEWMODE_GRID; list view uses VIEWMODE_LIST.
        if(mSpu.isGrid()) {
            mLayoutManager = new GridLayoutManager(getActivity(), 3);
            ((GridLayoutManager)mLayoutManager).setOrientation(RecyclerView.VERTICAL);
            mAdapter.setViewMode(BaseAdapter.VIEWMODE_GRID);
        }else {
            mLayoutManager = new LinearLayoutManager(getActivity());
            ((LinearLayoutManager)mLayoutManager).setOrientation(RecyclerView.VERTICAL);
            mAdapter.setViewMode(BaseAdapter.VIEWMODE_LIST);
        }

        // The layout manager is chosen once here. switchViewMode, called when the fragment becomes
        // visible, handles any later mode change.
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onVisibleChange(boolean isVisibleToUser) {
        // Runs only when the fragment becomes visible, not when it is hidden.
        if(isVisibleToUser) {
            switchViewMode();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.browse_usb:
                // Hides the USB button and reopens the browser at the USB root, resetting the
                // navigation stack.
                browse_usb.setVisibility(View.GONE);
                setRootFolderName("");
                break;
            case R.id.play_all:
                // Collects the music of the open folder on an io thread and starts playback on the
                // main thread.
                Observable.create(new Observable.OnSubscribe<List<Music>>() {
                    @Override
                    public void call(Subscriber<? super List<Music>> subscriber) {
                        subscriber.onNext(MusicUtils.getMusics(currentFolder));
                        subscriber.onCompleted();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<List<Music>>() {

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(List<Music> list) {
                                LogUtil.i(TAG, "Smb鉴权--->" + list);
                                new PlayMusicUtils(getActivity(), list).startPlay();
                            }
                        });
                break;
            case R.id.begin_slideshow:
                // Builds a slideshow of every image in the current listing, starting at index 0
                // with the auto action. If there are no images, nothing starts.
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < mAdapterList.size(); i++) {
                    if (FileUtils.getMIMEType(mAdapterList.get(i).getName()).startsWith("image")) {
                        list.add(FileUtils.getHttpUrlByServerFile(mAdapterList.get(i)));
                    }
                }
                if(list.size() > 0) {
                    Intent it = new Intent(getActivity(), PicBrowseActivity.class);
                    it.putStringArrayListExtra(PicBrowseActivity.KEY_LIST, list);
                    it.putExtra(PicBrowseActivity.KEY_INDEX, 0);
                    it.putExtra(PicBrowseActivity.KEY_LOCAL, false);
                    it.setAction(PicBrowseActivity.ACTION_AUTO);
                    startActivity(it);
                }
                break;
        }
    }

    @Override
    public Boolean onBackPressed() {
        // A non-empty stack means the user is below a root, so back goes up one level and pops
        // that level's saved position, which the parent's listing then scrolls to.
        if(mIndexs.size() > 0){
            // loadFiles only reads mBackIndex in onNext, after a main-thread post. Setting it
            // after starting the load therefore still takes effect for this load.
            loadFiles(TYPE_LOAD_PARENT, null);
            mBackIndex = mIndexs.remove(mIndexs.size() - 1);
            return true;
        }
        // With an empty stack at the USB root, back returns to the inner-storage root instead of
        // leaving. Everywhere else it returns false so the caller handles back.
        if (TextUtils.equals(currentFolder.getPath(), Constant.SERVER_USBSTORAGE_FTP)){
            setRootFolderName("MOSAIC");
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "服务端Fragment销毁");
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void loadFiles() {
        // Refresh of the current folder; the null path is ignored because currentFolder is set.
        loadFiles(TYPE_LOAD_REFRESH, null);
    }

    @Override
    protected void loadFiles(final int direction, final String path) {
        LogUtil.v(TAG, "loadFiles---->0" + path);
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                // The USB check only runs on a root load of a non-USB path. Reloads and subfolders
                // report false, and so does the USB root itself.
                if (currentFolder != null) {
                    subscriber.onNext(false);
                } else if (TextUtils.equals(path, Constant.SERVER_USBSTORAGE_FTP)) {
                    LogUtil.d(TAG, "浏览USB,不再显示浏览USB按钮按钮");
                    subscriber.onNext(false);
                } else {
                    LogUtil.d(TAG, "检测是否外挂USB......");
                    try {
                        ServerFile serverFile = new ServerFile(null, Constant.SERVER_USBSTORAGE_FTP, null, mFTPUtil);
                        // Shows the USB button only if the USB root exists on the server; any
                        // failure while checking counts as no USB.
                        subscriber.onNext(serverFile.exists());
                    } catch (Exception e) {
                        subscriber.onNext(false);
                    }
                }
                subscriber.onCompleted();
            }
        }).map(new Func1<Boolean, Boolean>() {

            @Override
            public Boolean call(Boolean has) {
                LogUtil.d(TAG, "检测是否外挂USB：" + has);
                try {
                    LogUtil.d(TAG, "进入远程文件浏览，切换到根目录");
                    // Each listing starts from the server root directory. A failure here is only
                    // printed, and listing goes on.
                    mFTPUtil.getFtpClient().changeWorkingDirectory("/");// 切换到FTP服务目录
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Builds the folder from the path only on a root load, when setRootFolderName or
                // setRootFolderPath has cleared currentFolder.
                if (currentFolder == null && !TextUtils.isEmpty(path)) {
                    currentFolder = new ServerFile(null, path, null, mFTPUtil);
                }
                // The parent step needs a non-null currentFolder, so TYPE_LOAD_PARENT is only
                // meaningful after a folder has been loaded.
                if (direction == TYPE_LOAD_PARENT) {
                    // Going up replaces the folder with its parent. For example, .../Music/Rock
                    // becomes .../Music, and onNext then scrolls to mBackIndex.
                    currentFolder = currentFolder.getParentFile();
                }
                List<ServerFile> files = currentFolder.listServerFiles();
                // Sorted here on the io thread; onNext puts it into mAdapterList, the list the
                // adapter holds, right before notifyDataSetChanged on the main thread.
                Collections.sort(files, mServerFileComparator);
                // Handed over in a field rather than in the emitted value, which only carries the
                // USB flag.
                mLoadedList = files;
                return has;
            }
        }).subscribeOn(Schedulers.io()).doOnSubscribe(new Action0() {
            @Override
            public void call() {
                // The first subscribeOn(io) sets where the listing runs. The later
                // subscribeOn(mainThread) makes this hook run on the main thread, so it may touch
                // views.
                browse_usb.setVisibility(View.GONE);
                play_all.setVisibility(View.GONE);
                begin_slideshow.setVisibility(View.GONE);
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {

                    @Override
                    public void onCompleted() {
                        // Titles the bar with the folder name, then overrides title or colour for
                        // known roots and category folders.
                        String folderPath = currentFolder.getPath();
                        String folderName = currentFolder.getName();
                        setTitlebarTitle(folderName);


                        String innerStorage = Constant.SERVER_INNERSTORAGE_FTP + "/";
                        // 判断当前目录
                        LogUtil.w(TAG, "***" + folderPath + "\n" + folderName);
                        // The category checks are path-prefix tests, so subfolders keep their
                        // category. For example, innerStorage + "Photos/Trip" is coloured orange
                        // and gets the slideshow button if it is not empty.
                        if (TextUtils.equals(folderPath, Constant.SERVER_USBSTORAGE_FTP)) {
                            setTitlebarBg(R.color.theme_default);
                            setTitlebarTitle(getResources().getString(R.string.server_usb));
                        } else if (TextUtils.equals(folderPath, Constant.SERVER_INNERSTORAGE_FTP)) {
                            setTitlebarBg(R.color.theme_default);
                            setTitlebarTitle(getResources().getString(R.string.app_name));
                        } else if (folderPath.startsWith(innerStorage + "Videos")) {
                            setTitlebarBg(R.color.theme_red);
                        } else if (folderPath.startsWith(innerStorage + "Music")) {
                            setTitlebarBg(R.color.theme_green);
                            if (mAdapterList.size() > 0) play_all.setVisibility(View.VISIBLE);
                        } else if (folderPath.startsWith(innerStorage + "Photos")) {
                            setTitlebarBg(R.color.theme_orange);
                            if (mAdapterList.size() > 0) begin_slideshow.setVisibility(View.VISIBLE);
                        } else if (folderPath.startsWith(innerStorage + "Documents")) {
                            setTitlebarBg(R.color.theme_blue);
                        } else {
                            setTitlebarBg(R.color.theme_default);
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed connection, listing or parent step lands here. It leaves the
                        // previous list on screen and shows a toast.
                        e.printStackTrace();
                        T.showShort(getActivity(), R.string.load_fail);
                    }

                    @Override
                    public void onNext(Boolean has) {
                        // Only shows the button. Hiding is left to the doOnSubscribe hook at the
                        // start of each load.
                        if (has) {
                            browse_usb.setVisibility(View.VISIBLE);
                        }

                        mAdapterList.clear();
                        // mLoadedList is only written by the map step. It is read here after the
                        // listing finished for this load.
                        mAdapterList.addAll(mLoadedList);
                        mAdapter.notifyDataSetChanged();

                        // 返回到原来位置
                        int scrollPosition = direction == TYPE_LOAD_PARENT ? mBackIndex : 0;
                        mRecyclerView.getLayoutManager().scrollToPosition(scrollPosition);
                        // An empty folder never keeps the category buttons; onCompleted, which
                        // runs next, shows them only for a folder with entries.
                        if (mAdapterList.size() == 0) {
                            play_all.setVisibility(View.GONE);
                            begin_slideshow.setVisibility(View.GONE);
                        }
                    }
                });
    }

    @Override
    public void downloadServerFile() {
        // Hands each selected file to Util.downloadServerFile in selection order, then ends the
        // selection through the activity.
        for(int i= 0;i<mSelectedServerFiles.size();i++){
            Util.downloadServerFile(mSelectedServerFiles.get(i));
        }
        ((MainActivity)getActivity()).cancelSelectedOperation();
    }

    @Override
    public void shareFile() {

    }

    @Override
    public void selectAll() {
        // Select-all applies to server files only, so the local selection is cleared first.
        mSelectedLocFileList.clear();
        // Toggles in three ways. With 5 listed, 2 selected becomes all 5, 5 selected becomes none,
        // and 0 selected becomes all 5. When more are selected than listed (for example 6 of 5),
        // no branch matches and the server selection is left as it is.
        if(mSelectedServerFiles.size() > 0&&mSelectedServerFiles.size() < mAdapterList.size()) {
            mSelectedServerFiles.clear();
            mSelectedServerFiles.addAll(mAdapterList);
        }else if(mSelectedServerFiles.size() > 0&&mSelectedServerFiles.size() == mAdapterList.size()) {
            mSelectedServerFiles.clear();
        }else if(mSelectedServerFiles.size() == 0){
            mSelectedServerFiles.addAll(mAdapterList);
        }
        mListener.OnSelectedFileChanged(true);
    }

    @Override
    public void createNewFolder() {
        View v = View.inflate(getActivity(), R.layout.dialog_rename, null);
        final EditText d_cn_filename = v.findViewById(R.id.filename);
        new AlertDialog.Builder(getActivity()).setTitle(R.string.create_folder).
                setView(v).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed, then checked with FileUtils.checkFileName. A
                        // rejected name shows a hint and nothing is created.
                        final String newName = d_cn_filename.getText().toString().trim();
                        if (!FileUtils.checkFileName(newName)) {
                            T.showShort(R.string.filename_hint_valid);
                            return;
                        }
                        Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> subscriber) {
                                try {
                                    // The new folder is a child of the open folder. An existing
                                    // name is reported as true and nothing is made.
                                    ServerFile newFolder = new ServerFile(currentFolder, newName);
                                    if (newFolder.exists()) {
                                        subscriber.onNext(true);
                                    } else {
                                        newFolder.mkdirs();
                                        subscriber.onNext(false);
                                    }
                                    subscriber.onCompleted();
                                } catch (Exception e) {
                                    // Any failure while checking or creating goes to onError,
                                    // which shows the create-failed toast.
                                    subscriber.onError(e);
                                }
                            }
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
                            @Override
                            public void onCompleted() {
                                LogUtil.v(TAG, "------onCompleted------");
                            }

                            @Override
                            public void onError(Throwable e) {
                                LogUtil.e(TAG, "创建文件夹失败");
                                T.showShort(R.string.create_fail);
                            }

                            @Override
                            public void onNext(Boolean exists) {
                                LogUtil.v(TAG, "------onNext------");
                                // The list is reloaded only when a folder was actually created; an
                                // existing name just shows a toast.
                                if(exists) {
                                    T.showShort(R.string.create_exists);
                                }else {
                                    T.showShort(R.string.create_success);
                                    loadFiles(TYPE_LOAD_REFRESH, null);
                                }
                            }
                        });
                    }

                }).setNegativeButton(R.string.cancel, null)
                .setCancelable(false).create().show();
    }

    @Override
    public void deleteFile() {
        // Nothing is selected, so no confirmation dialog is shown.
        if (mSelectedServerFiles.size() == 0) {
            return;
        }
        new AlertDialog.Builder(getActivity()).setTitle(R.string.confirm_delete).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Observable.create(new Observable.OnSubscribe<String>() {
                            @Override
                            public void call(Subscriber<? super String> subscriber) {
                                try {
                                    // Deletes in selection order and emits each path for the
                                    // progress dialog. An IOException stops the loop, so the
                                    // remaining files are skipped, and finally still completes the
                                    // stream.
                                    for (ServerFile file : mSelectedServerFiles) {
                                        LogUtil.d(TAG, "删除文件：" + file.getPath());
                                        file.delete();
                                        subscriber.onNext(file.getPath());
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    subscriber.onCompleted();
                                }
                            }
                        }).sample(100, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).doOnSubscribe(new Action0() {
                            @Override
                            public void call() {
                                // Shows the progress dialog on the main thread before the io
                                // deletion starts; both completion and error dismiss it.
                                ProgressUtils.show("", getActivity(), true);
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
                            @Override
                            public void onCompleted() {
                                ProgressUtils.getDialog().dismiss();
                                mSelectedServerFiles.clear();
                                // After a delete, success or error, the selection is cleared and
                                // mode returns to 0.
                                // OnSelectedFileChanged(true) reloads the list: a second load
                                // at the same time would share the one FTP connection.
                                mActionMode = ActionMode.NORMAL;
                                mListener.OnSelectedFileChanged(true);
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                ProgressUtils.getDialog().dismiss();
                                mSelectedServerFiles.clear();
                                mActionMode = ActionMode.NORMAL;
                                mListener.OnSelectedFileChanged(true);
                            }

                            @Override
                            public void onNext(String deletedPath) {
                                // Shows the latest sampled path; the message only updates the
                                // dialog and changes no state.
                                ProgressUtils.getDialog().setMessage("Deleting:" + deletedPath);
                            }
                        });
                    }

                }).setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    @Override
    public void renameFile() {
        // Rename needs exactly one selected file; both none and several show the same toast.
        if(mSelectedServerFiles.size() > 1) {
            T.showShort(R.string.tip_rename_limit);
            return;
        }else if(mSelectedServerFiles.size() == 0) {
            T.showShort(R.string.tip_rename_limit);
            return;
        }
        final ServerFile serverFile = mSelectedServerFiles.get(0);
        View v = View.inflate(getActivity(), R.layout.dialog_rename, null);
        final EditText d_rn_filename = v.findViewById(R.id.filename);
        d_rn_filename.setText(serverFile.getName());
        new AlertDialog.Builder(getActivity()).
                setTitle(R.string.rename).
                setView(v).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String newName = d_rn_filename.getText().toString().trim();
                        // Keeping the same name closes the dialog without touching the server.
                        if (TextUtils.equals(newName, serverFile.getName())) {
                            return;
                        }
                        if (!FileUtils.checkFileName(newName)) {
                            T.showShort(R.string.filename_hint_valid);
                            return;
                        }

                        Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> subscriber) {
                                try {
                                    // The new name stays in the same parent folder, so rename
                                    // never moves the file.
                                    ServerFile newFile = new ServerFile(serverFile.getParentFile(), newName);
                                    serverFile.renameTo(newFile);
                                    // The selection is cleared on the io thread before success is
                                    // reported, and cleared again on the main thread in onNext.
                                    mSelectedServerFiles.clear();
                                    subscriber.onNext(false);
                                    subscriber.onCompleted();
                                } catch (Exception e) {
                                    subscriber.onError(e);
                                }
                            }
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
                            @Override
                            public void onCompleted() {
                                LogUtil.v(TAG, "------onCompleted------");
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                LogUtil.e(TAG, "重命名失败");
                                T.showShort(R.string.rename_fail);
                            }

                            @Override
                            public void onNext(Boolean ignored) {
                                LogUtil.v(TAG, "------onNext------");
                                T.showShort(R.string.rename_success);
                                mSelectedServerFiles.clear();
                                // Notifies the listener with true, as delete does, so the listing
                                // can reflect the new name.
                                mListener.OnSelectedFileChanged(true);
                            }
                        });
                    }

                }).setNegativeButton(R.string.cancel, null)
                .setCancelable(false).create().show();
    }

    @Override
    public void openOrDownloadFile(ServerFile file) {
        // The route depends on the MIME type of the name. Audio goes to the music player, video to
        // a video player, and anything else to an ACTION_VIEW intent on the file's HTTP URL.
        String mimeType = FileUtils.getMIMEType(file.getName());
        if (mimeType.startsWith("audio")) {
            List<Music> musics = new ArrayList<>();
            // Plays only the tapped track, as a one-item playlist.
            musics.add(Music.parseFromServerFile(file));
            new PlayMusicUtils(getActivity(), musics).startPlay();
        } else if (mimeType.startsWith("video")) {
            String url = FileUtils.getHttpUrlByServerFile(file);
            // pause music playback before starting the video
            if (App.getInstance().mMusicService != null && App.getInstance().mMusicService.isPlay()) {
                Intent it = new Intent(getActivity(), MusicService.class);
                it.setAction(Music.ACTION_PAUSE);
                getActivity().startService(it);
            }
            // The built-in player gets the URL as an extra. Otherwise ACTION_VIEW with URL and
            // MIME type lets the system choose an app.
            if (mSpu.isDefaultPlayer()) {
                Intent it = new Intent(getActivity(), VideoPlayActivity.class);
                it.putExtra("url", url);
                getActivity().startActivity(it);
            } else {
                Intent it = new Intent(Intent.ACTION_VIEW);
                it.setDataAndType(Uri.parse(url), mimeType);
                startActivity(it);
            }
        } else {
            // Other types are opened by URL with their MIME type. Only this branch also ends the
            // selection afterwards.
            String url = FileUtils.getHttpUrlByServerFile(file);
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(Uri.parse(url), mimeType);
            startActivity(it);
            ((MainActivity)getActivity()).cancelSelectedOperation();
        }
    }

    @Override
    public void pasteFile() {
        // Local copy or cut uploads the local selection to the open folder. Server copy or cut
        // copies or moves server files into it. Other modes do nothing.
        if(mActionMode == ActionMode.LOC_COPY || mActionMode == ActionMode.LOC_CUT) {
            List<File> files = new ArrayList<>();
            // The event gets its own copy, so later changes to the shared selection do not alter
            // the queued transfer.
            files.addAll(mSelectedLocFileList);

            TransferTaskEvent event = new TransferTaskEvent();
            event.setAction(TransferTaskEvent.ACTION_PASTEFILE2SERVERFILE);
            event.setFileList(files);
            event.setTargetServerFolder(currentFolder);
            // Cut is a flag on the same event type; the handler of TransferTaskEvent does the
            // actual copy or move.
            event.setCut(mActionMode == ActionMode.LOC_CUT);
            EventBus.getDefault().post(event);
            ((MainActivity)getActivity()).cancelSelectedOperation();
        }else if(mActionMode == ActionMode.SERVER_COPY || mActionMode == ActionMode.SERVER_CUT) {
            List<ServerFile> serverFiles = new ArrayList<>();
            serverFiles.addAll(mSelectedServerFiles);

            TransferTaskEvent event = new TransferTaskEvent();
            event.setAction(TransferTaskEvent.ACTION_PASTEFTPFILES2FTPFILES);
            event.setServerFileList(serverFiles);
            event.setTargetServerFolder(currentFolder);
            event.setCut(mActionMode == ActionMode.SERVER_CUT);
            EventBus.getDefault().post(event);
            ((MainActivity)getActivity()).cancelSelectedOperation();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AuthEvent event) {
        LogUtil.d(TAG, "AuthEvent---->isConnected:" + event.isConnected());
        if(!event.isConnected()) {
            return;
        }
        findDrivePath();
    }

    void findDrivePath(){
        // Lists the FTP root and takes the first entry whose own listing is not empty as the
        // inner-storage root. If no entry qualifies, the previous value stays.
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                ServerFile serverFile = new ServerFile(null, "/", null, mFTPUtil);
                List<ServerFile> serverFileList = serverFile.listServerFiles();
                for (ServerFile file : serverFileList) {
                    if (!file.listServerFiles().isEmpty()) {
                        // Writes a static value read by setRootFolderName, onBackPressed and the
                        // title checks in loadFiles. A load started before this finishes uses the
                        // old value.
                        Constant.SERVER_INNERSTORAGE_FTP = file.getPath();
                        LogUtil.d(TAG, "当前设备根盘符：" + Constant.SERVER_INNERSTORAGE_FTP);
                        break;
                    }
                }
                subscriber.onCompleted();
            }
        }).observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<Object>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(Object o) {

            }
        });
    }

    /**
     * Message from the io step of the item tap to its main-thread subscriber: what to do and, for
     * opening, which file.
     */
    class OP {
        static final int TYPE_LOADFILE = 0x01;
        static final int TYPE_OPENORDOWNLOAD = 0x02;
        /**
         * One of TYPE_LOADFILE or TYPE_OPENORDOWNLOAD; onNext ignores any other value.
         */
        int type;
        /**
         * Set only for TYPE_OPENORDOWNLOAD; a load request leaves it null.
         */
        ServerFile serverFile;

        OP(int type) {
            this.type = type;
        }
        OP(int type, ServerFile file) {
            this.type = type;
            this.serverFile = file;
        }
    }
}
