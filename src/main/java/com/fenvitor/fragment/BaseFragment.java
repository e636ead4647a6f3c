/*
 * Shared base for the file-browsing fragments: it keeps the selected local and server files, the
 * create and rename dialogs with their name fields, and the selection listener, and it turns the
 * title bar's right icon into a popup menu. Each menu item first dismisses the popup, then runs
 * its action: create a folder, refresh, switch between list and grid, or start the settings, help
 * or download activity. The file operations at the bottom are empty here, so a subclass that does
 * not override one gets a no-op.
 */
package com.fenvitor.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.fenvitor.R;
import com.fenvitor.activity.DownloadManageActivity;
import com.fenvitor.activity.HelpActivity;
import com.fenvitor.activity.SettingsActivity;
import com.fenvitor.interfaces.OnSelectedFileChangedListener;
import com.fenvitor.model.ServerFile;
import com.fenvitor.utils.SPUtils;
import com.fenvitor.utils.Util;

import java.io.File;
import java.util.List;

public class BaseFragment extends SimpleFragment {
    /**
     * Static, so one value is shared by every fragment instance rather than held per fragment.
     */
    public static int mActionMode;
    protected static final String ARG_LOCLIST = "param_loclist";
    protected static final String ARG_SERVERLIST = "arg_serverlist";
    protected OnSelectedFileChangedListener mListener;
    protected EditText d_rn_filename;
    protected EditText d_cn_filename;

    protected Dialog mCreateDialog;
    protected Dialog mRenameDialog;
    protected List<File> mSelectedLocFileList;
    protected List<ServerFile> mSelectedServerFiles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initTitlebar() {
        super.initTitlebar();
        titlebar_ricon.setVisibility(View.VISIBLE);
        titlebar_ricon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu();
            }
        });
    }


    /**
     * Builds a new 180dp-wide popup on every call, so each click listener captures this popup
     * instance; only one of the list and grid entries is made visible, chosen from the stored
     * view-mode setting.
     */
    protected void showMenu() {
        View root = View.inflate(getActivity(), R.layout.pop_menu, null);
        int width = Util.dp2px(getActivity(), 180);
        final PopupWindow popupWindow = new PopupWindow(root, width, ViewGroup.LayoutParams.WRAP_CONTENT);

        root.findViewById(R.id.menu_create_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                createNewFolder();
            }
        });

        root.findViewById(R.id.menu_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                refresh();
            }
        });
        final SPUtils spUtils = new SPUtils(getActivity());
        // When grid is the stored mode only the list entry is shown, and its click writes
        // grid=false before calling switchViewMode; the else branch mirrors this for grid.
        if (spUtils.isGrid()) {
            root.findViewById(R.id.menu_listview).setVisibility(View.VISIBLE);
            root.findViewById(R.id.menu_listview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    spUtils.setGrid(false);
                    switchViewMode();
                }
            });
        } else {
            root.findViewById(R.id.menu_gridview).setVisibility(View.VISIBLE);
            root.findViewById(R.id.menu_gridview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    spUtils.setGrid(true);
                    switchViewMode();
                }
            });
        }


        root.findViewById(R.id.menu_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
            }
        });

        root.findViewById(R.id.menu_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);

            }
        });

        root.findViewById(R.id.menu_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                Intent intent = new Intent(getActivity(), DownloadManageActivity.class);
                startActivity(intent);
            }
        });


        // 设置弹窗是否可以点击
        popupWindow.setFocusable(true);
        // Together with focusable, this lets the popup be closed by touching outside it, which
        // also runs the dismiss listener set below.
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        // 设置背景颜色
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));

        popupWindow.setAnimationStyle(R.style.menu_animation);

        //当弹出PopupWindow时，背景变半透明
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        // Dims the whole activity window to 30% opacity while the popup is open; the dismiss
        // listener sets alpha back to 1, so any way of dismissing the popup also undoes the
        // dimming.
        params.alpha = 0.3f;
        getActivity().getWindow().setAttributes(params);
        popupWindow.showAsDropDown(titlebar_ricon);

        //当PopupWindow消失时，背景恢复不透明
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Reads the window attributes again instead of reusing the params captured when
                // showing, then writes alpha 1 back.
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                params.alpha = 1f;
                getActivity().getWindow().setAttributes(params);
            }
        });
    }

    /**
     * Empty hooks at this level; calling one on a subclass that does not override it does nothing.
     */
    public void renameFile() {

    }

    public void pasteFile() {

    }

    public void deleteFile() {

    }

    public void shareFile() {

    }

    /**
     * mode and path are accepted but ignored at this level.
     */
    protected void loadFiles(int mode, String path) {
    }

    protected void createNewFolder() {
    }

    public void selectAll() {
    }

    public void openOrDownloadFile(ServerFile sf) {

    }

}
