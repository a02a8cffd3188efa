/*
 * Binds page items to grid cells that show a bitmap and a one-based page number. Drag moves and
 * swipe removals change the same list object the constructor received, so the caller's list
 * reflects them.
 */
package com.zalrorio.documentscanner.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;

import java.util.Collections;
import java.util.List;

class ImageDraggerAdapter extends RecyclerView.Adapter<ImageDraggerAdapter.ViewHolder> {
    /**
     * Public because ImageDraggerView reads it and replaces its contents directly.
     */
    public List<ImageDraggerView.Item> mItems;
    private Context context;

    public ImageDraggerAdapter(List<ImageDraggerView.Item> mItems, Context context) {
        this.mItems = mItems;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_page_dragger_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Shows the position plus one, so the first page reads 1.
        holder.textViewNumber.setText("" + (holder.getAdapterPosition() + 1));
        holder.imageView.setImageBitmap(mItems.get(position).getBitmap());
    }

    /**
     * Moves by adjacent swaps so the items in between shift by one: [A,B,C,D] with source 1 and
     * target 3 swaps (1,2) then (2,3), giving [A,C,D,B]. Only the move is notified, so the number
     * labels of the shifted cells are not rebound here.
     */
    public void onMove(int source, int target) {
        if (source < target) {
            for (int i = source; i < target; i++) {
                Collections.swap(mItems, i, i + 1);
            }
        } else {
            for (int i = source; i > target; i--) {
                Collections.swap(mItems, i, i - 1);
            }
        }

        notifyItemMoved(source, target);
    }

    /**
     * The direction is not used; the item at position is removed and later items move up.
     */
    public void swipe(int direction, int position) {
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView textViewNumber;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.item_page_dragger_item_view);
            textViewNumber = itemView.findViewById(R.id.item_page_dragger_item_number);
        }
    }
}
