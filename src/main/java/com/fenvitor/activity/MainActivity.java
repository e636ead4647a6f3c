/*
 * Hosts five tab fragments that are added once and then only hidden or shown, and drives
 * selection, copy, cut and paste from two shared selection lists and the static
 * BaseFragment.mActionMode. Network events trigger an SMB logon with FTP as the fallback;
 * whichever succeeds installs a matching server fragment, and refreshState enables the server tab.
 * Paste requests arrive as TransferTaskEvent and run as RxJava chains that walk folders and copy
 * each file on an IO thread, posting a reused ProgressEvent to a dialog and an ongoing
 * notification. Only one transfer runs at a time, and it ends through the static subscriber.
 */
package com.fenvitor.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.afap.utils.NetworkUtil;
import com.music.PlayMusicUtils;
import com.music.model.Music;
import com.music.service.MusicService;
import com.fenvitor.App;
import com.fenvitor.R;
import com.fenvitor.database.MyDB;
import com.fenvitor.event.AudioEvent;
import com.fenvitor.event.AuthEvent;
import com.fenvitor.event.DialogEvent;
import com.fenvitor.event.NetworkEvent;
import com.fenvitor.event.ProgressEvent;
import com.fenvitor.event.TransferTaskEvent;
import com.fenvitor.fragment.BaseFragment;
import com.fenvitor.fragment.BaseServerFragment;
import com.fenvitor.fragment.FTPFragment;
import com.fenvitor.fragment.FavoriteFragment;
import com.fenvitor.fragment.LocalFragment;
import com.fenvitor.fragment.MainFragment;
import com.fenvitor.fragment.RecentFragment;
import com.fenvitor.fragment.SimpleFragment;
import com.fenvitor.fragment.SmbFragment;
import com.fenvitor.ftp.FTPUtil;
import com.fenvitor.ftp.ProgressByteArrayInputStream;
import com.fenvitor.ftp.ProgressFileOutputStream;
import com.fenvitor.ftp.ProgressInputStream;
import com.fenvitor.interfaces.ActionMode;
import com.fenvitor.interfaces.OnSelectedFileChangedListener;
import com.fenvitor.listener.onTabChangeListener;
import com.fenvitor.model.File2ServerTransferInfo;
import com.fenvitor.model.FileTransferInfo;
import com.fenvitor.model.ServerFile;
import com.fenvitor.model.ServerFile2FileTransferInfo;
import com.fenvitor.model.ServerFileTransferInfo;
import com.fenvitor.receiver.NetworkChangedRecevier;
import com.fenvitor.receiver.ShowDialogReceiver;
import com.fenvitor.service.PlayFileService;
import com.fenvitor.service.UDPService;
import com.fenvitor.utils.FileUtils;
import com.fenvitor.utils.LogUtil;
import com.fenvitor.utils.SPUtils;
import com.fenvitor.utils.T;
import com.fenvitor.utils.Util;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Registers itself as the tab-change listener of the home, favorite and recent fragments in
 * initFragment, and keeps the action bars in step with the selection lists through
 * OnSelectedFileChanged and switchAction.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, onTabChangeListener,
        OnSelectedFileChangedListener {

    private final String TAG = "MainActivity";
    /**
     * Subscriber of the transfer in progress. initSubscriber replaces it for each task, the copy
     * loops poll isUnsubscribed on it before every chunk, the dialog's Cancel button unsubscribes
     * it, and mCompleteCancelled completes it after a cancel.
     */
    public static Subscriber<ProgressEvent> subscriber;

    /**
     * The tag and id together name the single progress notification, so each ProgressEvent
     * replaces it in place and the subscriber's onCompleted or onError removes it.
     */
    private final int NOTIFICATION_ID_TRANSFER = 602;
    private final String NOTIFICATION_TAG_TRANSFER = "tag_transfer";

    /**
     * Which protocol the server tab uses. It is set by the SMB or FTP auth result, and uploadFiles
     * and pasteServerFiles2Files use it to choose the transfer routine; with MODE_DEVICE_NONE
     * neither routine is chosen.
     */
    public static final int MODE_DEVICE_NONE = 0;
    public static final int MODE_DEVICE_SMB = 1;
    public static final int MODE_DEVICE_FTP = 2;
    public int mDeviceMode = MODE_DEVICE_NONE;

    private FragmentManager mFragmentManager;
    private MainFragment mMainFragment;
    public BaseServerFragment mServerFragment;
    private LocalFragment mLocalFragment;
    private FavoriteFragment mFavoriteFragment;
    private RecentFragment mRecentFragment;
    /**
     * Maps each tab button's view id to its fragment. The ids double as keys, so mCurrentTabId
     * both looks up the fragment and selects the button; the auth callbacks replace the tab_server
     * entry when they swap the server fragment.
     */
    private Map<Integer, SimpleFragment> mTabMap;

    private View action_all;
    private View action_paste;
    private View action_cut;
    private View action_copy;
    private View action_edit;
    private View action_delete;
    private ImageView action_download;
    private View action_favorite;
    private View action_share;
    private View action_cancel;

    /**
     * actionbar_1 and actionbar_2 hold the file actions, and actionbar_upload is shown alone while
     * an upload target is being picked; switchAction decides which of them are visible.
     */
    private View actionbar_1;
    private View actionbar_2;
    private View actionbar_upload;

    /**
     * Static, so the value outlives a single activity instance. It becomes true only after an SMB
     * logon or an FTP connect succeeds, and it is read by refreshState, uploadFiles and
     * pasteServerFiles2Files.
     */
    public static Boolean beAuthed = false;
    private MyDB mDB;

    private View tab_server;
    private TextView tab_server_text;
    private TextView tab_local_text;

    private NotificationManager mNotificationManager;
    private PendingIntent mTransferIntent;
    private TextView d_transfer_progress;
    private ProgressBar d_transfer_progressBar;
    private TextView d_transfer_info;
    private Dialog mTransferDialog;
    /**
     * True from the moment a TransferTaskEvent is accepted until the subscriber completes or
     * fails. While it is true, further transfer requests are refused and the double-back exit is
     * blocked.
     */
    private boolean isTasking = false;

    /**
     * Holds the view id of the visible tab's button rather than a position; it starts on the home
     * tab.
     */
    private int mCurrentTabId = R.id.tab_home;
    /**
     * One-shot flag. The download button sets it for a local upload, and the next switchAction
     * call shows the upload bar and clears it.
     */
    private boolean isUploadMode = false;

    /**
     * Local and server selections. These two list objects are handed to both file fragments in
     * initFragment and in both auth callbacks, and the activity itself only reads and clears them,
     * so reassigning the fields would break that link.
     */
    private List<File> mSelectedLocFileList;
    private List<ServerFile> mSelectedServerFileList;

    private View audio_pannel_mini;
    private View audio_pannel_ctrl;
    private ImageView audio_pannel_close;
    private ImageView audio_pannel_arrow;
    private TextView audio_name;
    private TextView audio_position;
    private TextView audio_duration;
    private SeekBar audio_progress;
    private ImageView audio_ctrl_prev;
    private ImageView audio_ctrl_repeat;
    private ImageView audio_ctrl_play;
    private ImageView audio_ctrl_shuffle;
    private ImageView audio_ctrl_next;

    /**
     * Created on the first FTP auth attempt and then kept. Every FTP transfer uses its client and
     * moves that client's working directory, resetting it to "/" after each file.
     */
    private FTPUtil mFTPUtil;
    private SPUtils mSpu;
    private boolean isTransferRunning = false;
    private SystemBarTintManager mBarTintManager;
    /**
     * Time of the back press that last showed the exit tip; a second press less than 2000 ms later
     * exits.
     */
    private long firstTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mBarTintManager = new SystemBarTintManager(this);
        mBarTintManager.setStatusBarTintEnabled(true);
        mBarTintManager.setStatusBarTintResource(R.color.theme_default);

        // The lists must exist before initFragment, which passes these same instances to the
        // server and local fragments.
        mSelectedLocFileList = new ArrayList<>();
        mSelectedServerFileList = new ArrayList<>();

        tab_server = findViewById(R.id.tab_server);
        tab_server.setOnClickListener(this);
        // The server tab stays disabled until refreshState sees a successful logon.
        tab_server.setEnabled(false);

        findViewById(R.id.tab_local).setOnClickListener(this);
        findViewById(R.id.tab_home).setOnClickListener(this);
        findViewById(R.id.tab_favorite).setOnClickListener(this);
        findViewById(R.id.tab_recent).setOnClickListener(this);

        tab_server_text = findViewById(R.id.tab_server_text);
        tab_local_text = findViewById(R.id.tab_local_text);
        // The local tab is labelled with the device model name.
        tab_local_text.setText(Build.MODEL);

        // Matches initFragment, which leaves only the home fragment visible.
        findViewById(mCurrentTabId).setSelected(true);

        mDB = new MyDB(this);
        mSpu = new SPUtils();
        // The server address is written on every launch; startAuth compares the gateway with it
        // and startSmbAuth connects to it.
        mSpu.setServerIP("192.168.10.1");

        // Order matters here. The action bars, fragments and transfer dialog must exist before any
        // event or auth callback reaches switchAction, refreshState or the dialog handlers, and
        // the UDP service is started last among these.
        initActionBars();
        initFragment();
        initAudioViews();
        initNotification();
        initTransferDialog();
        startUDPService();

        // Registered only after all views are built, because the MAIN-thread handlers below touch
        // them directly.
        EventBus.getDefault().register(this);
        // Connectivity broadcasts are delivered to this receiver; onDestroy unregisters it.
        mNetworkReceiver = new NetworkChangedRecevier();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkReceiver, filter);
    }

    /**
     * Drops every selection and any pending copy or cut by setting NORMAL. The server and local
     * tabs get a refresh through refreshAll, and other tabs reload their lists.
     */
    public void cancelSelectedOperation() {
        mSelectedServerFileList.clear();
        mSelectedLocFileList.clear();
        BaseFragment.mActionMode = ActionMode.NORMAL;
        // The server and local tabs are skipped because refreshAll below refreshes both. For
        // example, on the favorite tab the favorite list is reloaded, and then both file fragments
        // refresh as well.
        if (!(mTabMap.get(mCurrentTabId) == mServerFragment || mTabMap.get(mCurrentTabId) == mLocalFragment)) {
            mTabMap.get(mCurrentTabId).loadFiles();
        }
        refreshAll();
        switchAction();
    }

    @Override
    public void OnSelectedFileChanged(boolean refresh) {
        if (mSelectedServerFileList.size() > 0) {
            BaseFragment.mActionMode = ActionMode.SERVER_SELECT;
        } else if (mSelectedLocFileList.size() > 0) {
            BaseFragment.mActionMode = ActionMode.LOC_SELECT;
        } else if (mSelectedServerFileList.size() == 0 && mSelectedLocFileList.size() == 0) {
            BaseFragment.mActionMode = ActionMode.NORMAL;
        }
        // With refresh true, both file fragments also redraw; with false, only the action bars
        // change.
        if (refresh) {
            mServerFragment.refresh();
            mLocalFragment.refresh();
        }
        switchAction();
    }

    /**
     * Maps the current mode onto the two action bars and the enabled state of each button. The
     * upload check comes first, so a pending upload shows only the upload bar even though the mode
     * is then LOC_COPY. Because the flag is cleared here, the next call falls through to the
     * ordinary copy-mode layout.
     */
    private void switchAction() {
        // Hidden first, so every branch starts with the upload bar closed.
        actionbar_upload.setVisibility(View.GONE);
        if (isUploadMode) {
            isUploadMode = false;
            actionbar_1.setVisibility(View.GONE);
            actionbar_2.setVisibility(View.GONE);
            actionbar_upload.setVisibility(View.VISIBLE);

        } else if (BaseFragment.mActionMode == ActionMode.NORMAL) {
            actionbar_1.setVisibility(View.GONE);
            actionbar_2.setVisibility(View.GONE);

        } else if (BaseFragment.mActionMode == ActionMode.SERVER_SELECT || BaseFragment.mActionMode == ActionMode.LOC_SELECT) {
            // 选中文件
            actionbar_1.setVisibility(View.VISIBLE);
            actionbar_2.setVisibility(View.VISIBLE);
            action_paste.setEnabled(false);
            action_all.setEnabled(true);
            action_cut.setEnabled(true);
            action_copy.setEnabled(true);
            action_delete.setEnabled(true);

            // Rename needs exactly one item. Two selected on either side disable it, and one
            // enables it.
            if (mSelectedLocFileList.size() > 1 || mSelectedServerFileList.size() > 1) {
                action_edit.setEnabled(false);
            } else {
                action_edit.setEnabled(true);
            }

            // Share works only on local files, so it follows the local list alone.
            if (mSelectedLocFileList.size() > 0) {
                action_share.setEnabled(true);
            } else {
                action_share.setEnabled(false);
            }

            // One button serves both directions. A server selection shows the download icon;
            // otherwise a local selection shows the upload icon.
            if (mSelectedServerFileList.size() > 0) {
                action_download.setImageResource(R.drawable.action_download);
                action_download.setEnabled(true);
            } else if (mSelectedLocFileList.size() > 0) {
                action_download.setImageResource(R.drawable.action_upload);
                action_download.setEnabled(true);
            } else {
                action_download.setEnabled(false);
            }

        } else if (BaseFragment.mActionMode == ActionMode.SERVER_CUT
                || BaseFragment.mActionMode == ActionMode.LOC_CUT
                || BaseFragment.mActionMode == ActionMode.SERVER_COPY
                || BaseFragment.mActionMode == ActionMode.LOC_COPY) {
            // 复制/剪切后等待粘贴
            actionbar_1.setVisibility(View.VISIBLE);
            actionbar_2.setVisibility(View.VISIBLE);
            // While a paste is pending, only Paste is enabled among the buttons this method sets.
            action_paste.setEnabled(true);
            action_all.setEnabled(false);
            action_cut.setEnabled(false);
            action_copy.setEnabled(false);
            action_edit.setEnabled(false);
            action_delete.setEnabled(false);
            action_download.setEnabled(false);
            action_share.setEnabled(false);
        }
    }

    @Override
    public void refreshAll() {
        mServerFragment.refresh();
        mLocalFragment.refresh();
    }

    /**
     * Swaps the visible fragment without recreating it, tells both fragments about their
     * visibility and moves the selected state between tab buttons. commitAllowingStateLoss lets it
     * run even after the activity state has been saved, as can happen when refreshState calls it
     * from an auth result.
     */
    private void switchTab(int target) {
        // The default status bar tint is restored on every switch.
        mBarTintManager.setTintResource(R.color.theme_default);

        mFragmentManager.beginTransaction().hide(mTabMap.get(mCurrentTabId)).show(mTabMap.get(target)).commitAllowingStateLoss();

        // The old id has to be kept before mCurrentTabId is overwritten. Without it, the old
        // fragment would never be told it is hidden, and its button would stay selected.
        int previousTabId = mCurrentTabId;
        mCurrentTabId = target;

        mTabMap.get(previousTabId).onVisibleChange(false);
        mTabMap.get(mCurrentTabId).onVisibleChange(true);

        findViewById(previousTabId).setSelected(false);
        findViewById(mCurrentTabId).setSelected(true);

        if (mCurrentTabId == R.id.tab_server || mCurrentTabId == R.id.tab_local) {
            // Entering the server or local tab clears a plain selection (SERVER_SELECT or
            // LOC_SELECT). The copy and cut modes survive, so the paste target can be picked in
            // the other tab.
            if (BaseFragment.mActionMode == ActionMode.SERVER_SELECT) {
                mSelectedServerFileList.clear();
                BaseFragment.mActionMode = ActionMode.NORMAL;
                mServerFragment.refresh();
            } else if (BaseFragment.mActionMode == ActionMode.LOC_SELECT) {
                mSelectedLocFileList.clear();
                BaseFragment.mActionMode = ActionMode.NORMAL;
                mLocalFragment.refresh();
            }
            switchAction();
        } else {
            // The home, favorite and recent tabs never show the file action bars, even while a
            // copy or cut is pending.
            actionbar_1.setVisibility(View.GONE);
            actionbar_2.setVisibility(View.GONE);
        }
    }

    @Override
    public void jumpTo(int tabId, String location, boolean isFullPath) {
        if (mCurrentTabId == tabId) return;
        switchTab(tabId);
        // Only the server and local tabs use a location; the other tabs ignore it.
        switch (tabId) {
            case R.id.tab_home:
                break;
            case R.id.tab_server:
                // With isFullPath true the argument is a path; otherwise it is a folder name.
                if (isFullPath) {
                    mServerFragment.setRootFolderPath(location);
                } else {
                    mServerFragment.setRootFolderName(location);
                }
                break;
            case R.id.tab_local:
                if (isFullPath) {
                    mLocalFragment.setRootFolderPath(location);
                } else {
                    mLocalFragment.setRootFolderName(location);
                }
                break;
            case R.id.tab_favorite:
                break;
            case R.id.tab_recent:
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping the tab that is already shown, while a selection, copy or cut is active, clears
        // it before the same-tab switch below.
        if (mCurrentTabId == view.getId() && BaseFragment.mActionMode != ActionMode.NORMAL) {
            mSelectedServerFileList.clear();
            mSelectedLocFileList.clear();
            BaseFragment.mActionMode = ActionMode.NORMAL;
            switchAction();
        }
        // Opening the server or local tab from its button always resets it to the named root
        // folder, whereas jumpTo can also pass a full path.
        switch (view.getId()) {
            case R.id.tab_server:
                mServerFragment.setRootFolderName("MOSAIC");
                break;
            case R.id.tab_local:
                mLocalFragment.setRootFolderName("MOSAIC");
                break;
        }
        // This runs even for the current tab. The same fragment is then hidden and shown and
        // receives onVisibleChange(false) followed by onVisibleChange(true).
        switchTab(view.getId());
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelSelectedOperation();
        LogUtil.d(TAG, "------onPause------");
    }

    @Override
    public void onBackPressed() {
        if ((BaseFragment.mActionMode == ActionMode.LOC_CUT
                || BaseFragment.mActionMode == ActionMode.SERVER_CUT
                || BaseFragment.mActionMode == ActionMode.SERVER_COPY
                || BaseFragment.mActionMode == ActionMode.LOC_COPY)) {
            // The fragment handles this case, and the copy or cut mode is not touched here.
            mTabMap.get(mCurrentTabId).onBackPressed();
        } else if (mSelectedServerFileList.size() > 0 || mSelectedLocFileList.size() > 0) {
            mSelectedServerFileList.clear();
            mSelectedLocFileList.clear();
            // With both lists now empty, this sets NORMAL and refreshes both fragments.
            OnSelectedFileChanged(true);
        } else {
            if (mTabMap.get(mCurrentTabId).onBackPressed()) return;
            else if (isTasking) {
                T.showShort(MainActivity.this, R.string.tip_task_running);
            } else if (System.currentTimeMillis() - firstTime < 2000) {
                // Exit tears down what onCreate and refreshState started: the HTTP and UDP
                // services, the auth flag, and any music service together with its notification.
                stopHttpService();
                stopUDPService();
                beAuthed = false;
                if (getApp().mMusicService != null) {
                    mNotificationManager.cancel(PlayMusicUtils.TAG_MUSIC, PlayMusicUtils.ID_MUSIC);

                    getApp().mMusicService.stopMusic();
                    getApp().mMusicService.stopSelf();
                    // After this, checks against null on App's field see that no music service is
                    // held.
                    getApp().mMusicService = null;
                }
                finish();
            } else {
                firstTime = System.currentTimeMillis();
                T.showShort(this, R.string.tip_back);
            }
        }
    }

    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private NetworkChangedRecevier mNetworkReceiver;

    @Override
    protected void onDestroy() {
        // Undoes the two registrations made in onCreate.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mNetworkReceiver);
    }

    /**
     * Exposes the tint manager; switchTab resets its tint on every tab change.
     */
    public SystemBarTintManager getSystemBarTintManager() {
        return mBarTintManager;
    }

    /**
     * Finds each action view and wires its click handler. Handlers that act on files delegate to
     * the current fragment only when it is a BaseFragment, while cut, copy and favorite read the
     * selection lists directly.
     */
    private void initActionBars() {
        actionbar_1 = findViewById(R.id.actionbar_1);
        actionbar_2 = findViewById(R.id.actionbar_2);
        actionbar_upload = findViewById(R.id.actionbar_upload);
        action_all = findViewById(R.id.action_all);
        action_paste = findViewById(R.id.action_paste);
        action_cut = findViewById(R.id.action_cut);
        action_copy = findViewById(R.id.action_copy);
        action_edit = findViewById(R.id.action_edit);
        action_delete = findViewById(R.id.action_delete);
        action_download = findViewById(R.id.action_download);
        action_favorite = findViewById(R.id.action_favorite);
        action_share = findViewById(R.id.action_share);
        action_cancel = findViewById(R.id.action_cancel);

        action_all.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cast happens only after instanceof, so a tab fragment that is not a
                        // BaseFragment ignores the button.
                        if (mTabMap.get(mCurrentTabId) instanceof BaseFragment) {
                            ((BaseFragment) mTabMap.get(mCurrentTabId)).selectAll();
                        }
                    }
                });

        action_paste.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mTabMap.get(mCurrentTabId) instanceof BaseFragment) {
                            ((BaseFragment) mTabMap.get(mCurrentTabId)).pasteFile();
                        }
                    }
                });

        // Performs the same action as Paste; the download handler below sets up the mode
        // beforehand.
        actionbar_upload.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mTabMap.get(mCurrentTabId) instanceof BaseFragment) {
                            ((BaseFragment) mTabMap.get(mCurrentTabId)).pasteFile();
                        }
                    }
                });

        action_cut.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A cut needs a selection on exactly one side. If both lists or neither
                        // hold items, the mode stays as it was and switchAction only redraws.
                        if (mSelectedServerFileList.size() > 0 && mSelectedLocFileList.size() == 0) {
                            BaseFragment.mActionMode = ActionMode.SERVER_CUT;
                            // Reloads the side that holds the source files.
                            mServerFragment.loadFiles();
                        } else if (mSelectedLocFileList.size() > 0 && mSelectedServerFileList.size() == 0) {
                            BaseFragment.mActionMode = ActionMode.LOC_CUT;
                            mLocalFragment.loadFiles();
                        }
                        switchAction();
                    }
                });

        action_copy.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Follows the same one-sided rule as cut and yields SERVER_COPY or
                        // LOC_COPY.
                        if (mSelectedServerFileList.size() > 0 && mSelectedLocFileList.size() == 0) {
                            BaseFragment.mActionMode = ActionMode.SERVER_COPY;
                            mServerFragment.loadFiles();
                        } else if (mSelectedLocFileList.size() > 0 && mSelectedServerFileList.size() == 0) {
                            BaseFragment.mActionMode = ActionMode.LOC_COPY;
                            mLocalFragment.loadFiles();
                        }
                        switchAction();
                    }
                });

        action_edit.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // switchAction enables rename only when a single item is selected.
                        if (mTabMap.get(mCurrentTabId) instanceof BaseFragment) {
                            ((BaseFragment) mTabMap.get(mCurrentTabId)).renameFile();
                        }
                    }
                });

        action_delete.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current fragment deletes its own selection.
                        if (mTabMap.get(mCurrentTabId) instanceof BaseFragment) {
                            ((BaseFragment) mTabMap.get(mCurrentTabId)).deleteFile();
                        }
                    }
                });
        action_download.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The local selection is checked first, so with items on both sides the button
                // uploads.
                if (mSelectedLocFileList.size() > 0) {
                    // 只能上传文件，不能上传文件夹
                    boolean allFiles = true;
                    // Stops at the first folder; a single folder in the selection refuses the
                    // whole upload.
                    for (int i = 0; i < mSelectedLocFileList.size(); i++) {
                        if (mSelectedLocFileList.get(i).isDirectory()) {
                            allFiles = false;
                            break;
                        }
                    }
                    if (allFiles) {
                        isUploadMode = true;
                        // Upload reuses LOC_COPY (local copy) together with the one-shot
                        // isUploadMode. The server tab therefore opens with only the upload bar,
                        // and that bar pastes into the shown server folder.
                        BaseFragment.mActionMode = ActionMode.LOC_COPY;
                        // jumpTo ends in switchTab, whose switchAction call consumes isUploadMode.
                        // If the server tab is already shown, jumpTo returns at once and the flag
                        // waits for the next switchAction call.
                        jumpTo(R.id.tab_server, "MOSAIC", false);
                    } else {
                        T.showShort(MainActivity.this, R.string.tip_upload_limit);
                    }
                } else if (mSelectedServerFileList.size() > 0) {
                    // 只能下载文件，不能下载文件夹
                    boolean allFiles = true;
                    for (int i = 0; i < mSelectedServerFileList.size(); i++) {
                        if (mSelectedServerFileList.get(i).isDirectory()) {
                            allFiles = false;
                            break;
                        }
                    }
                    if (allFiles) {
                        // The server fragment starts the download itself, from its own view of the
                        // selection.
                        mServerFragment.downloadServerFile();
                    } else {
                        T.showShort(MainActivity.this, R.string.tip_download_limit);
                    }
                }
            }
        });

        action_favorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Collects local absolute paths and then server paths into one list for a single
                // insertFavorite call; all selections are dropped afterwards.
                List<String> favoriteFiles = new ArrayList<String>();
                for (int i = 0; i < mSelectedLocFileList.size(); i++) {
                    favoriteFiles.add(mSelectedLocFileList.get(i).getAbsolutePath());
                }
                for (int i = 0; i < mSelectedServerFileList.size(); i++) {
                    favoriteFiles.add(mSelectedServerFileList.get(i).getPath());
                }
                mDB.insertFavorite(favoriteFiles);
                cancelSelectedOperation();
            }
        });

        action_share.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Share always goes to the local fragment; switchAction enables this
                        // button only when local files are selected.
                        mLocalFragment.shareFile();
                    }
                });

        action_cancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelSelectedOperation();
                    }
                });
    }

    /**
     * Creates all five tab fragments once and adds them in one transaction, leaving only home
     * visible. switchTab later only hides and shows them, so each one keeps its state. The server
     * tab starts with an SmbFragment, which the auth callbacks replace.
     */
    private void initFragment() {
        mTabMap = new HashMap<>();
        mFragmentManager = getFragmentManager();
        mMainFragment = new MainFragment();
        // The home, favorite and recent fragments receive this activity as their tab-change
        // listener.
        mMainFragment.setTabChangeListener(this);
        // Both file fragments receive the activity's two selection lists.
        mServerFragment = SmbFragment.newInstance(mSelectedServerFileList, mSelectedLocFileList);
        mLocalFragment = LocalFragment.newInstance(mSelectedServerFileList, mSelectedLocFileList);
        mFavoriteFragment = FavoriteFragment.newInstance();
        mFavoriteFragment.setTabChangeListener(this);
        mRecentFragment = RecentFragment.newInstance();
        mRecentFragment.setTabChangeListener(this);

        mTabMap.put(R.id.tab_home, mMainFragment);
        mTabMap.put(R.id.tab_server, mServerFragment);
        mTabMap.put(R.id.tab_local, mLocalFragment);
        mTabMap.put(R.id.tab_favorite, mFavoriteFragment);
        mTabMap.put(R.id.tab_recent, mRecentFragment);

        mFragmentManager
                .beginTransaction()
                .add(R.id.content_frame, mMainFragment)
                .add(R.id.content_frame, mServerFragment)
                .add(R.id.content_frame, mLocalFragment)
                .add(R.id.content_frame, mFavoriteFragment)
                .add(R.id.content_frame, mRecentFragment)
                .hide(mServerFragment)
                .hide(mLocalFragment)
                .hide(mFavoriteFragment)
                .hide(mRecentFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Every control only sends an intent carrying an action to MusicService through startService.
     * The panel is redrawn from AudioEvent in onEventMainThread, not here.
     */
    private void initAudioViews() {
        audio_pannel_mini = findViewById(R.id.audio_pannel_mini);
        audio_pannel_ctrl = findViewById(R.id.audio_pannel_ctrl);
        audio_pannel_close = findViewById(R.id.audio_pannel_close);
        audio_pannel_arrow = findViewById(R.id.audio_pannel_arrow);
        audio_name = findViewById(R.id.audio_name);
        audio_position = findViewById(R.id.audio_position);
        audio_duration = findViewById(R.id.audio_duration);
        audio_progress = findViewById(R.id.audio_progress);

        audio_ctrl_prev = findViewById(R.id.audio_ctrl_prev);
        audio_ctrl_repeat = findViewById(R.id.audio_ctrl_repeat);
        audio_ctrl_play = findViewById(R.id.audio_ctrl_play);
        audio_ctrl_shuffle = findViewById(R.id.audio_ctrl_shuffle);
        audio_ctrl_next = findViewById(R.id.audio_ctrl_next);

        audio_pannel_close.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, MusicService.class);
                        intent.setAction(Music.ACTION_CLOSE);
                        // Closing also goes through the service; the panel hides only when the
                        // ACTION_CLOSE event is handled below.
                        MainActivity.this.startService(intent);
                    }
                });
        audio_pannel_arrow.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the expanded controls and flips the arrow icon to match.
                        if (audio_pannel_ctrl.getVisibility() == View.VISIBLE) {
                            audio_pannel_ctrl.setVisibility(View.GONE);
                            audio_pannel_arrow.setImageResource(
                                    R.mipmap.toolbar_more_list_up);
                        } else {
                            audio_pannel_ctrl.setVisibility(View.VISIBLE);
                            audio_pannel_arrow.setImageResource(R.mipmap.toolbar_more_list_down);
                        }
                    }
                });
        audio_progress.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The seek is sent once, when the finger lifts. The bar's progress is in
                        // the same units as the duration passed to setMax for ACTION_SWITCH.
                        Intent intent =
                                new Intent(MainActivity.this, MusicService.class);
                        intent.setAction(Music.ACTION_PROGRESS);
                        intent.putExtra(Music.KEY_PROGRESS, seekBar.getProgress());
                        MainActivity.this.startService(intent);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }
                });
        audio_ctrl_play.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_PAUSE is sent for both play and pause. The icon is changed only
                        // by the ACTION_PLAYING and ACTION_PAUSE events handled below.
                        Intent intent =
                                new Intent(MainActivity.this, MusicService.class);
                        intent.setAction(Music.ACTION_PAUSE);
                        MainActivity.this.startService(intent);
                    }
                });
        audio_ctrl_prev.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent =
                                new Intent(MainActivity.this, MusicService.class);
                        intent.setAction(Music.ACTION_PRE);
                        MainActivity.this.startService(intent);
                    }
                });
        audio_ctrl_next.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent =
                                new Intent(MainActivity.this, MusicService.class);
                        intent.setAction(Music.ACTION_NEXT);
                        MainActivity.this.startService(intent);
                    }
                });
        audio_ctrl_repeat.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent =
                                new Intent(MainActivity.this, MusicService.class);
                        // The repeat icon is updated only from the ACTION_REPEAT event.
                        intent.setAction(Music.ACTION_REPEAT);
                        MainActivity.this.startService(intent);
                    }
                });
        audio_ctrl_shuffle.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent =
                                new Intent(MainActivity.this, MusicService.class);
                        // The shuffle button sends ACTION_ORDER, and its icon is updated from the
                        // ORDER event.
                        intent.setAction(Music.ACTION_ORDER);
                        MainActivity.this.startService(intent);
                    }
                });
    }

    /**
     * Builds the transfer dialog only once, so later calls, such as those from the
     * server-to-server chains, do nothing. Hide only dismisses the dialog while the task keeps
     * running. Cancel unsubscribes the static subscriber, which the copy loops notice at their
     * next chunk.
     */
    protected void initTransferDialog() {
        if (mTransferDialog == null) {
            View transferDialogView = getLayoutInflater().inflate(R.layout.dialog_file_transfer, null);

            d_transfer_progress = transferDialogView.findViewById(R.id.progress);
            d_transfer_info = transferDialogView.findViewById(R.id.info);
            d_transfer_progressBar = transferDialogView.findViewById(R.id.progressBar);
            d_transfer_progressBar.setMax(100);

            mTransferDialog = new AlertDialog.Builder(this).setTitle(R.string.prompt).setView(transferDialogView).
                    setNeutralButton(R.string.hide, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mTransferDialog.dismiss();
                        }
                    }).
                    setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            subscriber.unsubscribe();
                        }
                    }).create();
            // The dialog is not cancelable, so back or an outside touch cannot close it; only its
            // two buttons or the end of the task do.
            mTransferDialog.setCancelable(false);

            // These are starting values; later updates come only from ProgressEvent while the
            // dialog is showing.
            d_transfer_progress.setText("0%");
            d_transfer_progressBar.setProgress(0);
            d_transfer_info.setText(null);
        }
    }

    private void initNotification() {
        // On Android O and later, a notification is shown only on a registered channel, so the
        // channel is created before any ProgressEvent can arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("mosaic", "mosaic", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(this, ShowDialogReceiver.class);
        // Tapping the progress notification sends a broadcast to ShowDialogReceiver instead of
        // opening an activity. FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code
        // 0.
        mTransferIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * 获取全局App单例
     */
    protected App getApp() {
        return App.getInstance();
    }

    private void startHttpService() {
        // The running check means an already running PlayFileService is not started again.
        if (!Util.isServiceRunning(MainActivity.this, PlayFileService.class.getName())) {
            LogUtil.i(TAG, "启动协议转换服务");
            Intent intent = new Intent(MainActivity.this, PlayFileService.class);
            startService(intent);
        }
    }

    private void stopHttpService() {
        // The service is stopped only if it is running.
        if (Util.isServiceRunning(MainActivity.this, PlayFileService.class.getName())) {
            LogUtil.i(TAG, "停止协议转换服务");
            Intent intent = new Intent(MainActivity.this, PlayFileService.class);
            stopService(intent);
        }
    }

    /**
     * 启动UDP数据接收服务
     */
    private void startUDPService() {
        // Started unconditionally from onCreate and stopped only by the double-back exit.
        LogUtil.i(TAG, "启动UDP接收服务");
        Intent intent = new Intent(MainActivity.this, UDPService.class);
        startService(intent);
    }

    private void stopUDPService() {
        LogUtil.i(TAG, "停止UDP接收服务");
        Intent intent = new Intent(MainActivity.this, UDPService.class);
        stopService(intent);
    }

    /**
     * A UDP trigger goes straight to the SMB logon. A normal trigger requires getNetworkState to
     * return 1 and the gateway to equal the configured server address; otherwise the code logs and
     * waits for the next network event.
     */
    private void startAuth(boolean isUDP) {
        boolean canAuth = true;
        if (isUDP) {
            LogUtil.d(TAG, "---->UDP模式");
        } else {
            // equals is called on the gateway value, so getGateWay must not return null here.
            if (1 == NetworkUtil.getNetworkState(MainActivity.this) && NetworkUtil.getGateWay(MainActivity.this).equals(mSpu.getServerIP())) {
                LogUtil.d(TAG, "---->普通模式");
            } else {
                LogUtil.d(TAG, "服务端网关地址不对，等待下次鉴权");
                LogUtil.d(TAG, "网关:" + NetworkUtil.getGateWay(MainActivity.this));
                canAuth = false;
            }
        }

        if (canAuth) {
            startSmbAuth();
        }
    }

    /**
     * Logs on to the server over SMB on an IO thread and delivers one Boolean on the main thread.
     * Success installs a fresh SmbFragment; failure falls back to startFTPAuth.
     */
    private void startSmbAuth() {
        LogUtil.i(TAG, "---->开始Smb鉴权");

        Observable.create(new Observable.OnSubscribe<Boolean>() {

            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                boolean beConnected = false;
                try {
                    // 每次执行auth，执行初始化ntlm相关的操作
                    String host = mSpu.getServerIP();
                    if (host.contains("/"))
                        host = host.substring(0, host.indexOf("/"));

                    jcifs.UniAddress dc = jcifs.UniAddress.getByName(host);

                    // A new credentials object is built on every attempt and stored on App, and
                    // getAuthentication returns it for the logon below.
                    getApp().setAuthentication(new jcifs.smb.NtlmPasswordAuthentication(host, mSpu.getUserName(), mSpu.getPassWord()));
                    jcifs.smb.SmbSession.logon(dc, getApp().getAuthentication());

                    // Reached only when the lookup and logon threw nothing; any exception leaves
                    // the value false.
                    beConnected = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Placed in finally, so a failed lookup or logon still emits false and
                    // completes.
                    subscriber.onNext(beConnected);
                    subscriber.onCompleted();
                }
            }
        }).observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Reached only if the pipeline itself fails, and it is treated like a failed
                // logon.
                e.printStackTrace();
                beAuthed = false;
                startFTPAuth();
            }

            @Override
            public void onNext(Boolean beAuthed) {
                LogUtil.i(TAG, "Smb鉴权--->" + beAuthed);
                MainActivity.beAuthed = beAuthed;

                if (MainActivity.beAuthed) {
                    // On success, a new SmbFragment replaces the current server fragment and is
                    // added hidden. mServerFragment and the tab map are updated in the same step,
                    // so later lookups find the new fragment.
                    mDeviceMode = MODE_DEVICE_SMB;

                    SmbFragment smbFragment = SmbFragment.newInstance(mSelectedServerFileList, mSelectedLocFileList);
                    mFragmentManager.beginTransaction().remove(mServerFragment)
                            .add(R.id.content_frame, smbFragment).hide(smbFragment).commitAllowingStateLoss();
                    mServerFragment = smbFragment;
                    mTabMap.put(R.id.tab_server, smbFragment);
                } else {
                    // After an SMB failure, FTP is tried. refreshState below runs now with
                    // beAuthed false, and runs again when the FTP result arrives.
                    startFTPAuth();
                }
                refreshState();
            }

        });
    }

    /**
     * Opens the FTP connection on an IO thread and reports the outcome on the main thread; only an
     * IOException counts as failure.
     */
    private void startFTPAuth() {
        LogUtil.i(TAG, "---->开始FTP鉴权");

        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                boolean beConnected = true;
                // The same FTPUtil is reused across attempts and by every FTP transfer, so a
                // single client carries the session.
                if (mFTPUtil == null) {
                    mFTPUtil = new FTPUtil();
                }

                try {
                    mFTPUtil.openConnect();
                } catch (IOException e) {
                    e.printStackTrace();
                    beConnected = false;
                }
                subscriber.onNext(beConnected);
                subscriber.onCompleted();
            }
        }).observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                beAuthed = false;
                // A pipeline failure clears the mode. A plain false from onNext leaves mDeviceMode
                // as it was.
                mDeviceMode = MODE_DEVICE_NONE;
            }

            @Override
            public void onNext(Boolean beAuthed) {
                LogUtil.i(TAG, "FTP鉴权--->" + beAuthed);
                MainActivity.beAuthed = beAuthed;

                if (MainActivity.beAuthed) {
                    // Mirrors the SMB branch, using an FTPFragment.
                    mDeviceMode = MODE_DEVICE_FTP;

                    FTPFragment ftpFragment = FTPFragment.newInstance(mSelectedServerFileList, mSelectedLocFileList);
                    mFragmentManager.beginTransaction().remove(mServerFragment)
                            .add(R.id.content_frame, ftpFragment).hide(ftpFragment).commitAllowingStateLoss();
                    mServerFragment = ftpFragment;
                    mTabMap.put(R.id.tab_server, ftpFragment);
                }
                refreshState();
            }

        });
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NetworkEvent networkEvent) {
        String action = networkEvent.getAction();
        LogUtil.d(TAG, "onEventMainThread---->NetworkEvent:" + action);

        if (1 == NetworkUtil.getNetworkState(MainActivity.this)) {
            if (TextUtils.equals(action, "action_normal")) {
                startAuth(false);
            } else if (TextUtils.equals(action, "action_udp")) {
                startAuth(true);
            }
        } else {
            beAuthed = false;
            refreshState();
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TransferTaskEvent transferTaskEvent) {
        String action = transferTaskEvent.getAction();
        LogUtil.v(TAG, "onEventMainThread---->TransferTaskEvent：" + action);

        if (isTasking) {
            T.showShort(R.string.tip_task_exist);
            return;
        }

        // Set before dispatch, so the routines below have to clear it on any early return.
        isTasking = true;

        // The action picks the direction and the matching source and target fields of the event.
        if (TextUtils.equals(action, TransferTaskEvent.ACTION_PASTEFILE2SERVERFILE)) {
            uploadFiles(transferTaskEvent.getFileList(), transferTaskEvent.getTargetServerFolder(), transferTaskEvent.isCut());
        } else if (TextUtils.equals(action, TransferTaskEvent.ACTION_PASTESERVERFILE2FILE)) {
            pasteServerFiles2Files(transferTaskEvent.getServerFileList(), transferTaskEvent.getTargetFolder(), transferTaskEvent.isCut());
        } else if (TextUtils.equals(action, TransferTaskEvent.ACTION_PASTEFILE2FILE)) {
            pasteFiles2Files(transferTaskEvent.getFileList(), transferTaskEvent.getTargetFolder(), transferTaskEvent.isCut());
        } else if (TextUtils.equals(action, TransferTaskEvent.ACTION_PASTESMBFILE2SMBFILE)) {
            pasteSmbFilesToSmbFiles(transferTaskEvent.getServerFileList(), transferTaskEvent.getTargetServerFolder(), transferTaskEvent.isCut());
        } else if (TextUtils.equals(action, TransferTaskEvent.ACTION_PASTEFTPFILES2FTPFILES)) {
            pasteFTPFilesToFTPFiles(transferTaskEvent.getServerFileList(), transferTaskEvent.getTargetServerFolder(), transferTaskEvent.isCut());
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DialogEvent dialogEvent) {
        if (TextUtils.equals(dialogEvent.getAction(), "action_show")) {
            if (!mTransferDialog.isShowing()) {
                mTransferDialog.show();
            }
        } else {
            if (mTransferDialog.isShowing()) {
                mTransferDialog.dismiss();
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ProgressEvent progressEvent) {
        LogUtil.v(TAG, progressEvent.toString());
        Notification notification = new NotificationCompat.Builder(this, "mosaic")
                .setContentTitle("current task:" + progressEvent.getProgress() + "%")
                .setContentText(progressEvent.getOrgPath()).setContentIntent(mTransferIntent)
                .setOngoing(true).setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(false).setProgress(100,
                        progressEvent.getProgress(), false)
                .build();
        // With this flag, posting again under the same tag and id updates the notification without
        // alerting again.
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        // An event that arrives after onCompleted or onError has set isTasking to false does not
        // post the notification again.
        if (isTasking) {
            mNotificationManager.notify(NOTIFICATION_TAG_TRANSFER, NOTIFICATION_ID_TRANSFER, notification);
        }

        if (!mTransferDialog.isShowing()) {
            LogUtil.v(TAG, "此时处于后台模式");
        } else {
            d_transfer_progress.setText(progressEvent.getProgress() + "%");
            d_transfer_progressBar.setProgress(progressEvent.getProgress());
            d_transfer_info.setText(progressEvent.getOrgPath());
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AudioEvent audioEvent) {
        String action = audioEvent.getAction();
        LogUtil.v(TAG, "onEventMainThread--->AudioEvent:" + action);
        if (TextUtils.equals(action, Music.ACTION_CLOSE)) {
            audio_pannel_mini.setVisibility(View.GONE);
            audio_pannel_ctrl.setVisibility(View.GONE);
            audio_ctrl_play.setImageResource(R.mipmap.audio_ctrl_pause);
        } else if (TextUtils.equals(action, Music.ACTION_PLAYING)) {
            audio_ctrl_play.setImageResource(R.mipmap.audio_ctrl_pause);
        } else if (TextUtils.equals(action, Music.ACTION_PAUSE)) {
            audio_ctrl_play.setImageResource(R.mipmap.audio_ctrl_play);
        } else if (TextUtils.equals(action, Music.ACTION_REPEAT)) {
            // REPEAT_NORMAL and REPEAT_ONE select two different "on" icons; any other value shows
            // the plain icon.
            int repeat = audioEvent.getRepeat();
            if (repeat == MusicService.REPEAT_NORMAL) {
                audio_ctrl_repeat.setImageResource(R.mipmap.audio_ctrl_repeat_sel);
            } else if (repeat == MusicService.REPEAT_ONE) {
                audio_ctrl_repeat.setImageResource(R.mipmap.audio_ctrl_repeat_sel_1);
            } else {
                audio_ctrl_repeat.setImageResource(R.mipmap.audio_ctrl_repeat);
            }
        } else if (TextUtils.equals(action, Music.ACTION_ORDER)) {
            // Only ORDER_PLAY_RANDOM lights the shuffle icon; any other order shows it plain.
            if (audioEvent.getOrder() == MusicService.ORDER_PLAY_RANDOM) {
                audio_ctrl_shuffle.setImageResource(R.mipmap.audio_ctrl_shuffle_sel);
            } else {
                audio_ctrl_shuffle.setImageResource(R.mipmap.audio_ctrl_shuffle);
            }
        } else if (TextUtils.equals(action, Music.ACTION_SWITCH)) {
            if (audio_pannel_mini.getVisibility() == View.GONE) {
                audio_pannel_mini.setVisibility(View.VISIBLE);
            }
            audio_name.setText(audioEvent.getAudioName());
            // The seek bar's maximum is the duration, so positions from ACTION_PROGRESS map
            // straight onto it; formatAudioTime formats the same value for display.
            audio_progress.setMax(audioEvent.getDuration());
            audio_duration.setText(Util.formatAudioTime(audioEvent.getDuration()));
        } else if (TextUtils.equals(action, Music.ACTION_PROGRESS)) {
            audio_progress.setProgress(audioEvent.getPosition());
            audio_position.setText(Util.formatAudioTime(audioEvent.getPosition()));
        }
    }

    /**
     * Brings the UI and services in line with beAuthed and mDeviceMode. PlayFileService runs only
     * for an SMB session, the server tab is enabled only when authenticated, and a lost session
     * while on the server tab moves to home. It ends by posting an AuthEvent carrying the state
     * for other subscribers.
     */
    private void refreshState() {
        if (beAuthed && mDeviceMode == MODE_DEVICE_SMB) {
            startHttpService();
        } else {
            stopHttpService();
        }

        if (beAuthed) {
            tab_server.setEnabled(true);
            tab_server_text.setTextColor(getResources().getColor(R.color.white));
        } else {
            tab_server.setEnabled(false);
            tab_server_text.setTextColor(getResources().getColor(R.color.gray));
            if (mCurrentTabId == R.id.tab_server) {
                LogUtil.w(TAG, "网络断开，跳转至主页");
                switchTab(R.id.tab_home);
            }
        }

        AuthEvent authEvent = new AuthEvent();
        authEvent.setConnected(beAuthed);
        EventBus.getDefault().post(authEvent);
    }

    /**
     * Completes a cancelled transfer's subscriber. The copy loops post it to the main thread,
     * where onCompleted shows a toast and reloads the current tab.
     */
    private final Runnable mCompleteCancelled = new Runnable() {
        @Override
        public void run() {
            subscriber.onCompleted();
        }
    };

    /**
     * Makes a fresh subscriber for each task and stores it in the static field before the chain
     * subscribes, so the dialog's Cancel and the copy loops act on this task's subscriber. Both
     * end paths reset isTasking, remove the progress notification and close the dialog; only
     * onCompleted also shows the success tip and reloads the current tab's list.
     */
    private void initSubscriber() {
        this.subscriber = new Subscriber<ProgressEvent>() {
            @Override
            public void onCompleted() {
                LogUtil.v(TAG, "onCompleted：文件传输完毕");

                isTasking = false;
                mNotificationManager.cancel(NOTIFICATION_TAG_TRANSFER, NOTIFICATION_ID_TRANSFER);

                if (mTransferDialog.isShowing()) {
                    mTransferDialog.dismiss();
                }
                T.showShort(R.string.tip_task_completed);

                // Reloads whichever tab is shown at completion, which may differ from the tab
                // where the paste began.
                mTabMap.get(mCurrentTabId).loadFiles();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                LogUtil.e(TAG, "onError：文件传输过程出错");

                isTasking = false;
                mNotificationManager.cancel(NOTIFICATION_TAG_TRANSFER, NOTIFICATION_ID_TRANSFER);

                if (mTransferDialog.isShowing()) {
                    mTransferDialog.dismiss();
                }
                T.showShort(R.string.tip_task_error);
            }

            @Override
            public void onNext(ProgressEvent progressEvent) {
                // The map steps return null, so each onNext receives null and only logs it.
                LogUtil.v(TAG, "onNext：" + progressEvent);
            }
        };
    }

    /**
     * local->local
     */
    private void pasteFiles2Files(final List<File> fileList, final File tarRootFolder,
                                  final boolean isCut) {
        // Has to run before subscribe(subscriber) below, which passes in the field's new value.
        initSubscriber();
        // One ProgressEvent is reused for the whole task; each file overwrites its paths and
        // progress and posts it again.
        final ProgressEvent pInfo = new ProgressEvent(0, "", "");
        // The chain flattens the selection into single files with listFiles, copies each one in
        // the map step, and subscribes on an IO thread. doOnSubscribe runs on the main thread
        // because of the subscribeOn placed after it, so the dialog opens there, and results are
        // delivered on the main thread.
        Observable.from(fileList)
                .flatMap(new Func1<File, Observable<FileTransferInfo>>() {
                    @Override
                    public Observable<FileTransferInfo> call(File file) {
                        return listFiles(file, tarRootFolder);
                    }
                })
                .map(new Func1<FileTransferInfo, ProgressEvent>() {
                    @Override
                    public ProgressEvent call(FileTransferInfo fileTransferInfo) {
                        // 使用流复制，这样有进度
                        File orgFile = fileTransferInfo.getOrgFile();
                        File tarFolder = fileTransferInfo.getTarFolder();
                        LogUtil.d(TAG, "开始传输文件:\n" + orgFile.getAbsolutePath());
                        pInfo.setOrgPath(orgFile.getAbsolutePath());
                        pInfo.setTargetPath(tarFolder.getAbsolutePath());
                        // A target with the same name gets another name from
                        // FileUtils.getUniqueFile instead of being opened over.
                        File tarFile = new File(tarFolder, orgFile.getName());
                        if (tarFile.exists()) {
                            tarFile = FileUtils.getUniqueFile(tarFile, 1);
                        }
                        try {
                            // Posts the new file's paths at once, before any byte is copied.
                            EventBus.getDefault().post(pInfo);

                            long orgLength = orgFile.length();
                            long total = 0;

                            long startTime = System.currentTimeMillis();
                            FileInputStream fis = new FileInputStream(orgFile);
                            FileOutputStream fos = new FileOutputStream(tarFile);

                            // Copies in 40960-byte chunks and checks for cancel before each write,
                            // so Cancel takes effect within one chunk.
                            byte[] buf = new byte[40960];
                            int len = 0;
                            while ((len = fis.read(buf)) != -1) {
                                if (subscriber.isUnsubscribed()) {
                                    LogUtil.d(TAG, String.format("任务被取消，当前源文件路径：%s", orgFile.getAbsolutePath()));
                                    break;
                                }
                                total += len;
                                fos.write(buf, 0, len);

                                long endTime = System.currentTimeMillis();
                                // Progress is posted at most about every 500 ms. Example: with
                                // 409600 of 1000000 bytes copied, 409600*100/1000000 gives 40. The
                                // product is computed in long, and an empty file reads -1 at once
                                // and never reaches the division.
                                if (endTime - startTime > 500) {
                                    startTime = endTime;
                                    int percent = (int) (total * 100 / orgLength);
                                    pInfo.setProgress(percent);
                                    EventBus.getDefault().post(pInfo);
                                }
                            }
                            fis.close();
                            fos.close();
                            // A cut deletes the source only after the loop finished without a
                            // cancel; a cancelled copy keeps the source.
                            if (isCut && !subscriber.isUnsubscribed()) {
                                LogUtil.d(TAG, "剪切，删除源文件:\n" + orgFile.getAbsolutePath());
                                orgFile.delete();
                            }
                        } catch (IOException e) {
                            // A failed copy removes the partial target; the task moves on to the
                            // next file and still ends in onCompleted.
                            LogUtil.e(TAG, "复制文件出错:\n" + e.toString());
                            if (tarFile.exists()) {
                                tarFile.delete();
                            }
                        } finally {
                            // Checked in finally, so a cancel seen in the loop or during the close
                            // steps still removes the partial target.
                            if (subscriber.isUnsubscribed()) {
                                LogUtil.d(TAG, String.format("任务被取消，删除未完成目标文件：%s", tarFile.getAbsolutePath()));
                                tarFile.delete();

                                // Once the subscriber is unsubscribed, the source stops emitting
                                // and no onCompleted reaches it. It is posted to the main thread
                                // here, where it may show a toast and reload the list, so that
                                // isTasking, the notification and the dialog are still reset
                                // after a cancel.
                                runOnUiThread(mCompleteCancelled);
                            }
                        }
                        // The returned value is not used; progress travels through EventBus
                        // instead.
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        // Runs on the main thread when the chain is subscribed, before the first
                        // file is listed.
                        if (!mTransferDialog.isShowing()) {
                            mTransferDialog.show();
                        }
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Walks a local item depth-first. A folder creates its counterpart under tarFolder at once and
     * recurses into its children, and a file becomes one FileTransferInfo. Because folders are
     * made during the walk, an empty folder is still copied as an empty folder.
     */
    private Observable<FileTransferInfo> listFiles(File file, File tarFolder) {
        if (file.isDirectory()) {
            LogUtil.d(TAG, "这是一个文件夹，直接创建文件夹:" + file.getPath());
            final File tarSubFolder = new File(tarFolder, file.getName());
            if (!tarSubFolder.exists()) {
                // Existing folders are reused, so their contents merge rather than being renamed
                // the way files are.
                tarSubFolder.mkdirs();
            }
            return Observable.from(file.listFiles())
                    .flatMap(new Func1<File, Observable<FileTransferInfo>>() {
                        @Override
                        public Observable<FileTransferInfo> call(File file) {
                            return listFiles(file, tarSubFolder);
                        }
                    });
        } else {
            FileTransferInfo fileTransferInfo = new FileTransferInfo();
            fileTransferInfo.setOrgFile(file);
            fileTransferInfo.setTarFolder(tarFolder);
            return Observable.just(fileTransferInfo);
        }
    }

    /**
     * Performs the same walk with a server target. Any exception, such as one from exists or
     * mkdirs, becomes Observable.error and reaches the subscriber's onError.
     */
    private Observable<File2ServerTransferInfo> listFiles(File file, ServerFile tarServerFolder) {
        try {
            if (file.isDirectory()) {
                LogUtil.d(TAG, "这是一个文件夹，直接创建文件夹:" + file.getPath());
                // The folder name is given a trailing "/" when the server path is built.
                final ServerFile tarSubFolder = new ServerFile(tarServerFolder, file.getName() + "/");
                if (!tarSubFolder.exists()) {
                    tarSubFolder.mkdirs();
                }
                return Observable.from(file.listFiles())
                        .flatMap(new Func1<File, Observable<File2ServerTransferInfo>>() {
                            @Override
                            public Observable<File2ServerTransferInfo> call(File file) {
                                return listFiles(file, tarSubFolder);
                            }
                        });
            } else {
                File2ServerTransferInfo fileTransferInfo = new File2ServerTransferInfo();
                fileTransferInfo.setOrgFile(file);
                fileTransferInfo.setTarServerFolder(tarServerFolder);
                return Observable.just(fileTransferInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Observable.error(e);
        }
    }

    /**
     * local->server
     */
    private void uploadFiles(final List<File> fileList, ServerFile targetServerFile, final boolean isCut) {
        // isTasking was set by the TransferTaskEvent handler, so it has to be reset on this early
        // return; otherwise every later transfer would be refused.
        if (!beAuthed) {
            T.showShort(R.string.error_notauth);
            isTasking = false;
            return;
        }

        // mDeviceMode picks the protocol set by the last successful auth.
        if (mDeviceMode == MODE_DEVICE_SMB) {
            uploadFilesToSmb(fileList, targetServerFile, isCut);
        } else if (mDeviceMode == MODE_DEVICE_FTP) {
            uploadFilesToFTP(fileList, targetServerFile, isCut);
        }
    }

    /**
     * Local-to-SMB upload, built like pasteFiles2Files but writing through SmbFileOutputStream. A
     * file is skipped when the task was already cancelled before it starts.
     */
    private void uploadFilesToSmb(final List<File> fileList, final ServerFile tarRootFolder, final boolean isCut) {
        initSubscriber();

        final ProgressEvent pInfo = new ProgressEvent(0, "", "");
        Observable.from(fileList)
                .flatMap(new Func1<File, Observable<File2ServerTransferInfo>>() {
                    @Override
                    public Observable<File2ServerTransferInfo> call(File file) {
                        return listFiles(file, tarRootFolder);
                    }
                })
                .map(new Func1<File2ServerTransferInfo, ProgressEvent>() {
                    @Override
                    public ProgressEvent call(File2ServerTransferInfo fileTransferInfo) {
                        File orgFile = fileTransferInfo.getOrgFile();
                        ServerFile tarServerFolder = fileTransferInfo.getTarServerFolder();
                        LogUtil.d(TAG, "开始传输文件:\n" + orgFile.getPath());
                        pInfo.setOrgPath(orgFile.getAbsolutePath());
                        pInfo.setTargetPath(tarServerFolder.getPath());
                        // The paths are posted before the cancel check, so the dialog names each
                        // file even when it is skipped.
                        EventBus.getDefault().post(pInfo);

                        if (!subscriber.isUnsubscribed()) {

                            // 使用流复制，这样有进度
                            ServerFile serverFile = null;
                            try {
                                // The target name comes from the source name; on a clash,
                                // getUniqueServerFile picks another name inside the same folder.
                                serverFile = new ServerFile(tarServerFolder, orgFile.getName());
                                if (serverFile.exists()) {
                                    serverFile = FileUtils.getUniqueServerFile(serverFile, 1, tarServerFolder);
                                }

                                long orgLength = orgFile.length();
                                long startTime = System.currentTimeMillis();
                                long total = 0;
                                byte[] buf = new byte[40960];
                                int len = 0;

                                FileInputStream fis = new FileInputStream(orgFile);
                                SmbFileOutputStream sfos = new SmbFileOutputStream(serverFile.getSmbFile());

                                while ((len = fis.read(buf)) != -1) {
                                    if (subscriber.isUnsubscribed()) {
                                        LogUtil.d(TAG, String.format("任务被取消，当前源文件路径：%s", orgFile.getAbsolutePath()));
                                        break;
                                    }
                                    total += len;
                                    sfos.write(buf, 0, len);

                                    long endTime = System.currentTimeMillis();
                                    // Uses the same 500 ms throttle and percent rule as the local
                                    // copy; an empty file never reaches the division.
                                    if (endTime - startTime > 500) {
                                        startTime = endTime;
                                        int percent = (int) (total * 100 / orgLength);
                                        pInfo.setProgress(percent);
                                        EventBus.getDefault().post(pInfo);
                                    }
                                }
                                fis.close();
                                sfos.close();

                                // A cut deletes the local source only after a full upload with no
                                // cancel.
                                if (isCut && !subscriber.isUnsubscribed()) {
                                    LogUtil.d(TAG, "剪切，删除源文件:\n" + orgFile.getAbsolutePath());
                                    orgFile.delete();
                                }
                            } catch (Exception e) {
                                // Any failure, including SMB errors, is only printed; the task
                                // continues with the next file.
                                e.printStackTrace();
                            } finally {
                                // On cancel, the partial server file is deleted, and the
                                // subscriber is completed from the main thread.
                                if (subscriber.isUnsubscribed()) {
                                    LogUtil.d(TAG, String.format("任务被取消，删除未完成目标文件：%s", serverFile.getPath()));
                                    try {
                                        serverFile.delete();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    runOnUiThread(mCompleteCancelled);
                                }
                            }
                        }
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        if (!mTransferDialog.isShowing()) {
                            mTransferDialog.show();
                        }
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Local-to-FTP upload through the shared client in mFTPUtil. Progress comes from
     * ProgressInputStream calling the listener while storeFile reads, so this method has no copy
     * loop, and cancel is checked only before and after each file.
     */
    private void uploadFilesToFTP(final List<File> fileList, final ServerFile tarRootFolder, final boolean isCut) {
        initSubscriber();
        final ProgressEvent pInfo = new ProgressEvent(0, "", "");

        // The listener's long percent is narrowed to int and posted through the shared pInfo.
        final UploadToFTPListener listener = new UploadToFTPListener() {
            @Override
            public void onUploadProgress(long percent) {
                pInfo.setProgress((int) percent);
                EventBus.getDefault().post(pInfo);
            }
        };

        Observable.from(fileList)
                .flatMap(new Func1<File, Observable<File2ServerTransferInfo>>() {
                    @Override
                    public Observable<File2ServerTransferInfo> call(File file) {
                        return listFiles(file, tarRootFolder);
                    }
                })
                .map(new Func1<File2ServerTransferInfo, ProgressEvent>() {
                    @Override
                    public ProgressEvent call(File2ServerTransferInfo fileTransferInfo) {
                        File orgFile = fileTransferInfo.getOrgFile();
                        ServerFile tarServerFolder = fileTransferInfo.getTarServerFolder();
                        LogUtil.d(TAG, "开始传输文件:\n" + orgFile.getPath());
                        pInfo.setOrgPath(orgFile.getAbsolutePath());
                        pInfo.setTargetPath(tarServerFolder.getPath());
                        EventBus.getDefault().post(pInfo);

                        if (!subscriber.isUnsubscribed()) {
                            try {
                                // 使用带有监听的流，类似于Apache commons-net包里的流
                                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(orgFile));
                                InputStream is = new ProgressInputStream(bis, listener, orgFile);

                                // && short-circuits, so if the folder change fails, storeFile is
                                // skipped and stored is false. The file is stored under its own
                                // name in the new working directory.
                                boolean stored = mFTPUtil.getFtpClient().changeWorkingDirectory(tarServerFolder.getPath())
                                        && mFTPUtil.getFtpClient().storeFile(orgFile.getName(), is);

                                bis.close();

                                // Each file leaves the shared client's working directory at "/"
                                // again.
                                mFTPUtil.getFtpClient().changeWorkingDirectory("/");

                                // Same cut rule: the source is removed only after the store
                                // succeeded and the task was not cancelled.
                                if (isCut && stored && !subscriber.isUnsubscribed()) {
                                    LogUtil.d(TAG, "剪切，删除源文件:\n" + orgFile.getAbsolutePath());
                                    orgFile.delete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Nothing is deleted on the server here; a cancel only completes
                                // the subscriber.
                                if (subscriber.isUnsubscribed()) {
                                    LogUtil.d(TAG, "任务被取消，删除未完成目标文件");
                                    runOnUiThread(mCompleteCancelled);
                                }
                            }
                        }
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        if (!mTransferDialog.isShowing()) {
                            mTransferDialog.show();
                        }
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * server->local
     */
    private void pasteServerFiles2Files(final List<ServerFile> serverFileList, final File tarRootFolder,
                                        final boolean isCut) {
        // Server-to-local entry point. It needs authentication, and mDeviceMode selects the
        // protocol.
        if (!beAuthed) {
            T.showShort(R.string.error_notauth);
            // Reset for the same reason as in uploadFiles, because the TransferTaskEvent handler
            // already set the flag.
            isTasking = false;
            return;
        }

        if (mDeviceMode == MODE_DEVICE_SMB) {
            pasteSmbFiles2Files(serverFileList, tarRootFolder, isCut);
        } else if (mDeviceMode == MODE_DEVICE_FTP) {
            pasteFTPFiles2Files(serverFileList, tarRootFolder, isCut);
        }
    }

    /**
     * SMB-to-local download. listServerFiles creates the local folders and yields the files, and
     * each file is read with SmbFileInputStream into a local file, following the same chunk,
     * throttle, cancel and cut rules as the local copy.
     */
    private void pasteSmbFiles2Files(final List<ServerFile> serverFileList, final File tarRootFolder,
                                     final boolean isCut) {

        initSubscriber();
        final ProgressEvent pInfo = new ProgressEvent(0, "", "");
        Observable.from(serverFileList)
                .flatMap(new Func1<ServerFile, Observable<ServerFile2FileTransferInfo>>() {
                    @Override
                    public Observable<ServerFile2FileTransferInfo> call(ServerFile serverFile) {
                        LogUtil.v(TAG, serverFile.getPath());
                        return listServerFiles(serverFile, tarRootFolder);
                    }
                })
                .map(new Func1<ServerFile2FileTransferInfo, ProgressEvent>() {
                    @Override
                    public ProgressEvent call(ServerFile2FileTransferInfo fileTransferInfo) {
                        // A null info yields null, which onNext only logs.
                        if (null == fileTransferInfo) return null;

                        ServerFile orgServerFile = fileTransferInfo.getOrgServerFile();
                        File tarFolder = fileTransferInfo.getTarFolder();
                        LogUtil.d(TAG, "开始传输文件:\n" + orgServerFile.getPath());
                        pInfo.setOrgPath(orgServerFile.getPath());
                        pInfo.setTargetPath(tarFolder.getPath());
                        EventBus.getDefault().post(pInfo);

                        File tarFile = new File(tarFolder, orgServerFile.getName());
                        try {
                            if (tarFile.exists()) {
                                // The unique-name lookup sits inside the try here, so a failure
                                // there is caught along with the rest.
                                tarFile = FileUtils.getUniqueFile(tarFile, 1);
                            }
                            long orgLength = orgServerFile.length();
                            long startTime = System.currentTimeMillis();
                            long total = 0;

                            InputStream is = new SmbFileInputStream(orgServerFile.getSmbFile());
                            FileOutputStream fos = new FileOutputStream(tarFile);

                            byte[] buf = new byte[40960];
                            int len;
                            while ((len = is.read(buf)) != -1) {
                                if (subscriber.isUnsubscribed()) {
                                    LogUtil.d(TAG, String.format("任务被取消，当前源文件路径：%s", orgServerFile.getPath()));
                                    break;
                                }

                                total += len;
                                fos.write(buf, 0, len);

                                long endTime = System.currentTimeMillis();
                                if (endTime - startTime > 500) {
                                    startTime = endTime;
                                    // Percent is the bytes written so far over the server-reported
                                    // length, computed in long before the int cast.
                                    int percent = (int) (total * 100 / orgLength);
                                    pInfo.setProgress(percent);
                                    EventBus.getDefault().post(pInfo);
                                }
                            }
                            is.close();
                            fos.close();
                            if (isCut && !subscriber.isUnsubscribed()) {
                                LogUtil.d(TAG, "剪切，删除源文件:\n" + orgServerFile.getPath());
                                // For a cut, the server source is deleted only after a full,
                                // uncancelled read.
                                orgServerFile.delete();
                            }
                        } catch (Exception e) {
                            // Failures are printed, and the task moves on to the next file.
                            e.printStackTrace();
                        } finally {
                            if (subscriber.isUnsubscribed()) {
                                LogUtil.d(TAG, String.format("任务被取消，删除未完成目标文件：%s", tarFile.getPath()));
                                tarFile.delete();
                                runOnUiThread(mCompleteCancelled);
                            }
                        }
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        if (!mTransferDialog.isShowing()) {
                            mTransferDialog.show();
                        }
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
        ;
    }

    /**
     * FTP-to-local download. retrieveFile writes into a ProgressFileOutputStream that is given the
     * expected size and reports percent through the listener.
     */
    private void pasteFTPFiles2Files(final List<ServerFile> serverFileList, final File tarRootFolder,
                                     final boolean isCut) {
        initSubscriber();
        final ProgressEvent pInfo = new ProgressEvent(0, "", "");

        final UploadToFTPListener listener = new UploadToFTPListener() {
            @Override
            public void onUploadProgress(long percent) {
                pInfo.setProgress((int) percent);
                EventBus.getDefault().post(pInfo);
            }
        };

        Observable.from(serverFileList)
                .flatMap(new Func1<ServerFile, Observable<ServerFile2FileTransferInfo>>() {
                    @Override
                    public Observable<ServerFile2FileTransferInfo> call(ServerFile serverFile) {
                        LogUtil.v(TAG, serverFile.getPath());
                        return listServerFiles(serverFile, tarRootFolder);
                    }
                })
                .map(new Func1<ServerFile2FileTransferInfo, ProgressEvent>() {
                    @Override
                    public ProgressEvent call(ServerFile2FileTransferInfo fileTransferInfo) {
                        if (null == fileTransferInfo) return null;

                        ServerFile orgServerFile = fileTransferInfo.getOrgServerFile();
                        File tarFolder = fileTransferInfo.getTarFolder();
                        LogUtil.d(TAG, "开始传输文件:\n" + orgServerFile.getPath());
                        pInfo.setOrgPath(orgServerFile.getPath());
                        pInfo.setTargetPath(tarFolder.getPath());
                        EventBus.getDefault().post(pInfo);

                        File tarFile = new File(tarFolder, orgServerFile.getName());

                        try {
                            if (tarFile.exists()) {
                                tarFile = FileUtils.getUniqueFile(tarFile, 1);
                            }

                            // getSize supplies the length against which the stream measures
                            // progress.
                            ProgressFileOutputStream os = new ProgressFileOutputStream(tarFile, orgServerFile.getSize(), listener);
                            // Retrieves by the source's full path, so the working directory is not
                            // changed here.
                            boolean retrieved = mFTPUtil.getFtpClient().retrieveFile(orgServerFile.getPath(), os);

                            os.close();

                            // The source is deleted only if retrieveFile reported success and no
                            // cancel came.
                            if (isCut && retrieved && !subscriber.isUnsubscribed()) {
                                LogUtil.d(TAG, "剪切，删除源文件:\n" + orgServerFile.getPath());
                                orgServerFile.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // On cancel, the local target is removed and the subscriber is
                            // completed from the main thread.
                            if (subscriber.isUnsubscribed()) {
                                LogUtil.d(TAG, String.format("任务被取消，删除未完成目标文件：%s", tarFile.getPath()));
                                tarFile.delete();
                                runOnUiThread(mCompleteCancelled);
                            }
                        }
                        return null;
                    }

                })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        if (!mTransferDialog.isShowing()) {
                            mTransferDialog.show();
                        }
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
        ;
    }

    /**
     * SMB-to-SMB copy within the server. Each file is streamed from SmbFileInputStream to
     * SmbFileOutputStream through this app, with the local copy's chunk, throttle and cut rules;
     * the target folders come from listServerFiles.
     */
    private void pasteSmbFilesToSmbFiles(final List<ServerFile> serverFileList, final ServerFile tarRootFolder,
                                         final boolean isCut) {

        final ProgressEvent pInfo = new ProgressEvent(0, "", "");
        // The order relative to pInfo does not matter, because subscribe(subscriber) below reads
        // the new value.
        initSubscriber();
        Observable.from(serverFileList)
                .flatMap(new Func1<ServerFile, Observable<ServerFileTransferInfo>>() {
                    @Override
                    public Observable<ServerFileTransferInfo> call(ServerFile serverFile) {
                        return listServerFiles(serverFile, tarRootFolder);
                    }
                })
                .map(new Func1<ServerFileTransferInfo, ProgressEvent>() {
                    @Override
                    public ProgressEvent call(ServerFileTransferInfo serverFileTransferInfo) {
                        if (null == serverFileTransferInfo) return null;

                        ServerFile orgServerFile = serverFileTransferInfo.getOrgServerFile();
                        ServerFile tarServerFolder = serverFileTransferInfo.getTarServerFolder();
                        pInfo.setOrgPath(orgServerFile.getPath());
                        pInfo.setTargetPath(tarServerFolder.getPath());
                        EventBus.getDefault().post(pInfo);

                        LogUtil.d(TAG, "开始传输文件:\n" + orgServerFile.getPath());
                        ServerFile tarServerFile = null;
                        try {
                            tarServerFile = new ServerFile(tarServerFolder, orgServerFile.getName());
                            if (tarServerFile.exists()) {
                                // On a name clash, getUniqueServerFile picks another name in the
                                // same target folder.
                                tarServerFile = FileUtils.getUniqueServerFile(tarServerFile, 1, tarServerFolder);
                            }

                            long orgLength = orgServerFile.length();
                            long startTime = System.currentTimeMillis();
                            long total = 0;

                            InputStream is = new SmbFileInputStream(orgServerFile.getSmbFile());
                            SmbFileOutputStream sfos = new SmbFileOutputStream(tarServerFile.getSmbFile());
                            byte[] buf = new byte[40960];
                            int len;

                            while ((len = is.read(buf)) != -1) {
                                if (subscriber.isUnsubscribed()) {
                                    LogUtil.d(TAG, String.format("任务被取消，当前源文件路径：%s", orgServerFile.getPath()));
                                    break;
                                }
                                total += len;
                                sfos.write(buf, 0, len);

                                long endTime = System.currentTimeMillis();
                                if (endTime - startTime > 500) {
                                    startTime = endTime;
                                    int percent = (int) (total * 100 / orgLength);
                                    pInfo.setProgress(percent);
                                    EventBus.getDefault().post(pInfo);
                                }
                            }
                            is.close();
                            sfos.close();

                            if (isCut && !subscriber.isUnsubscribed()) {
                                LogUtil.d(TAG, "剪切，删除源文件:\n" + orgServerFile.getPath());
                                orgServerFile.delete();
                            }
                        } catch (IOException e) {
                            // Only IOException is handled here, and the partial target is removed
                            // if one was created.
                            LogUtil.e(TAG, "复制文件出错:\n" + e.toString());

                            if (null != tarServerFile) {
                                try {
                                    if (tarServerFile.exists()) {
                                        tarServerFile.delete();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } finally {
                            // On cancel, the partial target is deleted and the subscriber is
                            // completed from the main thread.
                            if (subscriber.isUnsubscribed()) {
                                LogUtil.d(TAG, String.format("任务被取消，删除未完成目标文件：%s", tarServerFile.getPath()));
                                try {
                                    tarServerFile.delete();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                runOnUiThread(mCompleteCancelled);
                            }
                        }
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        // initTransferDialog does nothing once the dialog exists; it is called
                        // here before show.
                        initTransferDialog();
                        if (!mTransferDialog.isShowing()) {
                            mTransferDialog.show();
                        }
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * FTP-to-FTP copy over one client. Each file is first downloaded whole into memory and then
     * uploaded from that byte array to the target folder, so memory use grows with the largest
     * file. Progress covers only the upload half and is reported by ProgressByteArrayInputStream.
     */
    private void pasteFTPFilesToFTPFiles(final List<ServerFile> serverFileList, final ServerFile tarRootFolder,
                                         final boolean isCut) {
        initSubscriber();
        final ProgressEvent pInfo = new ProgressEvent(0, "", "");

        final UploadToFTPListener listener = new UploadToFTPListener() {
            @Override
            public void onUploadProgress(long percent) {
                pInfo.setProgress((int) percent);
                EventBus.getDefault().post(pInfo);
            }
        };

        Observable.from(serverFileList)
                .flatMap(new Func1<ServerFile, Observable<ServerFileTransferInfo>>() {
                    @Override
                    public Observable<ServerFileTransferInfo> call(ServerFile serverFile) {
                        return listServerFiles(serverFile, tarRootFolder);
                    }
                })
                .map(new Func1<ServerFileTransferInfo, ProgressEvent>() {
                    @Override
                    public ProgressEvent call(ServerFileTransferInfo serverFileTransferInfo) {
                        if (null == serverFileTransferInfo) return null;

                        ServerFile orgServerFile = serverFileTransferInfo.getOrgServerFile();
                        ServerFile tarServerFolder = serverFileTransferInfo.getTarServerFolder();
                        pInfo.setOrgPath(orgServerFile.getPath());
                        // No event is posted before the transfer here, so the first update comes
                        // from the listener.
                        pInfo.setTargetPath(tarServerFolder.getPath());

                        LogUtil.d(TAG, "开始传输文件:\n" + orgServerFile.getPath());
                        try {
                            ByteArrayOutputStream bao = new ByteArrayOutputStream();
                            boolean copied = mFTPUtil.getFtpClient().retrieveFile(orgServerFile.getPath(), bao);

                            InputStream is = new ProgressByteArrayInputStream(bao.toByteArray(), listener, orgServerFile.getFTPFile());
                            // Short-circuits: a failed retrieve or folder change skips the store
                            // and leaves copied false, which also keeps the source on a cut.
                            copied = copied && mFTPUtil.getFtpClient().changeWorkingDirectory(tarServerFolder.getPath())
                                    && mFTPUtil.getFtpClient().storeFile(orgServerFile.getName(), is);
                            // Returns the shared client to "/" after each file.
                            mFTPUtil.getFtpClient().changeWorkingDirectory("/");

                            is.close();
                            bao.close();

                            if (isCut && copied && !subscriber.isUnsubscribed()) {
                                LogUtil.d(TAG, "剪切，删除源文件:\n" + orgServerFile.getPath());
                                orgServerFile.delete();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // A cancel removes nothing on the server and only completes the
                            // subscriber.
                            if (subscriber.isUnsubscribed()) {
                                LogUtil.d(TAG, "任务被取消，删除未完成目标文件");
                                runOnUiThread(mCompleteCancelled);
                            }
                        }
                        return null;
                    }

                })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        initTransferDialog();
                        if (!mTransferDialog.isShowing()) {
                            mTransferDialog.show();
                        }
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Walks a server item depth-first for a download. A folder gets a local counterpart made at
     * once and is recursed into, and a file becomes one ServerFile2FileTransferInfo. Folders that
     * already exist locally are reused, so downloaded contents merge into them.
     */
    private Observable<ServerFile2FileTransferInfo> listServerFiles(ServerFile serverFile, File tarFolder) {
        if (serverFile.isDirectory()) {
            final File tarSubFolder = new File(tarFolder, serverFile.getName());
            LogUtil.d(TAG, "这是一个文件夹，直接创建文件夹:" + serverFile.getName());
            if (!tarSubFolder.exists()) {
                tarSubFolder.mkdirs();
            }
            return Observable.from(serverFile.listServerFiles())
                    .flatMap(new Func1<ServerFile, Observable<ServerFile2FileTransferInfo>>() {
                        @Override
                        public Observable<ServerFile2FileTransferInfo> call(ServerFile serverFile) {
                            return listServerFiles(serverFile, tarSubFolder);
                        }
                    });
        } else {
            ServerFile2FileTransferInfo serverFileTransferInfo = new ServerFile2FileTransferInfo();
            serverFileTransferInfo.setOrgServerFile(serverFile);
            serverFileTransferInfo.setTarFolder(tarFolder);
            return Observable.just(serverFileTransferInfo);
        }
    }

    /**
     * Server-to-server walk. New folders get a trailing "/" as in the upload walk. A caught
     * exception ends the walk with that error.
     */
    private Observable<ServerFileTransferInfo> listServerFiles(ServerFile serverFile, ServerFile tarFolder) {
        try {
            if (serverFile.isDirectory()) {
                final ServerFile tarSubFolder = new ServerFile(tarFolder, serverFile.getName() + "/");
                LogUtil.d(TAG, "这是一个文件夹，直接创建文件夹:" + serverFile.getName());
                // Existing server folders are reused, and only missing ones are created.
                if (!tarSubFolder.exists()) {
                    tarSubFolder.mkdirs();
                }
                return Observable.from(serverFile.listServerFiles())
                        .flatMap(new Func1<ServerFile, Observable<ServerFileTransferInfo>>() {
                            @Override
                            public Observable<ServerFileTransferInfo> call(ServerFile serverFile) {
                                return listServerFiles(serverFile, tarSubFolder);
                            }
                        });
            } else {
                ServerFileTransferInfo serverFileTransferInfo = new ServerFileTransferInfo();
                serverFileTransferInfo.setOrgServerFile(serverFile);
                serverFileTransferInfo.setTarServerFolder(tarFolder);
                return Observable.just(serverFileTransferInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Observable.error(e);
        }
    }

    /**
     * Progress callback shared by the FTP paths, for uploads and downloads alike; the percent
     * arrives as a long, and each implementation here casts it to int.
     */
    public interface UploadToFTPListener {
        void onUploadProgress(long percent);
    }
}
