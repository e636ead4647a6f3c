/*
 * Browses folders on an SMB share at the server IP from settings, one folder at a time, and lets
 * the user open, play, select, create, rename, delete, download or paste entries. Navigation state
 * is currentFolder plus mIndexs, a stack of scroll positions pushed when a folder is entered and
 * popped by onBackPressed. loadFiles lists currentFolder on an io thread, or a path when no folder
 * is current. The main thread then copies the sorted result into mAdapterList, scrolls and colours
 * the title. File jobs also run on io threads, edit mSelectedServerFiles and reload, and all of
 * them join mSubscriptions so that onDestroy can cancel them.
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.player.VideoPlayActivity;
import com.music.PlayMusicUtils;
import com.music.model.Music;
import com.music.service.MusicService;
import com.music.utils.MusicUtils;
import com.fenvitor.App;
import com.fenvitor.R;
import com.fenvitor.activity.MainActivity;
import com.fenvitor.activity.PicBrowseActivity;
import com.fenvitor.adapter.BaseAdapter;
import com.fenvitor.adapter.FileAdapter;
import com.fenvitor.adapter.FileClickListener;
import com.fenvitor.adapter.FileViewHolder;
import com.fenvitor.database.MyDB;
import com.fenvitor.event.TransferTaskEvent;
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
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.Subscriber;
import rx.subscriptions.CompositeSubscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SmbFragment extends BaseServerFragment implements View.OnClickListener {

    private final String TAG = "SmbFragment";

    /**
     * Opened in onCreate with the activity as context. Its one use here records the path of each
     * non-image file opened by a tap in the recent list.
     */
    private MyDB mDB;

    /**
     * Message from the background half of a tap to its main-thread half. TYPE_LOADFILE means list
     * currentFolder, which the background step has just set. TYPE_OPENORDOWNLOAD carries the
     * tapped file in serverFile for openOrDownloadFile. The switch on type in the subscriber's
     * onNext ignores any other value.
     */
    class OP{
        static final int TYPE_LOADFILE = 1;
        static final int TYPE_OPENORDOWNLOAD = 2;
        int type;
        ServerFile serverFile;

        OP(int type) {
            this.type = type;
        }

        OP(int type, ServerFile serverFile) {
            this.type = type;
            this.serverFile = serverFile;
        }
    }

    /**
     * Stores both selection lists in the fragment arguments, and onCreate reads them back into
     * mSelectedServerFiles and mSelectedLocFileList. The casts to Serializable need list types
     * that implement it, such as ArrayList; any other list type throws ClassCastException here.
     */
    public static SmbFragment newInstance(List<ServerFile> serverFiles, List<File> localFiles) {
        SmbFragment fragment = new SmbFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SERVERLIST, (Serializable) serverFiles);
        args.putSerializable(ARG_LOCLIST, (Serializable) localFiles);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An empty public constructor lets the framework recreate the fragment. State arrives through
     * the arguments set by newInstance, not through constructor parameters.
     */
    public SmbFragment() {
    }

    //记录各级文件夹的滚动位置
    private List<Integer> mIndexs;
    // The position popped by the last back, which the parent's listing scrolls to.
    private int mBackIndex;
    // Loads and file operations in flight, unsubscribed in onDestroy so that none of them reaches
    // a fragment that is gone.
    private final CompositeSubscription mSubscriptions = new CompositeSubscription();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        // These are the selection lists that taps, selectAll, delete and rename edit in place, and
        // that pasteFile and downloadServerFile read.
        mSelectedServerFiles = (List<ServerFile>) getArguments().getSerializable(ARG_SERVERLIST);
        mSelectedLocFileList = (List<File>) getArguments().getSerializable(ARG_LOCLIST);
        // The host activity must implement OnSelectedFileChangedListener or this cast throws
        // ClassCastException. Every selection change in this fragment is reported through it.
        mListener = (OnSelectedFileChangedListener) getActivity();

        mIndexs = new ArrayList<>();
        mDB = new MyDB(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_server, container, false);
    }

    /**
     * 设置具体站点下的根目录
     * @param path
     */
    @Override
    public void setRootFolderName(String path) {
        LogUtil.i(TAG,"setRootFolderName:" + path);
        // Clearing currentFolder is what makes loadFiles use the given path; with a folder still
        // current, the path would be ignored.
        currentFolder = null;
        mIndexs.clear();

        String target = "";
        if (TextUtils.isEmpty(path)){
            target = "smb://" + mSpu.getServerIP() + "/Public/sdb1/";
        }else {
            target = "smb://" + mSpu.getServerIP() + "/";
            if (TextUtils.equals(path,"MOSAIC")){
                target += "Public/sda1/";
            }else{
                target += "Public/sda1/" + path;
                mIndexs.add(0);
            }
        }

        // Title and colour are reset here and replaced in the onCompleted of loadFiles once the
        // new folder is known.
        setTitlebarBg(R.color.theme_default);
        setTitlebarTitle(getResources().getString(R.string.app_name));
        loadFiles(TYPE_LOAD_REFRESH,target);
    }

    /**
     * 加载指定文件夹的文件
     * @param path 绝对路径
     */
    @Override
    public void setRootFolderPath(String path){
        // Lists an absolute SMB path with an empty back stack, so a back press from it goes
        // straight to the Public/sdb1 check in onBackPressed. loadFiles adds a trailing slash when
        // one is missing.
        LogUtil.i(TAG,"setRootFolderPath:" + path);
        currentFolder = null;
        mIndexs.clear();

        setTitlebarBg(R.color.theme_default);
        setTitlebarTitle(getResources().getString(R.string.app_name));
        loadFiles(TYPE_LOAD_REFRESH,path);
    }

    /**
     * The folder on screen. The setRoot methods set it to null; otherwise it is set only on io
     * threads, by loadFiles and by a folder tap. It is null until the first load.
     */
    private ServerFile currentFolder;
    /**
     * The list the adapter shows. Its contents change only in the onNext of loadFiles on the main
     * thread: it is cleared and refilled right before notifyDataSetChanged.
     */
    private List<ServerFile> mAdapterList;
    /**
     * Hand-off slot: the io thread stores the sorted listing here, and onNext copies it into
     * mAdapterList.
     */
    private List<ServerFile> mLoadedList = new ArrayList<>();
    private View browse_usb;
    private View play_all;
    private View begin_slideshow;

    /**
     * Wires the three action buttons and the list. doOnSubscribe, onNext and onCompleted in
     * loadFiles use the views and mAdapterList set here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitlebarTitle("MOSAIC".replace("/", ""));

        browse_usb = getView().findViewById(R.id.browse_usb);
        browse_usb.setOnClickListener(this);
        play_all = getView().findViewById(R.id.play_all);
        play_all.setOnClickListener(this);
        begin_slideshow = getView().findViewById(R.id.begin_slideshow);
        begin_slideshow.setOnClickListener(this);

        FileClickListener onItemClickListener = new FileClickListener() {
            // Handles a tap on a row. A position beyond the current mAdapterList ends here before
            // any lookup.
            @Override
            public void OnItemClickListener(final FileViewHolder holder, final int position) {
                if (position >= mAdapterList.size()) return;
                // In SERVER_SELECT a tap toggles selection instead of opening, and the listener is
                // told with false.
                if (mActionMode == ActionMode.SERVER_SELECT){
                    // Membership uses ServerFile.equals, as List.contains and remove do.
                    // setSelected keeps the row's highlight in step without rebinding it.
                    if (mSelectedServerFiles.contains(mAdapterList.get(position))) {
                        mSelectedServerFiles.remove(mAdapterList.get(position));
                        holder.file_item.setSelected(false);
                    }else{
                        mSelectedServerFiles.add(mAdapterList.get(position));
                        holder.file_item.setSelected(true);
                    }
                    mListener.OnSelectedFileChanged(false);
                }else {
                    // The tap's file checks run on an io thread. Only the OP it emits is handled
                    // on the main thread, where loadFiles and openOrDownloadFile touch views.
                    mSubscriptions.add(Observable.create(new Observable.OnSubscribe<OP>() {
                        @Override
                        public void call(Subscriber<? super OP> subscriber) {
                            final ServerFile sf = mAdapterList.get(position);
                            // Outside select mode, a tap on a row that is still selected does
                            // nothing: the stream completes without emitting an OP.
                            if (mSelectedServerFiles.contains(sf)) {
                                subscriber.onCompleted();
                            } else {
                                if (sf.isDirectory()) {
                                    // Setting currentFolder before a TYPE_LOAD_REFRESH load makes
                                    // that load list this folder, since a non-null currentFolder wins
                                    // over the path. The LinearLayoutManager cast also holds in
                                    // grid mode because GridLayoutManager extends it.
                                    currentFolder = mAdapterList.get(position);

                                    //记录进入文件夹前列表的第一个可见Item
                                    mIndexs.add(((LinearLayoutManager) mRecyclerView
                                            .getLayoutManager()).findFirstVisibleItemPosition());

                                    // The new folder is listed by a main-thread call to loadFiles,
                                    // whose start hides the action buttons.
                                    subscriber.onNext(new OP(OP.TYPE_LOADFILE));
                                    subscriber.onCompleted();
                                } else {
                                    // The type comes from the file name alone. Image files open a
                                    // viewer at once; every other file is passed on as
                                    // TYPE_OPENORDOWNLOAD.
                                    final String mimeType =
                                            FileUtils.getMIMEType(sf.getName());
                                    if (mimeType.startsWith("image")) {
                                        // Builds the viewer's list from every image in the current
                                        // listing, in listing order, and points index at the
                                        // tapped file among images only. For example, for [a.jpg,
                                        // notes.txt, b.png] a tap on b.png gives two URLs and
                                        // index 1.
                                        ArrayList<String> imgPathList = new ArrayList<>();
                                        int index = 0;
                                        for (int n = 0; n < mAdapterList.size(); n++) {
                                            String child = mAdapterList.get(n).getName();
                                            if (FileUtils.getMIMEType(child).startsWith("image")) {
                                                imgPathList.add(FileUtils.getHttpUrlByServerFile(mAdapterList.get(n)));
                                                if (mAdapterList.get(n).equals(sf)) {
                                                    index = imgPathList.size() - 1;
                                                }
                                            }
                                        }
                                        Intent intent = new Intent(getActivity(), PicBrowseActivity.class);
                                        intent.putStringArrayListExtra(PicBrowseActivity.KEY_LIST, imgPathList);
                                        intent.putExtra(PicBrowseActivity.KEY_INDEX, index);
                                        intent.putExtra(PicBrowseActivity.KEY_LOCAL, false);
                                        startActivity(intent);
                                    } else {
                                        // Only non-image files reach the recent list. The insert
                                        // runs on the io thread before the file is opened.
                                        mDB.insertRecent(sf.getPath());
                                        subscriber.onNext(new OP(OP.TYPE_OPENORDOWNLOAD, sf));
                                        subscriber.onCompleted();
                                    }

                                    subscriber.onCompleted();
                                }
                            }
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<OP>() {

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Failures in the tap chain are only printed; the user sees no
                            // message.
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(OP op) {
                            // Runs on the main thread, so both branches may update views.
                            switch (op.type) {
                                case OP.TYPE_LOADFILE:
                                    loadFiles(TYPE_LOAD_REFRESH, null);
                                    break;

                                case OP.TYPE_OPENORDOWNLOAD:
                                    openOrDownloadFile(op.serverFile);
                                    break;
                            }
                        }
                    }));
                }
            }

            @Override
            public void OnItemLongClickListener(final FileViewHolder holder, final int position) {
                if (position >= mAdapterList.size()) return;
                // Long press toggles selection only in NORMAL; in other modes it does nothing.
                if (mActionMode == ActionMode.NORMAL){
                    if (mSelectedServerFiles.contains(mAdapterList.get(position))) {
                        mSelectedServerFiles.remove(mAdapterList.get(position));
                        holder.file_item.setSelected(false);
                    }else{
                        mSelectedServerFiles.add(mAdapterList.get(position));
                        holder.file_item.setSelected(true);
                    }
                    // Reports the change with false, as a select-mode tap does; selectAll, delete
                    // and rename report true instead.
                    mListener.OnSelectedFileChanged(false);
                }
            }
        };

        // mAdapterList must exist before the adapter that receives it. The adapter also gets
        // mSelectedServerFiles and the click listener.
        mAdapterList = new ArrayList<>();
        mRecyclerView = getView().findViewById(R.id.recyclerview);
        mAdapter = new FileAdapter(getActivity(),mAdapterList,mSelectedServerFiles, onItemClickListener);
        // Grid uses three columns with VIEWMODE_GRID; list uses VIEWMODE_LIST.
        if (mSpu.isGrid()){
            mLayoutManager = new GridLayoutManager(getActivity(), 3);
            ((GridLayoutManager)mLayoutManager).setOrientation(GridLayoutManager.VERTICAL);
            mAdapter.setViewMode(BaseAdapter.VIEWMODE_GRID);
        }else{
            mLayoutManager = new LinearLayoutManager(getActivity());
            ((LinearLayoutManager)mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
            mAdapter.setViewMode(BaseAdapter.VIEWMODE_LIST);
        }
        // The layout manager chosen above stays in place until switchViewMode runs on a later
        // visibility change.
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Reapplies the view mode through switchViewMode each time the fragment becomes visible;
     * hiding does nothing.
     */
    @Override
    public void onVisibleChange(boolean isVisible) {
        if (isVisible){
            switchViewMode();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.browse_usb:
                // Hides the button and restarts at the Public/sdb1 root, with the back stack
                // cleared by setRootFolderName.
                browse_usb.setVisibility(View.GONE);
                setRootFolderName("");
                break;

            case R.id.play_all:
                // Collects the music for currentFolder on an io thread and starts playback on the
                // main thread with the returned list. Errors are only logged.
                mSubscriptions.add(Observable.create(new Observable.OnSubscribe<List<Music>>() {
                    @Override
                    public void call(Subscriber<? super List<Music>> subscriber) {
                        subscriber.onNext(MusicUtils.getMusics(currentFolder));
                        subscriber.onCompleted();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<List<Music>>() {
                            @Override
                            public void onCompleted() {
                                LogUtil.v(TAG,"------onCompleted------");
                            }

                            @Override
                            public void onError(Throwable e) {
                                LogUtil.v(TAG,"------onError------");
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(List<Music> musics) {
                                LogUtil.v(TAG,"------onNext------");
                                new PlayMusicUtils(getActivity(), musics).startPlay();
                            }
                        }));
                break;

            case R.id.begin_slideshow:
                // Starts an automatic slideshow (ACTION_AUTO) of every image in the current
                // listing, beginning at the first. Nothing starts when the listing has no images.
                ArrayList<String> imgPathList = new ArrayList<>();
                for (int n = 0; n < mAdapterList.size(); n++) {
                    String child = mAdapterList.get(n).getName();
                    if (FileUtils.getMIMEType(child).startsWith("image")) {
                        imgPathList.add(FileUtils.getHttpUrlByServerFile(mAdapterList.get(n)));
                    }
                }
                if (imgPathList.size() > 0) {
                    Intent intent = new Intent(getActivity(), PicBrowseActivity.class);
                    intent.putStringArrayListExtra(PicBrowseActivity.KEY_LIST, imgPathList);
                    intent.putExtra(PicBrowseActivity.KEY_INDEX, 0);
                    intent.putExtra(PicBrowseActivity.KEY_LOCAL, false);
                    intent.setAction(PicBrowseActivity.ACTION_AUTO);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Returns true when it handled the press, or false to let the caller handle it.
     */
    @Override
    public Boolean onBackPressed(){
        // Loads the parent (TYPE_LOAD_PARENT) and pops the stack. onNext scrolls the parent's
        // listing to the popped position; any other load starts at the top.
        if (mIndexs.size() > 0){
            // The parent load finishes in a later main-thread callback, so mBackIndex is set here
            // before onNext reads it. For example, entering a folder while row 12 was first
            // visible pushes 12; back then lists the parent and scrolls to row 12.
            loadFiles(TYPE_LOAD_PARENT, null);

            mBackIndex = mIndexs.remove(mIndexs.size() - 1);
            return true;
        }

        // With an empty stack, the Public/sdb1 root leads back to the Public/sda1 root. getPath is
        // called on currentFolder here, so a folder must be current.
        if (TextUtils.equals(currentFolder.getPath(),"smb://" + mSpu.getServerIP() + "/Public/sdb1/")){
            setRootFolderName("MOSAIC");
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        LogUtil.w(TAG, "销毁SmbFragment");
        // Cancels every load and file job still running. A job added after this point is cancelled
        // at once, because CompositeSubscription does that once it is unsubscribed.
        mSubscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    public void loadFiles(){
        loadFiles(TYPE_LOAD_REFRESH, null);
    }

    /**
     * Loads one folder in stages. A USB probe and the listing run on an io thread, and the buttons
     * are hidden on the main thread as the load starts. onNext fills the list and scrolls, then
     * onCompleted sets the title and colour. TYPE_LOAD_PARENT first moves currentFolder to its
     * parent, and an exception from the listing goes to onError.
     */
    @Override
    protected void loadFiles(final int type, String path){
        // No load runs until MainActivity.beAuthed is set; until then the call returns silently.
        if (!MainActivity.beAuthed) return;

        if (!TextUtils.isEmpty(path) && !path.endsWith("/")) path += "/";
        LogUtil.v(TAG,"loadFiles---->" + path);
        final String loadPath = path;

        mSubscriptions.add(Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                // Decides whether to show the USB button. It is false when a folder is current, so
                // refreshes and back steps never show it, and false when the load target is the
                // sdb1 root itself. Otherwise it is whether that root exists on the server, and
                // any exception counts as absent.
                if (currentFolder != null){
                    subscriber.onNext(false);
                }else{
                    String startPath = "smb://" + mSpu.getServerIP() + "/Public/sdb1/";
                    if (TextUtils.equals(loadPath,startPath)){
                        LogUtil.d(TAG,"浏览USB,不再显示浏览USB按钮按钮");
                        subscriber.onNext(false);
                    }else{
                        LogUtil.d(TAG,"检测是否外挂USB......");
                        //尝试访问/Public/sdb1/文件夹,存在则有USB被挂载
                        try {
                            ServerFile sf = new ServerFile(startPath,
                                    getApp().getAuthentication());

                            subscriber.onNext(sf.exists());
                        }catch (Exception e){
                            subscriber.onNext(false);
                        }
                    }
                }
                subscriber.onCompleted();
            }
        }).map(new Func1<Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean show) {
                LogUtil.d(TAG, "检测是否外挂USB：" + show);
                // A path is used only when no folder is current. Otherwise the load refreshes
                // currentFolder, or its parent for TYPE_LOAD_PARENT.
                if (currentFolder == null && !TextUtils.isEmpty(loadPath)) {
                    // A malformed URL leaves currentFolder null and emits false without listing.
                    // onNext then copies mLoadedList, which still holds the previous listing, and
                    // onCompleted leaves the title alone.
                    try {
                        currentFolder = new ServerFile(loadPath, getApp().getAuthentication());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                // getParentFile is called on the current folder, so TYPE_LOAD_PARENT needs a
                // folder already listed, as after entering one from onBackPressed's stack.
                if (type == TYPE_LOAD_PARENT) {
                    currentFolder = currentFolder.getParentFile();
                }

                List<ServerFile> sfs = currentFolder.listServerFiles();
                // Sorted here, off the main thread; onNext puts it into the adapter's list
                // right before notifyDataSetChanged, so no layout sees the list change unnotified.
                Collections.sort(sfs, mServerFileComparator);
                // Written on the io thread; onNext reads it on the main thread after the observeOn
                // hand-off.
                mLoadedList = sfs;
                return show;
            }
        }).subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        browse_usb.setVisibility(View.GONE);
                        play_all.setVisibility(View.GONE);
                        begin_slideshow.setVisibility(View.GONE);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                            // After a bad load URL no folder is current, and the title stays.
                            if (currentFolder == null) return;

                            String basePath = "smb://" + mSpu.getServerIP() + "/";
                            String subPath = currentFolder.getPath().replace(basePath, "");
                            String fileName = currentFolder.getName();
                            LogUtil.v(TAG, "subPath=" + subPath + "\nfileName=" + fileName);

                            // An empty subPath means the folder is the share base itself.
                            if (TextUtils.isEmpty(subPath)) {
                                setTitlebarTitle(fileName);

                                setTitlebarBg(R.color.theme_default);
                            } else {
                                setTitlebarTitle(fileName);

                                // The two drive roots get fixed string titles in place of the
                                // folder name. The prefix tests below colour folders under
                                // Public/sda1 by their first-level name, and anything else gets
                                // the default colour.
                                if (subPath.equals("Public/sdb1/")){
                                    setTitlebarBg(R.color.theme_default);
                                    setTitlebarTitle(getResources().getString(R.string.server_usb));
                                }else if(TextUtils.equals(subPath,"Public/sda1/")){
                                    setTitlebarBg(R.color.theme_default);
                                    setTitlebarTitle(getResources().getString(R.string.app_name));
                                }else if(subPath.startsWith("Public/sda1/Videos")){
                                    setTitlebarBg(R.color.theme_red);
                                }else if(subPath.startsWith("Public/sda1/Music")){
                                    setTitlebarBg(R.color.theme_green);
                                    if (mAdapterList.size() > 0) play_all.setVisibility(View.VISIBLE);
                                }else if(subPath.startsWith("Public/sda1/Photos")){
                                    setTitlebarBg(R.color.theme_orange);
                                    if (mAdapterList.size() > 0) begin_slideshow.setVisibility(View.VISIBLE);
                                }else if(subPath.startsWith("Public/sda1/Documents")){
                                    setTitlebarBg(R.color.theme_blue);
                                }else{
                                    setTitlebarBg(R.color.theme_default);
                                }
                            }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed load shows a short toast. The buttons stay hidden and the
                        // adapter keeps the previous listing.
                        e.printStackTrace();
                        T.showShort(getActivity(), R.string.load_fail);
                    }

                    @Override
                    public void onNext(Boolean show) {
                        // This is the one place the USB button is made visible; a new load or a
                        // click on it hides it again.
                        if (show) browse_usb.setVisibility(View.VISIBLE);
                        mAdapterList.clear();
                        mAdapterList.addAll(mLoadedList);
                        mAdapter.notifyDataSetChanged();

                        // Every load except TYPE_LOAD_PARENT scrolls to the top.
                        int scrollPosition = 0;
                        // Going back restores the position saved for the parent.
                        if (type == TYPE_LOAD_PARENT){
                            scrollPosition = mBackIndex;
                        }
                        mRecyclerView.getLayoutManager().scrollToPosition(scrollPosition);

                        if (mAdapterList.size() == 0) {
                            play_all.setVisibility(View.GONE);
                            begin_slideshow.setVisibility(View.GONE);
                        }
                    }
                }));
    }

    @Override
    public void downloadServerFile(){
        for (int n = 0; n < mSelectedServerFiles.size(); n++) {
            Util.downloadServerFile(mSelectedServerFiles.get(n));
        }
        ((MainActivity)getActivity()).cancelSelectedOperation();
    }

    @Override
    public void selectAll(){
        mSelectedLocFileList.clear();
        if (mSelectedServerFiles.size() > 0
                && mSelectedServerFiles.size() < mAdapterList.size()){
            mSelectedServerFiles.clear();
            mSelectedServerFiles.addAll(mAdapterList);
        }else if (mSelectedServerFiles.size() > 0
                && mSelectedServerFiles.size() == mAdapterList.size()) {
            mSelectedServerFiles.clear();
        }else if (mSelectedServerFiles.size() == 0){
            mSelectedServerFiles.addAll(mAdapterList);
        }
        mListener.OnSelectedFileChanged(true);
    }

    @Override
    public void createNewFolder() {
        View v = View.inflate(getActivity(), R.layout.dialog_rename, null);
        final EditText d_cn_filename = v.findViewById(R.id.filename);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.create_folder)
                .setView(v)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        final String newName = d_cn_filename.getText().toString().trim();
                        if (!FileUtils.checkFileName(newName)) {
                            T.showShort(R.string.filename_hint_valid);
                            return;
                        }

                        mSubscriptions.add(Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> subscriber) {
                                try {
                                    // Emits true when the name is already taken and false after
                                    // mkdirs; only a new folder triggers a refresh. Exceptions go
                                    // to onError and a create_fail toast.
                                    ServerFile sf = new ServerFile(currentFolder,newName);
                                    if (sf.exists())
                                        subscriber.onNext(true);
                                    else {
                                        sf.mkdirs();
                                        subscriber.onNext(false);
                                    }
                                    subscriber.onCompleted();
                                }catch (Exception e){
                                    subscriber.onError(e);
                                }
                            }
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<Boolean>() {
                                    @Override
                                    public void onCompleted() {
                                        LogUtil.v(TAG,"------onCompleted------");
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        LogUtil.e(TAG,"创建文件夹失败");
                                        T.showShort(R.string.create_fail);
                                    }

                                    @Override
                                    public void onNext(Boolean exists) {
                                        LogUtil.v(TAG,"------onNext------");
                                        if (exists){
                                            T.showShort(R.string.create_exists);
                                        }else {
                                            T.showShort(R.string.create_success);
                                            loadFiles(TYPE_LOAD_REFRESH, null);
                                        }
                                    }
                                }));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    public void deleteFile() {
        // With no selected files the call returns without asking.
        if (mSelectedServerFiles.size() == 0) return;
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirm_delete)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the selected files in order on an io thread and emits each path
                        // for the progress dialog. sample(100, MILLISECONDS) passes on at most the
                        // latest path per 100 ms window, which limits dialog updates during a run
                        // of quick deletes. An IOException stops the loop and skips the remaining
                        // files, but the stream still completes.
                        mSubscriptions.add(Observable.create(new Observable.OnSubscribe<String>() {
                            @Override
                            public void call(Subscriber<? super String> subscriber) {
                                try {
                                    for (ServerFile sf : mSelectedServerFiles) {
                                        LogUtil.d(TAG,"删除文件：" + sf.getPath());
                                        sf.delete();
                                        subscriber.onNext(sf.getPath());
                                    }
                                }catch (IOException e){
                                    e.printStackTrace();
                                }finally {
                                    subscriber.onCompleted();
                                }
                            }
                        }).sample(100, TimeUnit.MILLISECONDS)
                                .subscribeOn(Schedulers.io())
                                .doOnSubscribe(new Action0() {
                                    @Override
                                    public void call() {
                                        // Shows the progress dialog on the main thread before the
                                        // first delete. onNext, onCompleted and onError reach it
                                        // through ProgressUtils.getDialog.
                                        ProgressUtils.show("", getActivity(), true);
                                    }
                                }).subscribeOn(AndroidSchedulers.mainThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<String>() {
                                    @Override
                                    public void onCompleted() {
                                        // Completion and error reset alike: dismiss, clear the
                                        // selection, return to NORMAL, reload and notify.
                                        ProgressUtils.getDialog().dismiss();
                                        mSelectedServerFiles.clear();
                                        mActionMode = ActionMode.NORMAL;
                                        loadFiles(TYPE_LOAD_REFRESH, null);
                                        mListener.OnSelectedFileChanged(true);

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        e.printStackTrace();
                                        ProgressUtils.getDialog().dismiss();
                                        mSelectedServerFiles.clear();
                                        mActionMode = ActionMode.NORMAL;
                                        loadFiles(TYPE_LOAD_REFRESH, null);
                                        mListener.OnSelectedFileChanged(true);
                                    }

                                    @Override
                                    public void onNext(String deletedPath) {
                                        ProgressUtils.getDialog().setMessage("Deleting:" + deletedPath);
                                    }
                                }));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    @Override
    public void renameFile() {

        // Needs exactly one selected file; none or several show the same tip and stop.
        if (mSelectedServerFiles.size() > 1){
            T.showShort(R.string.tip_rename_limit);
            return;
        }

        if (mSelectedServerFiles.size() == 0){
            T.showShort(R.string.tip_rename_limit);
            return;
        }

        final ServerFile serverFile = mSelectedServerFiles.get(0);
        View v = View.inflate(getActivity(), R.layout.dialog_rename, null);
        final EditText d_rn_filename = v.findViewById(R.id.filename);
        d_rn_filename.setText(serverFile.getName());
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rename)
                .setView(v)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String newName = d_rn_filename.getText().toString().trim();
                        // An unchanged name closes the dialog with no work done; an invalid name
                        // shows the hint instead.
                        if (TextUtils.equals(newName, serverFile.getName())) return;
                        if (!FileUtils.checkFileName(newName)) {
                            T.showShort(R.string.filename_hint_valid);
                            return;
                        }

                        mSubscriptions.add(Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> subscriber) {
                                try {
                                    // The new name is placed in the same parent, so this renames
                                    // without moving the file. The selection is cleared here on
                                    // the io thread and again in onNext.
                                    ServerFile newFile = new ServerFile(serverFile.getParentFile(), newName);
                                    serverFile.renameTo(newFile);
                                    mSelectedServerFiles.clear();
                                    subscriber.onNext(false);
                                    subscriber.onCompleted();
                                }catch (Exception e){
                                    subscriber.onError(e);
                                }
                            }
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<Boolean>() {
                                    @Override
                                    public void onCompleted() {
                                        LogUtil.v(TAG,"------onCompleted------");
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        e.printStackTrace();
                                        LogUtil.e(TAG,"重命名失败");
                                        T.showShort(R.string.rename_fail);
                                    }

                                    @Override
                                    public void onNext(Boolean ignored) {
                                        LogUtil.v(TAG,"------onNext------");
                                        // On success the now-empty selection is reported with true
                                        // and the folder is listed again.
                                        T.showShort(R.string.rename_success);
                                        mSelectedServerFiles.clear();
                                        mListener.OnSelectedFileChanged(true);
                                        loadFiles(TYPE_LOAD_REFRESH, null);
                                    }
                                }));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .create().show();


    }

    @Override
    public void openOrDownloadFile(final ServerFile serverFile) {

        // Picks an action from the MIME type of the file name. Audio plays as a one-track list.
        // Video gets its http URL opened in VideoPlayActivity when the default-player setting is
        // on, or through ACTION_VIEW otherwise. Any other type also goes to ACTION_VIEW and then
        // ends the selection through MainActivity.
        final String mimeType = FileUtils.getMIMEType(serverFile.getName());
        if(mimeType.startsWith("audio")){
            List<Music> musics = new ArrayList<>();
            musics.add(Music.parseFromServerFile(serverFile));
            new PlayMusicUtils(getActivity(), musics).startPlay();

        } else if(mimeType.startsWith("video")) {
            String url = FileUtils.getHttpUrlByServerFile(serverFile);

            // Pauses playing music before the video starts, so the two don't play at once. The
            // pause is sent to MusicService as an intent with Music.ACTION_PAUSE.
            if (App.getInstance().mMusicService != null && App.getInstance().mMusicService.isPlay()) {
                Intent intent = new Intent(getActivity(), MusicService.class);
                intent.setAction(Music.ACTION_PAUSE);
                getActivity().startService(intent);
            }

            if (mSpu.isDefaultPlayer()){
                Intent intent = new Intent(getActivity(), VideoPlayActivity.class);
                intent.putExtra("url", url);
                getActivity().startActivity(intent);
            }else{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                startActivity(intent);
            }
        } else{
            String url = FileUtils.getHttpUrlByServerFile(serverFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimeType);
            startActivity(intent);

            ((MainActivity)getActivity()).cancelSelectedOperation();
        }
    }

    @Override
    public void pasteFile() {
        // Posts one TransferTaskEvent to EventBus, then ends the selection. Local copy or cut
        // sends the local selection with ACTION_PASTEFILE2SERVERFILE; server copy or cut sends the
        // server selection with ACTION_PASTESMBFILE2SMBFILE. The target is currentFolder, and the
        // cut flag follows the mode. Any other mode does nothing.
        if (mActionMode == ActionMode.LOC_COPY
                || mActionMode == ActionMode.LOC_CUT){
            // The event gets its own copy of the list, so later changes to the selection leave the
            // posted files unchanged.
            List<File> fileList = new ArrayList<>();
            fileList.addAll(mSelectedLocFileList);

            TransferTaskEvent ttevent = new TransferTaskEvent();
            ttevent.setAction(TransferTaskEvent.ACTION_PASTEFILE2SERVERFILE);
            ttevent.setFileList(fileList);
            ttevent.setTargetServerFolder(currentFolder);
            ttevent.setCut(mActionMode == ActionMode.LOC_CUT);
            EventBus.getDefault().post(ttevent);

            ((MainActivity)getActivity()).cancelSelectedOperation();

        } else if (mActionMode == ActionMode.SERVER_COPY
                || mActionMode == ActionMode.SERVER_CUT){
            // Copied for the same reason as the local list above, before cancelSelectedOperation
            // runs.
            List<ServerFile> serverFileList = new ArrayList<>();
            serverFileList.addAll(mSelectedServerFiles);

            TransferTaskEvent ttevent = new TransferTaskEvent();
            ttevent.setAction(TransferTaskEvent.ACTION_PASTESMBFILE2SMBFILE);
            ttevent.setServerFileList(serverFileList);
            ttevent.setTargetServerFolder(currentFolder);
            ttevent.setCut(mActionMode == ActionMode.SERVER_CUT);

            EventBus.getDefault().post(ttevent);

            ((MainActivity)getActivity()).cancelSelectedOperation();
        }
    }

    @Override
    public void shareFile() {

    }
}
