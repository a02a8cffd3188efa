/*
 * Shows the tags already chosen in the tag editor, each row with its name and a remove icon.
 * Tapping the icon passes that row's TagItem to the OnItemListener. The adapter never changes
 * mDataset itself; removing the tag and refreshing the list are left to whoever holds the
 * listener.
 */
package com.zalrorio.documentscanner.views.document.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.viewcallbacks.document.TagItem;

import java.util.List;

public class TaggerSelectedTagAdapter
        extends RecyclerView.Adapter<TaggerSelectedTagAdapter.ItemViewHolder> {
    private final List<TagItem> mDataset;
    private final Context mContext;
    private LayoutInflater mInflater;
    /**
     * Null until setOnItemListener is called; taps on remove icons are ignored while it is null.
     */
    public OnItemListener mOnItemListener;

    public TaggerSelectedTagAdapter(Context context, List<TagItem> tagList) {
        mDataset = tagList;
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setOnItemListener(OnItemListener onItemListener) {
        mOnItemListener = onItemListener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_tag_editor_selected_tag, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {

        final TagItem tagItem = mDataset.get(position);
        holder.tagNameView.setText(tagItem.getName());

        // The handler captures the tag bound at this position, so when the holder is rebound, the
        // new row's tag replaces it.
        holder.removeTagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemListener != null) {
                    mOnItemListener.onClickedRemoveSelectedTag(tagItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * RecyclerView item View holder
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView removeTagView;
        TextView tagNameView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            removeTagView = (ImageView) itemView.findViewById(R.id.tag_editor_selected_tag_item_iv_remove_view);
            tagNameView = (TextView) itemView.findViewById(R.id.tag_editor_selected_tag_item_tag_name_view);

        }
    }

    /**
     * Receives the TagItem whose remove icon was tapped; the list is still unchanged at that
     * point.
     */
    public interface OnItemListener {
        void onClickedRemoveSelectedTag(TagItem item);
    }
}
