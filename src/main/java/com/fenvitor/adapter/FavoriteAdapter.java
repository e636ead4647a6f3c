/*
 * Binds a list of local java.io.File or ServerFile entries into file rows or grid cells and marks
 * the entries found in a shared selection list. For each position it works out a display name, a
 * selected flag and one icon source: a named or generic folder icon, an image address for the
 * app's image loader, or a file-type drawable. It then applies these to the holder. The data and
 * selection lists are kept by reference, so the caller changes them and notifies the adapter. The
 * listener reaches each holder through the base class.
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

public  class FavoriteAdapter<T> extends BaseAdapter<FileViewHolder> {
    /**
     * Elements are expected to be File or ServerFile; any element that is not a File is cast to
     * ServerFile.
     */
    private List<T> mData;//数据源
    /**
     * Selection is tested with contains, so it depends on the elements' equals.
     */
    private List<T> mSelectedData;

    public FavoriteAdapter(Context context, List<T> data, List<T> selectedFiles, FileClickListener listener) {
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
        String fileName = "";
        boolean selected = false;
        boolean isFolder = true;
        String imageUrl = "";
        int drawableId = 0;
        //File和ServerFile在逻辑中区分对待
        if (mData.get(position) instanceof File) {
            File file = (File) mData.get(position);
            fileName = file.getName();
            selected = mSelectedData.contains(file);
            if (!file.isDirectory()) {
                isFolder = false;
                String mimeType = FileUtils.getMIMEType(fileName);
                if (mimeType.startsWith("image") || mimeType.startsWith("video")) {
                    //本地图片路径
                    imageUrl = "file://" + file.getAbsolutePath();
                } else {
                    //文件图标
                    drawableId = FileUtils.getIconByFileName(fileName);
                }
            } else {
                fileName = fileName + "/";
            }
        } else {
            ServerFile file = (ServerFile) mData.get(position);
            fileName = file.getName();
            selected = mSelectedData.contains(file);
            if (!file.isDirectory()) {
                isFolder = false;
                String mimeType = FileUtils.getMIMEType(fileName);
                if (mimeType.startsWith("image")) {
                    imageUrl = FileUtils.getHttpUrlByServerFile(file);
                } else {
                    //文件图标
                    drawableId = FileUtils.getIconByFileName(fileName);
                }
            }
        }
        // Removes every slash, including the one appended to folders, so a local folder's 'Music/'
        // becomes 'Music' and can match the special folder names below.
        fileName = fileName.replace("/", "");
        holder.file_name.setText(fileName);
        holder.file_item.setSelected(selected);//设置选中背景
        App.getInstance().getImageLoader().displayImage("", holder.file_icon);
        if (isFolder) {
            int res = R.mipmap.folder;
            // Matching is exact and case-sensitive, and any other folder name keeps the generic
            // folder icon.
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
            // For image entries drawableId stays 0, so only the loader sets the icon; every other
            // file gets its type icon.
            if (!TextUtils.isEmpty(imageUrl)) {
                App.getInstance().getImageLoader().displayImage(imageUrl, holder.file_icon);
            } else {
                holder.file_icon.setImageResource(drawableId);
            }

        }
    }
}
