/*
 * Shows document entries, folders and section headers in a RecyclerView, laid out as a grid or a
 * list, and drives a multi-select mode. onBindViewHolder picks header or item binding from the
 * entry, and bindView fills in text, preview and controls and wires clicks that go to the
 * listener. selectingMode is state shared by every row: a long press on a document turns it on,
 * and each bind reads it to swap the options button for a checkbox. Bound holders are remembered
 * so that updateUI can refresh just the lock icons without a full rebind.
 */
package com.zalrorio.documentscanner.views.common.adapters;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.presenters.document.DocumentListPresenter;
import com.zalrorio.documentscanner.utils.PreferencesHelper;
import com.zalrorio.documentscanner.utils.StringUtils;
import com.zalrorio.documentscanner.viewcallbacks.document.DocumentItem;

import java.util.ArrayList;
import java.util.List;

public class DocumentItemAdapter extends RecyclerView.Adapter<DocumentItemAdapter.DocumentItemViewHolder> {

    /**
     * View types returned by getItemViewType; headers get their own layout in both grid and list
     * mode.
     */
    public static final int VIEW_TYPE_GRID = 1;
    public static final int VIEW_TYPE_LINEAR = 2;
    public static final int VIEW_TYPE_HEADER = 3;
    private final Context context;
    private final List<DocumentItem> listDoc;
    /**
     * May be null; every click path checks it before calling.
     */
    public DocumentItemListEventListener listener;
    /**
     * Read on every bind, so setting it changes visible rows only once they are rebound, for
     * example after notifyDataSetChanged.
     */
    public boolean selectingMode;
    private boolean isGridView;
    /**
     * Decides whether rows show the created or the modified time; fixed for the adapter's
     * lifetime.
     */
    private DocumentListPresenter.SortType sortType;
    /**
     * Every holder bound so far, each listed once; updateUI walks it. Entries are only moved,
     * never dropped, so holders since recycled stay listed.
     */
    private List<DocumentItemViewHolder> documentItemViewHolders = new ArrayList<>();

    public DocumentItemAdapter(Context context, List<DocumentItem> listDoc, DocumentItemListEventListener listener, boolean grid) {
        this.context = context;
        this.listDoc = listDoc;
        this.listener = listener;
        this.isGridView = grid;
        // A stored name that matches no SortType constant makes valueOf throw
        // IllegalArgumentException.
        this.sortType = DocumentListPresenter.SortType.valueOf(PreferencesHelper.get().getString("KEY_SORT_TYPE", DocumentListPresenter.SortType.CREATED.name()));
    }

    @Override
    public DocumentItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This grid row is inflated on every call but returned only for the grid and default
        // cases.
        DocumentItemViewHolder documentItemViewHolder = new DocumentItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_document_grid, parent, false));
        switch (viewType) {
            case VIEW_TYPE_GRID:
                return documentItemViewHolder;
            case VIEW_TYPE_LINEAR:
                return new DocumentItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_document_linear, parent, false));
            case VIEW_TYPE_HEADER:
                return new DocumentItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_document_header, parent, false));
            default:
                return documentItemViewHolder;
        }
    }

    @Override
    public void onBindViewHolder(DocumentItemViewHolder viewHolder, int position) {
        // The bind position is stored so that lockDocIfLocked can look the entry up again later,
        // when updateUI calls it.
        viewHolder.item = listDoc.get(position);
        viewHolder.position = position;
        if(viewHolder.item.isHeader()) {
            bindHeader(viewHolder);
        } else {
            bindView(viewHolder);
        }
        // Removing before adding keeps a single entry per holder and moves it to the end.
        documentItemViewHolders.remove(viewHolder);
        documentItemViewHolders.add(viewHolder);
    }

    private void bindHeader(DocumentItemViewHolder viewHolder) {
        if(isGridView) {
            // The header is hidden rather than left out, so it still takes up an adapter position
            // in grid mode.
            viewHolder.view.setVisibility(View.GONE);
        } else {
            // A letter header takes priority; without one, the header's time is shown as a date.
            if (viewHolder.item.getHeaderChar() != null) {
                viewHolder.title.setText(viewHolder.item.getHeaderChar());
            } else {
                viewHolder.title.setText(StringUtils.toDateString(viewHolder.item.getHeaderTime()));
            }
        }
    }

    private void bindView(final DocumentItemViewHolder documentItemViewHolder) {
        documentItemViewHolder.title.setText(documentItemViewHolder.item.getName());
        // With sort type CREATED the row shows getCreatedTime; with any other sort type it shows
        // getModifiedTime.
        long itemTime = sortType == DocumentListPresenter.SortType.CREATED ? documentItemViewHolder.item.getCreatedTime()
                : documentItemViewHolder.item.getModifiedTime();
        // Linear rows show both date and hour; grid rows show only the date.
        documentItemViewHolder.date.setText(documentItemViewHolder.getItemViewType() == VIEW_TYPE_LINEAR ? StringUtils.toDateHourString(itemTime) : StringUtils.toDateString(itemTime));
        // Folders use the total string and documents the pages string; both are filled with
        // getCount.
        documentItemViewHolder.pages.setText(String.format(context.getString(documentItemViewHolder.item.isFolder() ? R.string.main_document_item_total : R.string.main_document_item_pages), documentItemViewHolder.item.getCount()));
        if (documentItemViewHolder.item.isFolder()) {
            // Linear rows get the small folder icon and grid rows the big one.
            documentItemViewHolder.image.setImageResource(documentItemViewHolder.getItemViewType() == VIEW_TYPE_LINEAR ? R.drawable.ic_folder : R.drawable.ic_folder_big);
            documentItemViewHolder.tags.setVisibility(View.INVISIBLE);
        } else {
            documentItemViewHolder.tags.setVisibility(View.VISIBLE);
            // The cast requires every non-folder entry to hold a Document. DiskCacheStrategy.NONE
            // keeps Glide from writing this preview to its disk cache.
            Glide.with(this.context)
                    .load(((Document) documentItemViewHolder.item.getDocument()).getPreviewPath())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(documentItemViewHolder.image);
        }

        if (selectingMode) {
            // Folders are disabled and get no checkbox, so in selecting mode only documents can be
            // picked.
            if (documentItemViewHolder.item.isFolder()) {
                documentItemViewHolder.view.setEnabled(false);
            } else {
                documentItemViewHolder.view.setEnabled(true);
            }
            documentItemViewHolder.options.setVisibility(View.INVISIBLE);
            documentItemViewHolder.checkBox.setVisibility(documentItemViewHolder.item.isFolder() ? View.GONE : View.VISIBLE);
            documentItemViewHolder.checkBox.setChecked(documentItemViewHolder.item.isSelected());
            // Only the checkbox writes the selection back to the item; a row click toggles the
            // checkbox so that it goes through this path.
            documentItemViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    documentItemViewHolder.item.setSelected(isChecked);
                }
            });
        } else {
            documentItemViewHolder.view.setEnabled(true);
            documentItemViewHolder.options.setVisibility(View.VISIBLE);
            documentItemViewHolder.checkBox.setVisibility(View.GONE);
        }

        // Only documents have their tag text set; the tags view of a folder was made invisible
        // above.
        if (documentItemViewHolder.item.isDocument()) {
            documentItemViewHolder.tags.setText(documentItemViewHolder.item.getTagsInline());
        }

        documentItemViewHolder.options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popMenu(documentItemViewHolder);
            }
        });

        documentItemViewHolder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Presses on entries that are not documents, or presses while already selecting,
                // are consumed and do nothing.
                if (!documentItemViewHolder.item.isDocument() || selectingMode) {
                    return true;
                }
                selectingMode = true;
                if (documentItemViewHolder.item.isDocument()) {
                    documentItemViewHolder.item.setSelected(true);
                }
                if (listener != null) {
                    listener.onDocumentSelectingModeToggled(selectingMode);
                    listener.onDocumentItemSelect(documentItemViewHolder.item, documentItemViewHolder.getAdapterPosition());
                }
                // Full refresh so that every visible row rebinds with checkboxes shown and options
                // hidden.
                notifyDataSetChanged();
                return true;
            }
        });

        documentItemViewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In selecting mode a click flips a document's checkbox and also reports a select
                // to the listener instead of a normal click.
                if (selectingMode) {
                    if (documentItemViewHolder.item.isDocument()) {
                        documentItemViewHolder.checkBox.setChecked(!documentItemViewHolder.checkBox.isChecked());
                    }
                    if (listener != null) {
                        listener.onDocumentItemSelect(documentItemViewHolder.item, documentItemViewHolder.getAdapterPosition());
                    }
                } else if (listener != null) {
                    listener.onDocumentItemClick(documentItemViewHolder.item, documentItemViewHolder.getAdapterPosition());
                }
            }
        });
        // Runs last so the lock icon reflects the entry as it is at bind time.
        lockDocIfLocked(documentItemViewHolder);
    }

    private void lockDocIfLocked(DocumentItemViewHolder documentItemViewHolder) {
      // Skips holders whose stored position is past the end because the list has shrunk since they
      // were bound; a null imageLock means the inflated layout has no lock view.
      if (documentItemViewHolder.position < listDoc.size()) {
        DocumentItem documentItem = listDoc.get(documentItemViewHolder.position);
        Object document = documentItem.getDocument();
        if (documentItemViewHolder.imageLock != null) {
          if (!(document instanceof Document)) {
            documentItemViewHolder.imageLock.setVisibility(View.GONE);
          } else {
            boolean isLocked = ((Document) document).isLocked();
            if (isLocked) {
              documentItemViewHolder.imageLock.setVisibility(View.VISIBLE);
            } else {
              documentItemViewHolder.imageLock.setVisibility(View.GONE);
            }
          }
        }
      }
    }

    public void popMenu(final DocumentItemViewHolder documentItemViewHolder) {
        // The menu resource depends on whether the entry is a folder; each action forwards the
        // entry and the holder's current adapter position, and the click counts as handled even
        // when there is no listener.
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(context, R.style.PopUp), documentItemViewHolder.options);
        popupMenu.inflate(documentItemViewHolder.item.isFolder() ? R.menu.doc_item_folder : R.menu.doc_item);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.doc_item_delete:
                        if (listener == null) {
                            break;
                        }
                        listener.onDocumentDeleteClick(documentItemViewHolder.item, documentItemViewHolder.getAdapterPosition());
                        break;
                    case R.id.doc_item_rename:
                        if (listener == null) {
                            break;
                        }
                        listener.onDocumentRenameClick(documentItemViewHolder.item, documentItemViewHolder.getAdapterPosition());
                        break;
                    case R.id.doc_item_share:
                        if (listener == null) {
                            break;
                        }
                        listener.onDocumentShareClick(documentItemViewHolder.item, documentItemViewHolder.getAdapterPosition());
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Refreshes only the lock icons on remembered holders, leaving text, images and listeners as
     * they are.
     */
    public void updateUI() {
        for(DocumentItemViewHolder item : documentItemViewHolders) {
              lockDocIfLocked(item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Header entries always get the header type, whatever the layout mode.
        if (listDoc.get(position).isHeader()) {
            return VIEW_TYPE_HEADER;
        }
        return isGridView ? VIEW_TYPE_GRID : VIEW_TYPE_LINEAR;
    }

    @Override
    public int getItemCount() {
        return listDoc.size();
    }

    public boolean isSelectingMode() {
        return this.selectingMode;
    }

    public void setSelectingMode(boolean selectingMode) {
        this.selectingMode = selectingMode;
    }

    /**
     * Positions passed in come from getAdapterPosition at click time, which is
     * RecyclerView.NO_POSITION (-1) if the row is being removed.
     */
    public interface DocumentItemListEventListener {
        void onDocumentItemClick(DocumentItem documentItem, int position);

        void onDocumentItemSelect(DocumentItem documentItem, int position);

        void onDocumentShareClick(DocumentItem documentItem, int position);

        void onDocumentRenameClick(DocumentItem documentItem, int position);

        void onDocumentDeleteClick(DocumentItem documentItem, int position);

        void onDocumentSelectingModeToggled(boolean selectingMode);
    }

    /**
     * A single holder type serves all three layouts, looking up views by ids that the layouts
     * share.
     */
    static class DocumentItemViewHolder extends RecyclerView.ViewHolder {

        DocumentItem item;
        View view;
        TextView date;
        ImageView image;
        ImageView imageLock;
        ImageView options;
        AppCompatCheckBox checkBox;
        TextView pages;
        TextView tags;
        TextView title;
        /**
         * Position at bind time; unlike getAdapterPosition, it is not updated when entries move.
         */
        int position;

        DocumentItemViewHolder(View view) {
            super(view);
            this.view = view;
            this.checkBox = this.view.findViewById(R.id.main_list_doc_item_checkbox);
            this.date = this.view.findViewById(R.id.main_list_doc_item_date);
            this.image = this.view.findViewById(R.id.main_list_doc_item_image);
            this.imageLock = this.view.findViewById(R.id.main_list_doc_item_lock_view);
            this.options = this.view.findViewById(R.id.main_list_doc_item_options);
            this.pages = this.view.findViewById(R.id.main_list_doc_item_text_pages);
            this.tags = this.view.findViewById(R.id.main_list_doc_item_text_tag);
            this.title = this.view.findViewById(R.id.main_list_doc_item_text_title);
        }
    }
}
