/*
 * Browses a local folder tree: LoadTask lists and sorts currentFolder off the UI thread, then
 * swaps the result into the adapter's backing list and sets the title bar and three action buttons
 * from where the folder sits under the SD space. Tapping a folder pushes the last visible position
 * onto mIndexs and descends, and onBackPressed pops that stack to climb back and restore the
 * scroll. Long presses, or taps in LOC_SELECT mode, toggle entries in the local selection list,
 * and paste, rename, create, delete and share act on that selection or on currentFolder. onCreate
 * must run before onActivityCreated, which binds the views and adapter that every loadFiles call
 * depends on, then starts the first load.
 */
package com.fenvitor.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.music.PlayMusicUtils;
import com.music.model.Music;
import com.music.utils.MusicUtils;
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
import com.fenvitor.utils.DialogUtils;
import com.fenvitor.utils.FileUtils;
import com.fenvitor.utils.LogUtil;
import com.fenvitor.utils.T;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class LocalFragment extends BaseLocalFragment implements View.OnClickListener {

    private final String TAG = "LocalFragment";
    /**
     * Backing list handed to FileAdapter. Its contents are replaced in place by LoadTask and
     * extended by createNewFolder, so it must stay the same instance the adapter was built with.
     * Click callbacks index into it by adapter position.
     */
    private List<File> mAdapterList;
    /**
     * Folder being shown. It is changed by the setRoot methods, folder taps, back navigation and
     * browse_sd, and it is read at click time as the target for paste and new folders.
     */
    private File currentFolder;
    /**
     * Captured once in onCreate. LoadTask strips this path plus "/" from currentFolder to get the
     * relative path that picks the title colour and buttons.
     */
    private File mSDFolder;
    private View browse_sd;
    private View play_all;
    private View begin_slideshow;
    /**
     * Records the path of every file opened from the list through insertRecent.
     */
    private MyDB mDB;
    /* 进入子目录时保存的滚动位置列表 */
    private List<Integer> mIndexs;
    /* 现用于记录滚动位置 */
    private int mScrollPosition = 0;

    /**
     * Both lists go into the arguments under ARG_SERVERLIST and ARG_LOCLIST. The casts to
     * Serializable throw ClassCastException for a list type that does not implement it.
     */
    public static LocalFragment newInstance(List<ServerFile> serverFiles, List<File> localFiles) {
        LocalFragment f = new LocalFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SERVERLIST, (Serializable) serverFiles);
        args.putSerializable(ARG_LOCLIST, (Serializable) localFiles);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so the fragment has to be created through
        // newInstance. The hosting activity must implement OnSelectedFileChangedListener, or the
        // cast below throws.
        mSelectedServerFiles = (List<ServerFile>) getArguments().getSerializable(ARG_SERVERLIST);
        mSelectedLocFileList = (List<File>) getArguments().getSerializable(ARG_LOCLIST);
        mListener = (OnSelectedFileChangedListener) getActivity();

        mSDFolder = getApp().getSDSpace();
        currentFolder = getApp().getAppDir();
        // An empty mIndexs means currentFolder counts as a root for back navigation.
        mIndexs = new ArrayList<Integer>();
        mDB = new MyDB(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local, container, false);
    }

    /**
     * 更换目录
     *
     * @param rootname 目录名
     */
    public void setRootFolderName(String rootname) {
        // Choosing a root resets the back stack. Videos, Music, Photos and Documents push a single
        // 0, so one back press climbs to that folder's parent and scrolls to the top. MOSAIC and
        // the SD fallback leave the stack empty, so back falls through to the SD-space check in
        // onBackPressed. Any unmatched name, null included, opens the SD space.
        mIndexs.clear();
        if (TextUtils.equals(rootname, "MOSAIC")) {
            currentFolder = getApp().getAppDir();
        } else if (TextUtils.equals(rootname, "Videos")) {
            currentFolder = getApp().getVideoDir();
            mIndexs.add(0);
        } else if (TextUtils.equals(rootname, "Music")) {
            currentFolder = getApp().getMusicDir();
            mIndexs.add(0);
        } else if (TextUtils.equals(rootname, "Photos")) {
            currentFolder = getApp().getPhotosDir();
            mIndexs.add(0);
        } else if (TextUtils.equals(rootname, "Documents")) {
            currentFolder = getApp().getDocumentsDir();
            mIndexs.add(0);
        } else {
            currentFolder = getApp().getSDSpace();
        }
        loadFiles();
    }

    /**
     * 更换目录
     *
     * @param path 目录路径
     */
    public void setRootFolderPath(String path) {
        // Clearing the stack makes the given path a root that back cannot climb out of.
        // mScrollPosition is left as is, so the new listing scrolls to the last stored position.
        mIndexs.clear();
        currentFolder = new File(path);
        loadFiles();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // LoadTask.onPreExecute toggles these three views, so they must be assigned before any
        // loadFiles call.
        browse_sd = getView().findViewById(R.id.browse_sd);
        browse_sd.setOnClickListener(this);
        play_all = getView().findViewById(R.id.play_all);
        play_all.setOnClickListener(this);
        begin_slideshow = getView().findViewById(R.id.begin_slideshow);
        begin_slideshow.setOnClickListener(this);

        /** 设置adapter */
        FileClickListener clickListener = new FileClickListener() {
            @Override
            public void OnItemLongClickListener(FileViewHolder fileViewHolder, int position) {
                // Positions past the end of the current list are ignored.
                if (position >= mAdapterList.size()) {
                    return;
                }

                /** 非选择状态下长按切换item选中状态 */
                if (mActionMode == ActionMode.NORMAL) {
                    // In NORMAL mode a long press toggles the entry in the selection and mirrors
                    // the state on the item view. false is passed for single-item toggles, and
                    // true is passed after bulk changes such as selectAll, share and rename.
                    if (mSelectedLocFileList.contains(mAdapterList.get(position))) {
                        mSelectedLocFileList.remove(mAdapterList.get(position));
                        fileViewHolder.file_item.setSelected(false);
                    } else {
                        mSelectedLocFileList.add(mAdapterList.get(position));
                        fileViewHolder.file_item.setSelected(true);
                    }

                    mListener.OnSelectedFileChanged(false);
                }
            }

            @Override
            public void OnItemClickListener(FileViewHolder fileViewHolder, int position) {
                if (position >= mAdapterList.size()) {
                    return;
                }

                /** 选择状态下需要处理item选中状态 */
                if (mActionMode == ActionMode.LOC_SELECT) {
                    // LOC_SELECT turns a tap into the same toggle. Every other mode, including the
                    // copy and cut modes, falls through to opening the entry.
                    if (mSelectedLocFileList.contains(mAdapterList.get(position))) {
                        mSelectedLocFileList.remove(mAdapterList.get(position));
                        fileViewHolder.file_item.setSelected(false);
                    } else {
                        mSelectedLocFileList.add(mAdapterList.get(position));
                        fileViewHolder.file_item.setSelected(true);
                    }

                    mListener.OnSelectedFileChanged(false);
                } else {
                    if (0 <= position && position <= mAdapterList.size() - 1) {
                        File f = mAdapterList.get(position);
                        /** 不在选择状态下点击不能打开已选中的文件 */
                        if (mSelectedLocFileList.contains(f)) {
                            return;
                        }
                        if (f.isDirectory()) {
                            // The position is read before loadFiles swaps the listing, so it
                            // belongs to the parent folder. The cast also works in grid mode
                            // because GridLayoutManager extends LinearLayoutManager.
                            // mScrollPosition is reset so the child opens at the top, and back
                            // later restores the saved value.
                            currentFolder = mAdapterList.get(position);

                            /** 保存当前滚动位置 */
                            mIndexs.add(((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition());
                            mScrollPosition = 0;
                            loadFiles();
                        } else {
                            // The path goes into recents before the file is dispatched to a
                            // viewer.
                            mDB.insertRecent(f.getAbsolutePath());
                            // 处理图片浏览
                            if (FileUtils.getMIMEType(f.getName()).startsWith("image")) {
                                // The viewer receives only the images in this folder, and the
                                // index is the tapped file's position among them. Example: for
                                // [a.jpg, notes.txt, b.png, c.jpg], tapping c.jpg gives the list
                                // [a, b, c] and imageIndex 2. The match uses File.equals, which
                                // compares paths.
                                int imageIndex = 0;
                                ArrayList<String> list = new ArrayList<>();
                                for (int i = 0; i < mAdapterList.size(); i++) {
                                    if (FileUtils.getMIMEType(mAdapterList.get(i).getName()).startsWith("image")) {
                                        list.add(mAdapterList.get(i).getAbsolutePath());
                                        if (mAdapterList.get(i).equals(f)) {
                                            imageIndex = list.size() - 1;
                                        }
                                    }
                                }
                                Intent intent = new Intent(getActivity(), PicBrowseActivity.class);
                                intent.putStringArrayListExtra(PicBrowseActivity.KEY_LIST, list);
                                intent.putExtra(PicBrowseActivity.KEY_INDEX, imageIndex);
                                intent.putExtra(PicBrowseActivity.KEY_LOCAL, true);
                                startActivity(intent);
                            } else {
                                // Non-image files go to FileUtils.openFile, with the flag from
                                // mSpu.isDefaultPlayer().
                                FileUtils.openFile(f, getActivity(), mSpu.isDefaultPlayer());
                            }
                        }

                    }
                }
            }
        };

        // The list is created after clickListener refers to it. This works because the callbacks
        // only run once the adapter is in use.
        mAdapterList = new ArrayList<File>();
        mRecyclerView = getView().findViewById(R.id.recyclerview);
        DefaultItemAnimator animator = new DefaultItemAnimator();
        // The add duration applies to insert animations such as the notifyItemInserted in
        // createNewFolder.
        animator.setAddDuration(1000);
        mRecyclerView.setItemAnimator(animator);
        mAdapter = new FileAdapter<File>(getActivity(), mAdapterList, mSelectedLocFileList, clickListener);
        // Grid mode uses 3 columns and adapter VIEWMODE_GRID; list mode uses VIEWMODE_LIST.
        if (mSpu.isGrid()) {
            mLayoutManager = new GridLayoutManager(getActivity(), 3);
            ((GridLayoutManager) mLayoutManager).setOrientation(RecyclerView.VERTICAL);
            mAdapter.setViewMode(BaseAdapter.VIEWMODE_GRID);
        } else {
            mLayoutManager = new LinearLayoutManager(getActivity());
            ((LinearLayoutManager) mLayoutManager).setOrientation(RecyclerView.VERTICAL);
            mAdapter.setViewMode(BaseAdapter.VIEWMODE_LIST);
        }
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        // The first load of the folder chosen in onCreate.
        loadFiles();
    }

    @Override
    public void onVisibleChange(boolean isVisibleToUser) {
        // Only becoming visible triggers switchViewMode. Hiding does nothing.
        if (isVisibleToUser) {
            switchViewMode();
        }
    }

    @Override
    public void selectAll() {
        // The server selection is always dropped, so only local files remain selected. A partial
        // selection becomes all, a full selection becomes none, and none becomes all. Example:
        // with 10 entries, 3 selected becomes 10 and 10 selected becomes 0. If the selection holds
        // more files than the current listing, no branch matches and the local selection is kept.
        mSelectedServerFiles.clear();
        if (mSelectedLocFileList.size() > 0 && (mSelectedLocFileList.size() < mAdapterList.size())) {
            mSelectedLocFileList.clear();
            mSelectedLocFileList.addAll(mAdapterList);
        } else if ((mSelectedLocFileList.size() > 0) && (mSelectedLocFileList.size() == mAdapterList.size())) {
            mSelectedLocFileList.clear();
            // 如果size=0,说明没有选择任何文件,全选
        } else if (mSelectedLocFileList.size() == 0) {
            mSelectedLocFileList.addAll(mAdapterList);
        }

        mListener.OnSelectedFileChanged(true);
    }

    @Override
    public void pasteFile() {
        // LOC_COPY and LOC_CUT paste local files, and LOC_CUT marks the transfer as a cut.
        // SERVER_COPY and SERVER_CUT paste server files, and SERVER_CUT marks the cut. Any other
        // mode does nothing.
        if (mActionMode == ActionMode.LOC_COPY || mActionMode == ActionMode.LOC_CUT) {
            // The selection is copied into a new list before posting, so later changes to the
            // selection list do not reach the event.
            List<File> filesToPaste = new ArrayList<File>();
            filesToPaste.addAll(mSelectedLocFileList);

            TransferTaskEvent event = new TransferTaskEvent();
            event.setAction(TransferTaskEvent.ACTION_PASTEFILE2FILE);
            event.setFileList(filesToPaste);
            // The target is currentFolder as it stands when paste is pressed.
            event.setTargetFolder(new File(currentFolder.getAbsolutePath()));
            event.setCut(mActionMode == ActionMode.LOC_CUT);
            EventBus.getDefault().post(event);
            ((MainActivity) getActivity()).cancelSelectedOperation();
        } else if (mActionMode == ActionMode.SERVER_COPY || mActionMode == ActionMode.SERVER_CUT) {
            List<ServerFile> serverFilesToPaste = new ArrayList<ServerFile>();
            serverFilesToPaste.addAll(mSelectedServerFiles);

            TransferTaskEvent event = new TransferTaskEvent();
            event.setAction(TransferTaskEvent.ACTION_PASTESERVERFILE2FILE);
            event.setServerFileList(serverFilesToPaste);
            event.setTargetFolder(new File(currentFolder.getAbsolutePath()));
            event.setCut(mActionMode == ActionMode.SERVER_CUT);
            EventBus.getDefault().post(event);
            ((MainActivity) getActivity()).cancelSelectedOperation();
        }
    }

    @Override
    public void createNewFolder() {
        // The dialog is built once and reused, and each call clears the name field. The positive
        // handler reads currentFolder at click time, so the reused dialog still targets the folder
        // being shown.
        if (mCreateDialog == null) {
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_rename, null, false);
            d_cn_filename = dialogView.findViewById(R.id.filename);
            mCreateDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.create_file_or_folder)
                    .setView(dialogView)
                    .setPositiveButton(R.string.create_folder, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String filename = d_cn_filename.getText().toString().trim();
                            if (!FileUtils.checkFileName(filename)) {
                                T.showShort(getActivity(), R.string.filename_hint_valid);
                                return;
                            }
                            // An invalid name returns above without dismissing. Every outcome
                            // below reaches the dismiss at the end.
                            File newFolder = new File(currentFolder, filename);
                            if (newFolder.exists()) {
                                T.showShort(getActivity(), R.string.create_exists);
                            } else {
                                // mkdirs also creates missing parents, and it returns false
                                // instead of throwing on failure.
                                if (newFolder.mkdirs()) {
                                    /** 添加到内存中并插入到指定位置 */
                                    T.showShort(getActivity(), R.string.create_success);
                                    // The listing is updated in memory instead of reloaded. The
                                    // new folder is added, the list is re-sorted with the same
                                    // comparator LoadTask uses, and its sorted index drives
                                    // notifyItemInserted. Example: if the comparator puts B
                                    // between A and C, then [A, C] becomes [A, B, C] and index 1
                                    // is notified.
                                    mAdapterList.add(newFolder);
                                    Collections.sort(mAdapterList, mLocFileComparator);
                                    int index = mAdapterList.indexOf(newFolder);
                                    mAdapter.notifyItemInserted(index);
                                } else {
                                    T.showShort(getActivity(), R.string.create_fail);
                                }
                            }
                            mCreateDialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mCreateDialog.dismiss();
                        }
                    }).create();
            mCreateDialog.setCancelable(false);
            DialogUtils.cancelAutoDismiss(mCreateDialog);
        }

        d_cn_filename.setText(null);
        mCreateDialog.show();
    }

    @Override
    public void renameFile() {
        // Rename needs exactly one selected entry. Zero and more than one both show the same
        // message.
        if (mSelectedLocFileList.size() > 1) {
            T.showShort(getActivity(), R.string.tip_rename_limit);
            return;
        } else if (mSelectedLocFileList.size() == 0) {
            T.showShort(getActivity(), R.string.tip_rename_limit);
            return;
        }

        final File file = mSelectedLocFileList.get(0);
        // Unlike the create dialog, this dialog is rebuilt on each call and prefilled with the
        // current name.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_rename, null, false);
        d_rn_filename = dialogView.findViewById(R.id.filename);
        d_rn_filename.setText(file.getName());
        mRenameDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rename)
                .setView(dialogView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String filename = d_rn_filename.getText().toString().trim();
                        // An unchanged name just closes the dialog, which skips the validity check
                        // and the rename.
                        if (TextUtils.equals(filename, file.getName())) {
                            mRenameDialog.dismiss();
                            return;
                        }
                        if (!FileUtils.checkFileName(filename)) {
                            T.showShort(getActivity(), R.string.filename_hint_valid);
                            return;
                        }
                        // The new name stays under the same parent, so rename never moves the
                        // entry to another folder.
                        File newFile = new File(file.getParentFile(), filename);

                        // renameTo reports failure through false rather than an exception.
                        Boolean renamed = file.renameTo(newFile);
                        mRenameDialog.dismiss();
                        if (renamed) {
                            T.showShort(getActivity(), R.string.rename_success);
                            // Clearing the selection and OnSelectedFileChanged(true) reload the list
                            // once; a second parallel load would list every entry twice.
                            mSelectedLocFileList.clear();
                            mListener.OnSelectedFileChanged(true);
                        } else {
                            T.showShort(getActivity(), R.string.rename_fail);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mRenameDialog.dismiss();
                    }
                }).create();
        mRenameDialog.setCancelable(false);
        DialogUtils.cancelAutoDismiss(mRenameDialog);
        mRenameDialog.show();
    }

    @Override
    public void deleteFile() {
        // With an empty selection nothing is shown. Only the positive button starts DeleteLocTask,
        // and negative and neutral do nothing.
        if (mSelectedLocFileList.size() > 0) {
            new DialogUtils(getActivity())
                    .createConfirmDialog(
                            getResources().getString(R.string.confirm_delete),
                            new DialogUtils.ConfirmDialogListener() {
                                @Override
                                public void positive() {
                                    new DeleteLocTask().execute();
                                }

                                @Override
                                public void negative() {
                                }

                                @Override
                                public void neutral() {
                                }
                            }).show();
        }
    }

    @Override
    public void shareFile() {
        /** 判断集合里是否包含文件夹,只支持分享文件 */
        Boolean contains_folder = false;
        // A single directory aborts the whole share, and the return keeps the selection intact.
        for (int i = 0; i < mSelectedLocFileList.size(); i++) {
            if (mSelectedLocFileList.get(i).isDirectory()) {
                contains_folder = true;
                break;
            }
        }
        if (contains_folder) {
            T.showShort(getActivity(), R.string.tip_share_not_support);
            return;
        }

        // When buildSendFile returns null nothing is started, but the selection is still cleared
        // below.
        Intent intent = FileUtils.buildSendFile(mSelectedLocFileList);
        if (intent != null) {
            startActivity(intent);
        }

        /** 重置选择列表 */
        mSelectedLocFileList.clear();
        mListener.OnSelectedFileChanged(true);
    }

    @Override
    public void loadFiles() {
        // Each call starts a new LoadTask on a new cached thread pool, so loads can overlap. Each
        // task fills its own mLoadedList and replaces mAdapterList wholesale, so the task that
        // finishes last decides what is shown.
        new LoadTask().executeOnExecutor(Executors.newCachedThreadPool());
    }

    @Override
    public void loadFiles(int mode, String path) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // browse_sd hides itself and sets the SD title and colour at once. LoadTask then sets them
        // again for the SD root.
        if (id == R.id.browse_sd) {
            browse_sd.setVisibility(View.GONE);
            setTitlebarTitle(Build.MODEL);
            setTitlebarBg(R.color.theme_default);
            currentFolder = getApp().getSDSpace();
            loadFiles();
        } else if (id == R.id.begin_slideshow) {
            /** 遍历路径下所有的图片 */
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < mAdapterList.size(); i++) {
                if (FileUtils.getMIMEType(mAdapterList.get(i).getName()).startsWith("image")) {
                    list.add(mAdapterList.get(i).getAbsolutePath());
                }
            }
            if (list.size() > 0) {
                Intent intent = new Intent(getActivity(), PicBrowseActivity.class);
                intent.putStringArrayListExtra(PicBrowseActivity.KEY_LIST, list);
                intent.putExtra(PicBrowseActivity.KEY_INDEX, 0);
                intent.putExtra(PicBrowseActivity.KEY_LOCAL, true);
                intent.setAction(PicBrowseActivity.ACTION_AUTO);
                startActivity(intent);
            }
        } else if (id == R.id.play_all) {
            /** 添加到播放列表中并播放 */
            List<Music> musics = MusicUtils.getMusics(currentFolder);
            new PlayMusicUtils(getActivity(), musics).startPlay();
        }
    }

    @Override
    public Boolean onBackPressed() {
        // Each pop climbs one level and restores the scroll position saved on entry. Example:
        // tapping folder X while position 7 is the last visible gives mIndexs [7]. Back then loads
        // X's parent, scrolls to 7 and leaves the stack empty.
        if (mIndexs.size() > 0) {
            currentFolder = currentFolder.getParentFile();
            mScrollPosition = mIndexs.get(mIndexs.size() - 1);
            mIndexs.remove(mIndexs.size() - 1);
            loadFiles();
            return true;
        }
        // With an empty stack, the SD root returns to the app folder. Anywhere else returns false
        // so the caller handles back. This lets SD browsing, entered from browse_sd with an empty
        // stack, end back in the app folder.
        if (TextUtils.equals(currentFolder.getAbsolutePath(), getApp().getSDSpace().getAbsolutePath())) {
            /** 回到应用目录 */
            setRootFolderName("MOSAIC");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on every loadFiles call: onPreExecute sets the title bar and buttons on the UI thread,
     * doInBackground lists and sorts, and onPostExecute publishes the result.
     */
    private class LoadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set on the UI thread in onPreExecute and read in doInBackground. AsyncTask runs
         * onPreExecute before doInBackground starts.
         */
        private boolean isAppFolder = false;
        /**
         * Filled only by this task, so an overlapping load cannot mix its entries into this
         * listing.
         */
        private final List<File> mLoadedList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // All three buttons are hidden first and re-shown only for matching folders.
            isAppFolder = false;

            browse_sd.setVisibility(View.GONE);
            play_all.setVisibility(View.GONE);
            begin_slideshow.setVisibility(View.GONE);
            // 显示当前的路径
            String relativePath = currentFolder.getAbsolutePath().replace(mSDFolder.getAbsolutePath() + "/", "");
            if (TextUtils.equals(currentFolder.getAbsolutePath(), mSDFolder.getAbsolutePath())) {
                setTitlebarTitle(Build.MODEL);
                setTitlebarBg(R.color.theme_default);
            } else {
                relativePath += "/";
                setTitlebarTitle(currentFolder.getName());
                if (TextUtils.equals(relativePath, "MOSAIC/")) {
                    isAppFolder = true;
                    browse_sd.setVisibility(View.VISIBLE);
                    setTitlebarBg(R.color.theme_default);
                } else if (relativePath.startsWith("MOSAIC/Videos")) {
                    setTitlebarBg(R.color.theme_red);
                } else if (relativePath.startsWith("MOSAIC/Music")) {
                    setTitlebarBg(R.color.theme_green);
                    play_all.setVisibility(View.VISIBLE);
                } else if (relativePath.startsWith("MOSAIC/Photos")) {
                    setTitlebarBg(R.color.theme_orange);
                    begin_slideshow.setVisibility(View.VISIBLE);
                } else if (relativePath.startsWith("MOSAIC/Documents")) {
                    setTitlebarBg(R.color.theme_blue);
                } else {
                    setTitlebarBg(R.color.theme_default);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // A null folder takes the failure branch in onPostExecute.
            if (currentFolder == null) {
                return false;
            }

            // listFiles returns null when the folder cannot be read or is not a directory. That
            // case returns true with an empty mLoadedList, so the shown list is cleared rather
            // than reported as a failure.
            File[] files = currentFolder.listFiles(mLocFileFilter);
            if (files != null) {
                for (File file : files) {
                    // Temp is hidden only directly inside the app folder. A Temp folder anywhere
                    // else is listed.
                    if (isAppFolder && file.getName().equals("Temp".replace("/", ""))) {
                        LogUtil.i(TAG, "不显示Temp文件夹");
                    } else {
                        mLoadedList.add(file);
                    }
                }
            } else {
                /** 无权限访问或不是目录 */
                return true;
            }

            // Sorting happens here, off the UI thread, with the same comparator that
            // createNewFolder uses.
            Collections.sort(mLoadedList, mLocFileComparator);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // The list is replaced on the UI thread with this task's own listing, right before
                // the adapter is notified.
                mAdapterList.clear();
                mAdapterList.addAll(mLoadedList);
                mAdapter.notifyDataSetChanged();
                /** 滚动至指定位置 */
                mRecyclerView.getLayoutManager().scrollToPosition(mScrollPosition);
                /** 如果是空文件夹,隐藏除浏览其他文件的所有按钮 */
                if (mAdapterList.size() == 0) {
                    // An empty folder hides play_all and the slideshow button, but browse_sd keeps
                    // the visibility set in onPreExecute.
                    play_all.setVisibility(View.GONE);
                    begin_slideshow.setVisibility(View.GONE);
                }
            } else {
                T.showShort(getActivity(), R.string.load_fail);
            }
        }
    }
}
