/*
 * Lists folders and documents for picking one document, with a checkbox per document row and at
 * most one checked document at a time. Binding copies each item's selected flag into its checkbox.
 * Checking a box first clears every item's flag through clearSelected, then marks that item and
 * reports it to the listener. Tapping a folder row reports the folder instead. In choose-folder
 * mode every checkbox is hidden, so only folder taps reach the listener.
 */
package com.zalrorio.documentscanner.views.document.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.utils.StringUtils;
import com.zalrorio.documentscanner.viewcallbacks.document.DocumentItem;

import java.util.List;

public class ChooseDocumentAdapter extends RecyclerView.Adapter<ChooseDocumentAdapter.ChooseDocumentItemViewHolder> {

  private final List<DocumentItem> listFolder;
  public ChooseItemEventListener listener;
  private boolean chooseFolderMode = false;

  public ChooseDocumentAdapter(List<DocumentItem> listFolder, ChooseItemEventListener listener, boolean chooseFolderMode) {
    this.listFolder = listFolder;
    this.listener = listener;
    this.chooseFolderMode = chooseFolderMode;
  }

  @NonNull
  @Override
  public ChooseDocumentItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_choose_document, parent, false);
    return new ChooseDocumentItemViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull ChooseDocumentItemViewHolder chooseDocumentItemViewHolder, int position) {
    chooseDocumentItemViewHolder.item = listFolder.get(position);
    chooseDocumentItemViewHolder.name.setText(chooseDocumentItemViewHolder.item.getName());
    chooseDocumentItemViewHolder.icon.setImageResource(chooseDocumentItemViewHolder.item.isFolder() ? R.drawable.ic_folder : R.drawable.ic_document);

    chooseDocumentItemViewHolder.date.setText(StringUtils.toDateString(chooseDocumentItemViewHolder.item.getModifiedTime()));
    // Hidden checkboxes use INVISIBLE, so the box keeps its space and the row layout does not
    // shift between folders and documents.
    if(chooseFolderMode) {
      chooseDocumentItemViewHolder.checkBox.setVisibility(View.INVISIBLE);
    } else {
      chooseDocumentItemViewHolder.checkBox.setVisibility(chooseDocumentItemViewHolder.item.isFolder() ? View.INVISIBLE : View.VISIBLE);
    }
    // The old listener is removed before the checked state is restored. Otherwise a recycled
    // holder's listener would run clearSelected and the callback for an item that was only being
    // rebound.
    chooseDocumentItemViewHolder.checkBox.setOnCheckedChangeListener(null);
    chooseDocumentItemViewHolder.checkBox.setChecked(chooseDocumentItemViewHolder.item.isSelected());
    chooseDocumentItemViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Uses getAdapterPosition at check time rather than the bound position, which may be stale
        // after inserts or removals.
        clearSelected(chooseDocumentItemViewHolder.getAdapterPosition());
        chooseDocumentItemViewHolder.item.setSelected(isChecked);
        if (listener != null) listener.onDocumentSelect(chooseDocumentItemViewHolder.item, chooseDocumentItemViewHolder.getAdapterPosition());
      }
    });
    chooseDocumentItemViewHolder.view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (chooseDocumentItemViewHolder.item.isFolder()) {
          if (listener != null) listener.onFolderClicked(chooseDocumentItemViewHolder.item, chooseDocumentItemViewHolder.getAdapterPosition());
        } else {
          // Toggling the checkbox goes through its change listener, so tapping a document row
          // selects or unselects it the same way tapping the checkbox does.
          chooseDocumentItemViewHolder.checkBox.setChecked(!chooseDocumentItemViewHolder.checkBox.isChecked());
        }
      }
    });
  }

  /**
   * Row whose checkbox was last checked, used to redraw that row when another is chosen; it is -1
   * before any choice.
   */
  private int lastCheckedPosition = -1;

  /**
   * Example: with row 2 checked, checking row 5 clears row 2's flag, calls notifyItemChanged(2) so
   * its box rebinds unchecked, and stores 5. Unchecking row 5 afterwards clears all flags without
   * a redraw, because the position matches.
   */
  public void clearSelected(int newSelectedPosition) {
    for (int i = 0; i < listFolder.size(); i++)
      if (listFolder.get(i).isSelected()) listFolder.get(i).setSelected(false);
    if (newSelectedPosition != lastCheckedPosition) {
      notifyItemChanged(lastCheckedPosition);
      lastCheckedPosition = newSelectedPosition;
    }
  }

  @Override
  public int getItemCount() {
    return listFolder.size();
  }

  public interface ChooseItemEventListener {
    void onFolderClicked(DocumentItem documentItem, int position);

    void onDocumentSelect(DocumentItem documentItem, int position);
  }

  static class ChooseDocumentItemViewHolder extends RecyclerView.ViewHolder {
    View view;
    DocumentItem item;
    AppCompatCheckBox checkBox;
    ImageView icon;
    TextView name;
    TextView date;

    ChooseDocumentItemViewHolder(View view) {
      super(view);
      this.view = view;
      checkBox = (AppCompatCheckBox) this.view.findViewById(R.id.choose_item_check);
      date = (TextView) this.view.findViewById(R.id.choose_item_date);
      icon = (ImageView)this.view.findViewById(R.id.choose_item_icon);
      name = (TextView) this.view.findViewById(R.id.choose_item_name);
    }
  }

}
