/*
 * Shared RecyclerView adapter base that picks the item layout from a view mode and hands one click
 * listener to every holder it creates. Subclasses set the inflater and listener and supply the
 * item count and binding, since this base reports zero items and binds nothing.
 */
package com.fenvitor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvitor.R;

public class BaseAdapter<T> extends RecyclerView.Adapter<FileViewHolder> {

    //布局模式
    public static final int VIEWMODE_LIST = 0;
    public static final int VIEWMODE_GRID = 1;
    protected LayoutInflater mInflater;
    protected int mViewMode = VIEWMODE_LIST;//默认列表模式
    protected FileClickListener mListener;

    /**
     * Only holders created after the call get the new layout, because the layout is chosen in
     * onCreateViewHolder.
     */
    public void setViewMode(int mode){
        this.mViewMode=mode;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=null;
        if(mViewMode==VIEWMODE_LIST){
            view = mInflater.inflate(R.layout.file_list_atom, parent, false);
        }else if(mViewMode==VIEWMODE_GRID){
            view=mInflater.inflate(R.layout.file_grid_atom,parent,false);
        }
        return new FileViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
