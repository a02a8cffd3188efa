/*
 * Lists every tag in the tag editor with its name and with edit and trash icons, and routes taps
 * on those three views to a single OnItemListener. Icons are hidden for tags that are not
 * editable. The tab name selected flag switches the name between white and light gray text. The
 * adapter never changes mDataset; each tap only reports the TagItem bound to that row. Editing,
 * deleting and refreshing are left to whoever holds the listener.
 */
package com.zalrorio.documentscanner.views.document.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.viewcallbacks.document.TagItem;

import java.util.List;

public class TaggerTagListAdapter extends RecyclerView.Adapter<TaggerTagListAdapter.ItemViewHolder> {
    private final List<TagItem> mDataset;
    private final Context mContext;
    private LayoutInflater mInflater;
    /**
     * Null until setOnItemListener is called; all three tap handlers do nothing while it is null.
     */
    public OnItemListener mOnItemListener;

    public TaggerTagListAdapter(Context context, List<TagItem> tagList) {
        mDataset = tagList;
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setOnItemListener(OnItemListener onItemListener) {
        mOnItemListener = onItemListener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_tag_editor_tag, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {

        final TagItem tagItem = mDataset.get(position);
        holder.tagNameView.setText(tagItem.getName());

        // INVISIBLE rather than GONE keeps the icons' space, so the row layout keeps the same
        // width whether or not the tag is editable.
        if (tagItem.editable) {
            holder.removeTagView.setVisibility(View.VISIBLE);
            holder.editTagView.setVisibility(View.VISIBLE);
        } else {
            holder.removeTagView.setVisibility(View.INVISIBLE);
            holder.editTagView.setVisibility(View.INVISIBLE);
        }

        // White marks a tag whose tab name is selected; the rest use light gray.
        if (tagItem.tabNameSelected) {
            holder.tagNameView.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            holder.tagNameView.setTextColor(Color.parseColor("#AAAAAA"));
        }

        // Each of the three handlers captures the TagItem bound here, so a rebound holder reports
        // its new row's tag, not the old one.
        holder.tagNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemListener != null) {
                    mOnItemListener.onClickTagName(tagItem);
                }
            }
        });

        holder.removeTagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemListener != null) {
                    mOnItemListener.onClickedRemoveTag(tagItem);
                }
            }
        });

        holder.editTagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemListener != null) {
                    mOnItemListener.onClickedEditTag(tagItem);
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
        ImageView editTagView;
        TextView tagNameView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            removeTagView = (ImageView) itemView.findViewById(R.id.tag_editor_iv_trash_view);
            tagNameView = (TextView) itemView.findViewById(R.id.tag_editor_tv_tag_name);
            editTagView = (ImageView) itemView.findViewById(R.id.tag_editor_iv_edit_view);
        }
    }

    /**
     * One callback per tappable view in a row: the name, the trash icon and the edit icon, each
     * given that row's TagItem.
     */
    public interface OnItemListener {
        void onClickTagName(TagItem item);
        void onClickedRemoveTag(TagItem item);
        void onClickedEditTag(TagItem item);
    }
}
