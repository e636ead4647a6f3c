/*
 * Holds the background, icon and name views of one file row or grid cell. It forwards taps and
 * long presses to a shared listener together with the holder's current adapter position.
 */
package com.fenvitor.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvitor.R;

/**
 * 创建布局所有组件的holder对象
 * 批量设置点击事件，使用接口回调事件监听，在外部activity中实现
 */
public class FileViewHolder extends RecyclerView.ViewHolder {
    /**
     * 文件布局中的行和网格条目图标，文件名
     */
    public View file_item;
    public ImageView file_icon;
    public TextView file_name;

    //监听器
    private FileClickListener mListener;

    public FileViewHolder(View itemView, FileClickListener listener) {
        super(itemView);
        //设置单击监听
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap callback runs 200 ms later, so the listener gets the position at that
                // moment, which can be NO_POSITION (-1) if the item was removed in between.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListener.OnItemClickListener(FileViewHolder.this,getAdapterPosition());
                    }
                },200);
            }
        });
        //设置长按监听
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so no ordinary click follows it.
                mListener.OnItemLongClickListener(FileViewHolder.this,getAdapterPosition());
                return true;
            }
        });

        file_item = itemView.findViewById(R.id.file_item);
        file_icon = itemView.findViewById(R.id.file_icon);
        file_name = itemView.findViewById(R.id.file_name);

        // This is assigned after the handlers are attached, which works because they read the
        // field only when an event arrives.
        mListener = listener;
    }
}
