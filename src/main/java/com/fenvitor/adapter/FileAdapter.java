/*
 * Binds File or ServerFile items into rows or grid cells in the same way as the favorites list,
 * but with a range check and a type check that return early and leave the holder unchanged. Only
 * images, not videos, get a loader address. Every non-folder entry first gets its file-type icon,
 * and the image request is made on top of it. The context, data list and selection list come from
 * the caller and are kept by reference.
 */
package com.fenvitor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.fenvitor.App;
import com.fenvitor.R;
import com.fenvitor.model.ServerFile;
import com.fenvitor.utils.FileUtils;

import java.io.File;
import java.util.List;

public class FileAdapter<T> extends BaseAdapter<FileViewHolder> {

    private List<T> mData;//数据源
    private List<T> mSelectedData;
    private Context mContext;

    public FileAdapter(Context context, List<T> data, List<T> selectedFiles, FileClickListener listener) {
        this.mContext = context;
        this.mData = data;
        this.mSelectedData = selectedFiles;
        this.mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        //如果position超过了范围
        if (position < 0 || position > mData.size() - 1) {
            // Guards against stale positions; with an empty list size-1 is -1, so every position
            // returns here.
            return;
        }
        String fileName="";
        boolean selected = false;
        boolean isFolder = true;
        String imageUrl = "";
        int drawableId = 0;

        //判断泛型，从而执行不同的逻辑
        if (mData.get(position) instanceof File) {
            File file = (File) mData.get(position);
            fileName = file.getName();
            selected = mSelectedData.contains(file);
            if (!file.isDirectory()) {
                isFolder = false;
                //非文件夹，生成文件图标
                drawableId = FileUtils.getIconByFileName(fileName);
                // Unlike the favorites list, videos do not match here and keep only their type
                // icon.
                if (FileUtils.getMIMEType(fileName).startsWith("image")) {
                    //本地图片路径
                    imageUrl = "file://" + file.getAbsolutePath();
                }
            } else {
                fileName = fileName + "/";
            }
        } else if(mData.get(position) instanceof ServerFile) {
            ServerFile file = (ServerFile) mData.get(position);
            fileName = file.getName();
            selected = mSelectedData.contains(file);
            if (!file.isDirectory()) {
                isFolder = false;
                //非文件夹，生成文件图标
                drawableId = FileUtils.getIconByFileName(fileName);
                if (FileUtils.getMIMEType(fileName).startsWith("image")) {
                    imageUrl = FileUtils.getHttpUrlByServerFile(file);
                }

            }
        }else {
            // Elements of any other type are skipped, so the recycled holder keeps what it showed
            // before.
            return;
        }
        // Removes the slash appended to folder names, so 'Photos/' becomes 'Photos' for the match
        // below.
        fileName = fileName.replace("/", "");
        holder.file_name.setText(fileName);
        holder.file_item.setSelected(selected);//设置选中背景
        App.getInstance().getImageLoader().displayImage(null,holder.file_icon);
        if (isFolder) {
            int res = R.mipmap.folder;
            if (TextUtils.equals(fileName, "Documents")) {
                res = R.mipmap.folder_documents;
            } else if (TextUtils.equals(fileName, "Photos")) {
                res = R.mipmap.folder_photos;
            } else if (TextUtils.equals(fileName, "Music")) {
                res = R.mipmap.folder_music;
            } else if (TextUtils.equals(fileName, "Videos")) {
                res = R.mipmap.folder_video;
            } else if (TextUtils.equals(fileName, "Tutorials"))
                res = R.mipmap.folder_tutorial;
            holder.file_icon.setImageResource(res);
        } else {
            // The type icon is set before the image request, so the view already holds it when the
            // loader is called.
            holder.file_icon.setImageResource(drawableId);
            if (!TextUtils.isEmpty(imageUrl)) {
                App.getInstance().getImageLoader().displayImage(imageUrl, holder.file_icon);
            }
        }

    }
}
