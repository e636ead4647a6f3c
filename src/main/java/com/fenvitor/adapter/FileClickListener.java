/*
 * Callbacks a holder fires for taps and long presses on its item.
 */
package com.fenvitor.adapter;

public interface FileClickListener {
    public void OnItemClickListener(FileViewHolder holder, int position);

    public void OnItemLongClickListener(FileViewHolder holder, int position);
}
