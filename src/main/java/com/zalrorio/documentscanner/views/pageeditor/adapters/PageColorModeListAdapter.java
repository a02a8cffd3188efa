/*
 * Lists page colour-mode choices as tiles, each with a preview bitmap and a title, and highlights
 * the items whose selected flag is set. Clicks are only reported through OnItemListener with the
 * tapped item. The adapter never changes selection itself, so whoever handles the click has to
 * update the PageColorModeItem flags and notify the adapter for the highlight to move.
 */
package com.zalrorio.documentscanner.views.pageeditor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PageColorModeItem;

import java.util.List;

public class PageColorModeListAdapter extends RecyclerView.Adapter<PageColorModeListAdapter.ItemViewHolder> {

    private final List<PageColorModeItem> mDataset;
    private final Context mContext;
    /**
     * Created once from the context in the constructor, so each onCreateViewHolder call reuses it.
     */
    private LayoutInflater mInflater;
    /**
     * May be null, in which case clicks are ignored. It is set through setOnItemListener, or
     * directly since the field is public.
     */
    public OnItemListener mOnItemListener;

    public PageColorModeListAdapter(Context context, List<PageColorModeItem> list) {
        mDataset = list;
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }


    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.item_page_color_mode, parent, false);

        // Replaces the params that came from inflation, so each tile sizes to its content in both
        // directions.
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ItemViewHolder vh = new ItemViewHolder(view);
        view.setLayoutParams(layoutParams);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        final PageColorModeItem pageColorModeItem = mDataset.get(position);
        holder.mPreviewImage.setImageBitmap(pageColorModeItem.getBitmap());
        holder.mTitle.setText(pageColorModeItem.getTitle());

        // Both branches reset the title colour and the border. This is needed because a recycled
        // holder may still show another item's selected styling.
        if (pageColorModeItem.isSelected()) {
            holder.mTitle.setTextColor(Color.parseColor("#FFFFFF"));
            holder.mPreviewImageBorderView.setBackgroundColor(Color.parseColor("#FF6B03"));
        } else {
            holder.mTitle.setTextColor(Color.parseColor("#AAAAAA"));
            // Clearing the background hides the border container behind the preview.
            holder.mPreviewImageBorderView.setBackground(null);
        }

        // The listener field is read when the tap happens, not at bind time, so a listener set
        // after binding still receives clicks.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnItemListener != null){
                    mOnItemListener.onModeItemClicked(pageColorModeItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public void setOnItemListener(OnItemListener onModeItemListener){
        mOnItemListener = onModeItemListener;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        View mView;
        ImageView mPreviewImage;
        TextView mTitle;
        LinearLayout mPreviewImageBorderView;

        public ItemViewHolder(View v) {
            super(v);

            mPreviewImage = v.findViewById(R.id.item_page_color_mode_preview);
            mTitle = v.findViewById(R.id.item_page_color_mode_title_view);
            mPreviewImageBorderView = v.findViewById(R.id.item_page_color_mode_background_view);

            mView = v;
        }

    }

    public interface OnItemListener{
        void onModeItemClicked(PageColorModeItem pageColorModeItem);
    }

}
