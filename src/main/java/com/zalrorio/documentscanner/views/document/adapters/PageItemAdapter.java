/*
 * Shows a document's pages in a grid, each cell with its image, name, one-based number and an
 * optional note icon that toggles the note text. A long press switches the whole adapter into
 * selecting mode, marks that page and redraws every cell so the checkboxes appear. In that mode a
 * tap toggles the page's checkbox, whose listener writes the page's selected flag; outside it, a
 * tap is reported as a plain page click. The selecting-mode flag is shared by all cells and read
 * at bind and click time.
 */
package com.zalrorio.documentscanner.views.document.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.viewcallbacks.document.PageItem;

import java.util.List;

public class PageItemAdapter extends RecyclerView.Adapter<PageItemAdapter.PageItemViewHolder> {

    private final List<PageItem> listDoc;
    public PageItemListEventListener listener;
    /**
     * Read both when binding and inside click handlers, so changing it affects existing rows only
     * after they are rebound.
     */
    public boolean selectingMode;
    private final Context context;

    public PageItemAdapter(Context context, List<PageItem> listPage, PageItemListEventListener listener) {
        this.context = context;
        this.listDoc = listPage;
        this.listener = listener;
    }

    @NonNull
    @Override
    public PageItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_page_grid, parent, false);
        return new PageItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PageItemViewHolder pageItemViewHolder, int position) {
        pageItemViewHolder.item = listDoc.get(position);
        bindView(pageItemViewHolder);
    }

    private void bindView(final PageItemViewHolder pageItemViewHolder) {
        pageItemViewHolder.pageName.setText(pageItemViewHolder.item.getPage().getName());
        // The number shown is the adapter position plus one, so the first page shows 1.
        pageItemViewHolder.pageNumber.setText(String.valueOf(pageItemViewHolder.getAdapterPosition() + 1));

        // Outside selecting mode the checkbox is GONE, so the box cannot be tapped, and row taps
        // do not toggle it.
        if (selectingMode) {
            pageItemViewHolder.checkBox.setVisibility(View.VISIBLE);
            pageItemViewHolder.checkBox.setChecked(pageItemViewHolder.item.isSelected());
            pageItemViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    pageItemViewHolder.item.setSelected(isChecked);
                }
            });
        }
        else pageItemViewHolder.checkBox.setVisibility(View.GONE);

        // Only a non-empty note shows the icon, and tapping the icon flips the note text between
        // VISIBLE and INVISIBLE. The empty case hides both and clears the text.
        if (!pageItemViewHolder.item.getPage().getNote().isEmpty()) {
            pageItemViewHolder.textNote.setText(pageItemViewHolder.item.getPage().getNote());
            pageItemViewHolder.note.setVisibility(View.VISIBLE);
            pageItemViewHolder.note.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pageItemViewHolder.textNote.setVisibility(pageItemViewHolder.textNote.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                }
            });
        }
        else {
            pageItemViewHolder.textNote.setText("");
            pageItemViewHolder.textNote.setVisibility(View.INVISIBLE);
            pageItemViewHolder.note.setVisibility(View.GONE);
        }

        // Glide's disk cache is skipped for this load, so the image comes from the file at the
        // mixed image path rather than from a disk-cached copy.
        Glide.with(context).load(pageItemViewHolder.item.getPage().getMixedImagePath()).diskCacheStrategy(DiskCacheStrategy.NONE).into(pageItemViewHolder.image);

        pageItemViewHolder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only the first long press enters selecting mode; later long presses are consumed
                // without changing anything.
                if (!selectingMode) {
                    selectingMode = true;
                    pageItemViewHolder.item.setSelected(true);
                    if (listener != null) {
                        // The listener hears the mode change before the selection. Then
                        // notifyDataSetChanged rebinds every cell so all the checkboxes show.
                        listener.onDocumentSelectingModeToggled(selectingMode);
                        listener.onDocumentItemSelect(pageItemViewHolder.item, pageItemViewHolder.getAdapterPosition());
                    }
                    PageItemAdapter.this.notifyDataSetChanged();
                }
                // Returning true consumes the long press so the click listener does not also fire.
                return true;
            }
        });

        pageItemViewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectingMode) {
                    // The checkbox listener sets the item's selected flag, so the listener call
                    // below sees the new state.
                    pageItemViewHolder.checkBox.setChecked(!pageItemViewHolder.checkBox.isChecked());
                    if (listener != null) listener.onDocumentItemSelect(pageItemViewHolder.item, pageItemViewHolder.getAdapterPosition());
                }
                else {
                    if (listener != null) listener.onDocumentItemClick(pageItemViewHolder.item, pageItemViewHolder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return listDoc.size();
    }

    public boolean isSelectingMode() {
        return selectingMode;
    }

    /**
     * Only stores the flag. Call notifyDataSetChanged afterwards so the cells show or hide their
     * checkboxes.
     */
    public void setSelectingMode(boolean selectingMode) {
        this.selectingMode = selectingMode;
    }

    public interface PageItemListEventListener {
        void onDocumentItemSelect(PageItem page, int position);
        void onDocumentItemClick(PageItem page, int position);
        void onDocumentSelectingModeToggled(boolean selectingMode);
    }

    static class PageItemViewHolder extends RecyclerView.ViewHolder {
        View view;
        PageItem item;
        ImageView image;
        ImageView note;
        AppCompatCheckBox checkBox;
        TextView pageName;
        TextView pageNumber;
        TextView textNote;

        PageItemViewHolder(View view) {
            super(view);
            this.view = view;
            checkBox = (AppCompatCheckBox) this.view.findViewById(R.id.doc_view_list_page_item_checkbox);
            image = (ImageView)this.view.findViewById(R.id.doc_view_list_page_item_image);
            note = (ImageView)this.view.findViewById(R.id.doc_view_list_page_item_note);
            pageName = (TextView)this.view.findViewById(R.id.doc_view_list_page_item_page_name);
            pageNumber = (TextView)this.view.findViewById(R.id.doc_view_list_page_item_page_number);
            textNote = (TextView)this.view.findViewById(R.id.doc_view_list_page_item_text_note);
        }
    }

}
